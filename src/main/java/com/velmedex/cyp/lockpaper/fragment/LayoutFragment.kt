/*
 * Shows a fixed grid of ten layout preview images and opens LayoutActivity for the one tapped,
 * passing its position as index. It listens on the default EventBus from initSth until
 * onDestroyView. It redraws every item when a LayoutChangeEvent arrives.
 */
package com.velmedex.cyp.lockpaper.fragment

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View

import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.act.LayoutActivity
import com.velmedex.cyp.lockpaper.base.RecycleLazyFragment
import com.velmedex.cyp.lockpaper.event.LayoutChangeEvent
import com.chad.library.adapter.base.BaseQuickAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LayoutFragment : RecycleLazyFragment() {



    /**
     * Order matters, because a list position is the index handed to LayoutActivity.
     */
    private val imgs: List<Int>
            = mutableListOf(
            R.mipmap.layout1,
            R.mipmap.layout2,
            R.mipmap.layout3,
            R.mipmap.layout4,
            R.mipmap.layout5,
            R.mipmap.layout6,
            R.mipmap.layout7,
            R.mipmap.layout8,
            R.mipmap.layout9,
            R.mipmap.layout10)

    @Subscribe
    fun onLayoutChangeEvent(event: LayoutChangeEvent){
        // Rebinds every item after a layout change is reported.
        mAdapter?.notifyDataSetChanged()
    }

    override fun getRecycleView(): RecyclerView {
        return view!!.findViewById(R.id.rv)
    }

    override fun initSth() {
        mAdapter?.setEnableLoadMore(false)
        mAdapter?.replaceData(imgs)
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        // Unregistering before super pairs with the register in initSth, so events stop once the
        // view, and the adapter bound to it, is gone.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        startActivity(Intent(context,LayoutActivity::class.java).putExtra("index",position))
    }

    override fun getAdapterItemLayout(): Int {
        return R.layout.item_layout
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_recommend
    }

    override fun getSpanCount(): Int {
        return 2
    }

    override fun onLoadMoreRequested() {

    }


}
