/*
 * Previews one wallpaper image full screen and lets the user apply it as the home-screen wallpaper
 * or record it as the lock-screen wallpaper. On start, init calls realUrl, which picks the image
 * address from the intent extras (rewritten to the screen size for remote images). showPic then
 * draws that address behind the controls, and setRv prepares a grid of sample app icons. Either
 * set button goes through downloadPaper. It reuses a saved file, copies a local one or downloads
 * into a temp file that is then renamed, and the resulting path reaches setPaper
 * (WallpaperManager, off the main thread) or setLockWallPaper (stored preference plus an event).
 * The fields thumbUrl, fromLocal, dialog and disposable are shared between these steps.
 */
package com.velmedex.cyp.lockpaper.act

import android.app.ProgressDialog
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.view.ViewGroup

import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.adapter.DeskAppAdapter
import com.velmedex.cyp.lockpaper.base.BaseActivity
import com.velmedex.cyp.lockpaper.domain.DeskAppInfo
import com.velmedex.cyp.lockpaper.event.NoticeAddPaper
import com.velmedex.cyp.lockpaper.utils.imageSavePath
import com.velmedex.cyp.lockpaper.utils.imageTempSavePath
import com.velmedex.cyp.lockpaper.utils.isFileExist
import com.velmedex.cyp.lockpaper.utils.isInit
import com.velmedex.cyp.lockpaper.utils.isNotificationListenersEnabled
import com.velmedex.cyp.lockpaper.utils.LoggerE
import com.velmedex.cyp.lockpaper.utils.saveLockStatus
import com.velmedex.cyp.lockpaper.utils.saveLockUrl
import com.velmedex.cyp.lockpaper.utils.showToast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.jaeger.library.StatusBarUtil
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException

import io.reactivex.disposables.Disposable

import java.io.File

import kotlinx.android.synthetic.main.activity_preview.*
import kotlinx.coroutines.experimental.Dispatchers
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

import org.greenrobot.eventbus.EventBus

/**
 * The screen is opened through start, whose three extras are read back by realUrl and
 * downloadPaper.
 */
class PreviewActivity : BaseActivity(), View.OnClickListener {

    private var thumbUrl: String? = null //这个是裁剪过的
    /**
     * True when the intent's url is a path on the device, which makes downloadPaper copy the file
     * instead of downloading it.
     */
    private var fromLocal: Boolean = false
    /**
     * Paired index by index with appNames in showDesk, so both arrays must keep the same length
     * and order.
     */
    private val iconIds = intArrayOf(
        R.mipmap.instagram,
        R.mipmap.rise_up,
        R.mipmap.poshmark,
        R.mipmap.paper_io,
        R.mipmap.discord,
        R.mipmap.bumble,
        R.mipmap.airbnb,
        R.mipmap.twitter,
        R.mipmap.tinder,
        R.mipmap.roku,
        R.mipmap.facebook,
        R.mipmap.cash_app
    )
    private val appNames = arrayListOf(
        "Instagram",
        "Rise Up",
        "Poshmark",
        "Paper Io",
        "Discord",
        "Bumble",
        "Airbnb",
        "Twitter",
        "Tinder",
        "Roku",
        "Facebook",
        "Cash App"
    )

    override fun onClick(v: View?) {
        // The two preview tabs are kept mutually exclusive through isSelected; the lock tab hides
        // the icon grid and the wallpaper tab shows it.
        when (v?.id) {
            R.id.btnBack -> {
                finish()
            }
            R.id.tvPreviewLock -> {
                tvPreviewLock.isSelected = true
                tvPreviewWall.isSelected = false
                tcGroup.visibility = View.VISIBLE
                rv.visibility = View.GONE
            }
            R.id.tvPreviewWall -> {
                tvPreviewLock.isSelected = false
                tvPreviewWall.isSelected = true
                // INVISIBLE rather than GONE keeps the group's layout space, so the rest of the
                // layout does not shift when the tabs change.
                tcGroup.visibility = View.INVISIBLE
                showDesk()

            }
            R.id.container -> {
                // Tapping the image toggles the button group so the preview can be seen
                // unobstructed.
                controlGroup.visibility = if (controlGroup.visibility == View.GONE) View.VISIBLE else View.GONE
            }
            R.id.btnSetLockPaper -> {//设置锁屏壁纸
                // Both the notification-listener permission and the init flag must hold; otherwise
                // nothing is downloaded and the user is sent to the setup screen.
                if (isNotificationListenersEnabled() && isInit()) {
                    downloadPaper(true)
                } else {
                    showToast("设置锁屏壁纸需要先进行一些初始化设置")
                    startActivity(Intent(this, InitSettingActivity::class.java))
                }
            }
            R.id.btnSetWallPaper -> {//设置墙纸
                downloadPaper(false)
            }
        }
    }

