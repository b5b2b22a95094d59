/*
 * Shows one album's images in a four-column grid, sends a tapped image to UCrop for cropping, and
 * then passes the cropped file to PreviewActivity. The image list arrives as a sticky ImageEvent
 * on the main thread. Registering with EventBus in init causes that event to be delivered, so
 * setupRv must run first or mAdapter would still be null and nothing would be shown. A tap reads
 * imageList by adapter position, and the two line up because the adapter is filled from that same
 * list.
 */
package com.velmedex.cyp.lockpaper.act

import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.adapter.RecycleAdapter
import com.velmedex.cyp.lockpaper.base.BaseActivity
import com.velmedex.cyp.lockpaper.event.ImageEvent
import com.velmedex.cyp.lockpaper.utils.LoggerE
import com.velmedex.cyp.lockpaper.utils.imageTempSavePath
import com.velmedex.cyp.lockpaper.utils.image.FileInfo
import com.velmedex.cyp.lockpaper.utils.showToast
import com.yalantis.ucrop.UCrop
import kotlinx.android.synthetic.main.activity_image_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

class ImageListActivity : BaseActivity(){
    private var mAdapter: RecycleAdapter? = null
    /**
     * Each event appends to this list; it is never cleared and is indexed by the clicked position.
     */
    private var imageList:MutableList<FileInfo> = arrayListOf()

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onImageEvent(event: ImageEvent){
        // Removing the sticky event stops it from being delivered again to a later subscriber.
        EventBus.getDefault().removeStickyEvent(event)
        imageList.addAll(event.imgList)
        mAdapter?.replaceData(imageList)
    }

    override fun getLayoutRes(): Int = R.layout.activity_image_list

    override fun init(savedInstanceState: Bundle?) {
        setupRv()
        btnBack.setOnClickListener{finish()}
        EventBus.getDefault().register(this)
    }

    private fun setupRv() {
        rv.layoutManager = GridLayoutManager(this,4)
        mAdapter = RecycleAdapter(R.layout.item_image_list)
        rv.adapter =mAdapter
        val p = Point()
        // The real size includes the system bar area. For example, 1080x2340 gives a 1080:2340
        // crop ratio and a result of at most 1080x2340.
        windowManager.defaultDisplay.getRealSize(p)
        val ops = UCrop.Options()
        ops.setShowCropGrid(false)

        // Each crop writes a new PNG to the temp folder, named by the current time in
        // milliseconds.
        mAdapter?.setOnItemClickListener{_, _, position ->
            UCrop.of(Uri.fromFile(File(imageList[position].filePath)),
                    Uri.fromFile(File("${imageTempSavePath()}/${System.currentTimeMillis()}.png")))
                    .withOptions(ops)
                    .withAspectRatio(p.x.toFloat(), p.y.toFloat())
                    .withMaxResultSize(p.x,p.y)
                    .start(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            val resultUri = UCrop.getOutput(data!!)
            LoggerE("uri=${resultUri?.path}")
            // The cropped file's path is passed as both path arguments.
            PreviewActivity.start(this,resultUri?.path,resultUri?.path,true)
        } else if (resultCode == UCrop.RESULT_ERROR) {
            val cropError = UCrop.getError(data!!)
            showToast("$cropError")
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
