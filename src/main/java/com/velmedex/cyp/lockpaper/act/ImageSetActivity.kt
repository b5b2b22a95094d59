/*
 * Lists local image albums and opens the tapped album's images in ImageListActivity.
 * LocalDataSource scans with this activity as its callback, and onImagesLoaded replaces the
 * adapter data. setupRV runs before the scan, so mAdapter is already set when the results arrive.
 */
package com.velmedex.cyp.lockpaper.act

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.adapter.ImageSetAdapter
import com.velmedex.cyp.lockpaper.base.BaseActivity
import com.velmedex.cyp.lockpaper.event.ImageEvent
import com.velmedex.cyp.lockpaper.utils.image.ImageSet
import com.velmedex.cyp.lockpaper.utils.image.LocalDataSource
import com.velmedex.cyp.lockpaper.utils.image.OnImagesLoadedListener
import com.chad.library.adapter.base.BaseQuickAdapter
import kotlinx.android.synthetic.main.activity_image_set.*
import org.greenrobot.eventbus.EventBus

class ImageSetActivity : BaseActivity(),OnImagesLoadedListener, BaseQuickAdapter.OnItemClickListener {

    private var mAdapter:ImageSetAdapter? = null
    override fun init(savedInstanceState: Bundle?) {
        btnBack.setOnClickListener{finish()}
        setupRV()
        // Results come back through onImagesLoaded, not as a return value.
        LocalDataSource(this).provideMediaItems(this)
    }

    override fun getLayoutRes(): Int = R.layout.activity_image_set

    override fun onImagesLoaded(imageSetList:  List<ImageSet>) {
        mAdapter?.replaceData(imageSetList)
    }

    private fun setupRV() {
        rv.layoutManager = LinearLayoutManager(this)
        mAdapter = ImageSetAdapter()
        rv.adapter = mAdapter
        mAdapter?.setOnItemClickListener(this)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        val imageSet = mAdapter!!.data[position]
        val list = imageSet.imageItems
        // The event must be sticky because ImageListActivity registers only during its init, after
        // this call has returned, so a plain post would find no subscriber. EventBus keeps the
        // sticky event until that registration receives it.
        startActivity(Intent(this, ImageListActivity::class.java))
        EventBus.getDefault().postSticky(ImageEvent(list))
    }
}