    /**
     * Does not call WallpaperManager: it only persists the path and the lock flag and posts
     * NoticeAddPaper for subscribers elsewhere.
     */
    private fun setLockWallPaper(url: String) {
        showToast("已设为锁屏壁纸")
        saveLockUrl(url)
        saveLockStatus(true)
        EventBus.getDefault().post(NoticeAddPaper())
    }

    private var dialog: ProgressDialog? = null
    private var disposable: Disposable? = null

    /**
     * A single dialog is created lazily and reused across downloads; the cancel listener reads the
     * disposable field when it fires, so it cancels whichever download is current.
     */
    private fun getProgressDialog(): ProgressDialog {
        if (dialog == null) {
            dialog = ProgressDialog(this)
            dialog?.apply {
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)//设置水平进度条
                setMessage("正在下载...")//设置提示语
                setTitle("下载壁纸")//设置弹框标题
                max = 100//设置最大进度大小
                setOnCancelListener {//监听取消摁钮事件
                    EasyHttp.cancelSubscription(disposable)//取消下载
                }

            }
        }
        return dialog!!
    }

    private fun downloadPaper(isSetLock: Boolean) {
        val url = intent.getStringExtra("url")
        LoggerE("图片路径-->$url")
        // The file name is the last path segment, with ".png" added when it has no dot:
        // "…/img/abc" gives "abc.png", "…/img/x.jpg" stays "x.jpg".
        var name = url.substring(url.lastIndexOf("/") + 1, url.length)
        if (!name.contains(".")) {
            name += ".png"
        }
        // A file already saved under this name is applied at once, with no copy or network access.
        val existFile = isFileExist(name)
        if (existFile != null) {
            if (!isSetLock) {
                setPaper(existFile.path)
            } else {
                setLockWallPaper(existFile.path)
            }
            return
        }
        // Only an address containing a slash goes on to be copied or downloaded.
        if (url.contains("/")) {
            if (fromLocal) {
               val file = copyFile(url, name)
                if (!isSetLock) {
                    setPaper(file.toString())
                } else {
                    setLockWallPaper(file.toString())
                }
                return
            }
            // Downloads the screen-sized thumbUrl into a fixed temp name, so each download
            // replaces the previous temp file; the disposable is kept for the dialog's cancel
            // listener.
            disposable = EasyHttp.downLoad(thumbUrl)
                .savePath(imageTempSavePath())//设置保存路径
                .saveName("temp.png")
                .execute(object : DownloadProgressCallBack<String>() {

                    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                        // A length that the server did not give (0 or less) shows no progress.
                        val progress = if (contentLength <= 0) 0 else
                            (bytesRead * 100 / contentLength).toInt()//bytesRead是进度。contentLength是总文件进度
                        getProgressDialog().progress = progress
                        if (done) {
                            getProgressDialog().setMessage("下载完成")
                        }
                    }

                    override fun onStart() {
                        getProgressDialog().show()
                    }

                    override fun onComplete(path: String?) {
                        getProgressDialog().dismiss()
                        // Moving the temp file into the save folder under the derived name is what
                        // lets isFileExist find it next time and skip the download.
                        val file = renameFile(path, name)
                        if (!isSetLock) {
                            setPaper(file.toString())
                        } else {
                            setLockWallPaper(file.toString())
                        }
                    }

                    override fun onError(e: ApiException?) {
                        //下载进度监听失败
                        getProgressDialog().dismiss()
                        showToast("壁纸下载失败，请检查网络")
                    }
                })
        }
    }

    private fun copyFile(path: String, name: String): File {
        val new = File(imageSavePath() + File.separator +name)
        LoggerE("new-->${new.path}")
        val old = File(path)
        LoggerE("old-->${old.path}")
        // Overwrite is true, so an existing file of that name in the save folder is replaced.
        return old.copyTo(new, true)
    }

    private fun renameFile(path: String?, name: String): File {
        val old = File(path)
        val new = File(imageSavePath() + File.separator + name)
        old.renameTo(new)
        return new
    }

    private var progressDialog: ProgressDialog? = null
    /**
     * The dialog is not cancelable, so it stays up until setPaper's UI block dismisses it, on
     * success or failure.
     */
    internal fun loadingDialog(): ProgressDialog? {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog?.setMessage("壁纸设置中...")
            progressDialog?.setCancelable(false)
        }
        return progressDialog
    }

    private fun setPaper(path: String) {
        loadingDialog()?.show()

        // Decoding the file and setting the wallpaper run off the main thread, on the shared IO
        // threads. The toast, the dialog dismissal and the event, or the failure, are then posted
        // back to the UI thread.
        launch(Dispatchers.IO) {
            try {
                val bitmap = BitmapFactory.decodeFile(path)

                val instance = WallpaperManager.getInstance(this@PreviewActivity)

                // From Android N the FLAG_SYSTEM call limits the change to the home-screen
                // wallpaper; the null crop hint uses the whole bitmap and true allows backup.
                // Older versions only have the single-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    instance.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM)
                } else {
                    instance.setBitmap(bitmap)
                }

                // Toasts, dialogs and EventBus subscribers that touch views need the main thread,
                // hence the switch back to UI.
                launch(UI) {
                    showToast("已设为桌面壁纸")
                    loadingDialog()?.dismiss()
                    EventBus.getDefault().post(NoticeAddPaper())
                }
            } catch (e: Exception) {
                launch(UI) {
                    LoggerE(e.toString())
                    showToast("设置桌面壁纸失败")
                    loadingDialog()?.dismiss()
                }
            }
        }

    }

    private var mAdapter: DeskAppAdapter? = null
    /**
     * The list is built only once; later taps on the wallpaper tab find the adapter already filled
     * and just show the grid. It relies on setRv having run first.
     */
    private fun showDesk() {
        rv.visibility = View.VISIBLE
        if (mAdapter?.data!!.isEmpty()) {
            val deskApps = arrayListOf<DeskAppInfo>()
            for (i in iconIds.indices) {
                deskApps.add(DeskAppInfo(iconIds[i], appNames[i]))
            }

            mAdapter?.replaceData(deskApps)
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        // realUrl must run before showPic, because showPic loads thumbUrl, and setRv must run
        // before any showDesk call.
        realUrl()
        btnBack.setOnClickListener(this)
        tvPreviewLock.setOnClickListener(this)
        tvPreviewWall.setOnClickListener(this)
        container.setOnClickListener(this)
        btnSetLockPaper.setOnClickListener(this)
        btnSetWallPaper.setOnClickListener(this)

        tvPreviewLock.isSelected = true

        showPic()
        setRv()

    }

    private fun realUrl() {
        fromLocal = intent.getBooleanExtra("from_local",false)
        val originData = intent.getStringExtra("thumb")
// Local images keep the thumb value unchanged as both preview and source.
if (fromLocal){
    thumbUrl = originData
    return
}
        // Remote thumbnails carry a size between "/thumbnail/!" and the next "r/". For
        // "…/thumbnail/!720x1280r/…" on a 1080x2340 display, "720x1280" becomes "1080x2340". If
        // the marker is absent, thumbUrl stays null.
        if (originData?.contains("/thumbnail/!") == true) {
            val start = "/thumbnail/!"
            val startIndex = originData.indexOf(start)
            val endIndex = originData.indexOf("r/", startIndex)
            val substring = originData.substring(startIndex + start.length, endIndex)
            val point = Point()
            // getRealSize reports the full physical display, including the system bars, so the
            // requested image covers the whole screen.
            windowManager.defaultDisplay.getRealSize(point)
            // replace swaps every occurrence of the size text in the address, not only the one
            // after the marker.
            thumbUrl = originData.replace(substring, "${point.x}x${point.y}", false)

            LoggerE(thumbUrl ?: "")
        }
    }

    private fun setRv() {
        mAdapter = DeskAppAdapter()
        // Four columns, like a launcher page.
        rv.layoutManager = GridLayoutManager(this, 4)
        rv.adapter = mAdapter
    }

    private fun showPic() {
        // The bitmap is center-cropped and set as the container's background rather than placed in
        // an ImageView, so the controls sit on top of it.
        Glide.with(this).applyDefaultRequestOptions(RequestOptions().centerCrop()).asBitmap().load(thumbUrl)
            .into(object : CustomViewTarget<ViewGroup, Bitmap>(container) {
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    showToast("图片加载失败，请检查网络")
                }

                // Left empty, so the last background stays when Glide clears the request.
                override fun onResourceCleared(placeholder: Drawable?) {
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    container.background = BitmapDrawable(resources, resource)
                }
            })
    }

    override fun getLayoutRes() = R.layout.activity_preview

    override fun setStatusBar() {
        // Makes the status bar translucent with alpha 25, so the preview shows behind it.
        StatusBarUtil.setTranslucent(this,25)
    }

    companion object {
        /**
         * The extra keys here must match those read in realUrl and downloadPaper; fromLocal
         * defaults to false, the remote-image path.
         */
        fun start(context: Context, url: String?, thumb: String?,fromLocal:Boolean =false) {
            val i = Intent(context, PreviewActivity::class.java).putExtra("thumb", thumb).putExtra("url", url).putExtra("from_local",fromLocal)
            context.startActivity(i)
        }
    }
}
