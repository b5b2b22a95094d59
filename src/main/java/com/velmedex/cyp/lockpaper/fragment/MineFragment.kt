/*
 * Shows the images found in the app's image save folder as a three-column grid, with an extra
 * "add" entry at the front whose path is null. initSth registers with EventBus, turns off
 * load-more, creates the RxPermissions helper and does the first load. Each NoticeAddPaper event
 * reloads the grid. Tapping the add entry asks for storage permission, and tapping any other cell
 * opens PreviewActivity for that file.
 */
package com.velmedex.cyp.lockpaper.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.act.ImageSetActivity
import com.velmedex.cyp.lockpaper.act.PreviewActivity
import com.velmedex.cyp.lockpaper.base.RecycleLazyFragment
import com.velmedex.cyp.lockpaper.callback.IDialogButtonClick
import com.velmedex.cyp.lockpaper.domain.LocalImage
import com.velmedex.cyp.lockpaper.event.NoticeAddPaper
import com.velmedex.cyp.lockpaper.utils.PermissionSettingPage
import com.velmedex.cyp.lockpaper.utils.imageSavePath
import com.velmedex.cyp.lockpaper.widget.TipsDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.tbruyelle.rxpermissions2.RxPermissions
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MineFragment : RecycleLazyFragment() {

    /**
     * Created in initSth; until then the safe call in checkPer skips the request entirely.
     */
    private var rxPerm: RxPermissions? = null
    /**
     * Built once by getTipsDialog and then reused for every later denial.
     */
    private var tipsDialog: TipsDialog? = null
    /**
     * Backs the adapter, so list index equals grid position: after a reload, position 1 is the
     * first file on disk and position 0 the add entry.
     */
    private var images: MutableList<LocalImage> = ArrayList()

    override fun getAdapterItemLayout()=R.layout.item_recommend

    override fun getLayoutRes()=R.layout.fragment_recommend

    override fun getSpanCount()=3

    override fun getRecycleView()=view!!.findViewById<RecyclerView>(R.id.rv)

    override fun onLoadMoreRequested() {}

    fun getTipsDialog(): TipsDialog? {

        if (tipsDialog == null) {
            tipsDialog = TipsDialog.newInstance(
                "访问手机图片需要获取存储权限，请点击去授权-应用权限-存储空间，修改为<允许>。",
                "取消","去授权")
        }
        return tipsDialog
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNoticeAddPaperEvent(event: NoticeAddPaper){
        // Runs on the main thread because it replaces the adapter's data.
        getLocalImage()
    }

    override fun initSth() {
        // Must stay paired with the unregister in onDestroyView, or a second initSth registration
        // would fail.
        EventBus.getDefault().register(this)
        mAdapter?.setEnableLoadMore(false)
        rxPerm = RxPermissions(this)

        getLocalImage()
    }

    private fun getLocalImage(){

        // Clearing first keeps repeated reloads from stacking duplicates of the same files.
        images.clear()
        // The first entry (null path) is the "add image" item
        images.add(LocalImage(null))

        // listFiles gives no guaranteed order, so the grid order follows whatever the file system
        // returns.
        val path=File(context?.imageSavePath()).listFiles()
        for (f in path){
            images.add(LocalImage(f.path))
        }
        mAdapter?.replaceData(images)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // Position 0 is always the add entry that getLocalImage puts first.
        if (position == 0) {
            checkPer()
        } else {
            PreviewActivity.start(context!!,images[position].path, images[position].path,true)
        }
    }

    @SuppressLint("CheckResult")
    private fun checkPer() {
        // requestEach emits one Permission result per requested permission, so this subscriber
        // runs once here.
        rxPerm?.requestEach(Manifest.permission.READ_EXTERNAL_STORAGE)
            ?.subscribe { permission ->
                if (permission.granted) {
                    startActivity(Intent(context, ImageSetActivity::class.java))
                } else if (!permission.shouldShowRequestPermissionRationale) {
                    getTipsDialog()?.show(activity?.supportFragmentManager, object : IDialogButtonClick {
                        override fun onCommand() {

                            PermissionSettingPage.start(context, true)
                        }

                        override fun onCancel() {

                        }
                    })
                }
            }
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }
}
