/*
 * Base for grid list fragments. init builds the RecyclerView with a GridLayoutManager, a
 * RecycleAdapter on the subclass item layout, click and load-more listeners and spacing, then
 * calls initSth so the subclass can load data. Subclasses keep paging in curPage/totalPage and
 * hold their request in disposable, so onDestroyView can cancel it. They toggle one progress
 * dialog with showLoading/disLoading and use showErrView for a retry screen.
 */
package com.velmedex.cyp.lockpaper.base

import android.app.ProgressDialog
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.velmedex.cyp.battery.base.BaseFragment
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.adapter.RecycleAdapter
import com.velmedex.cyp.lockpaper.utils.DensityUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.zhouyou.http.EasyHttp
import io.reactivex.disposables.Disposable

abstract class RecycleFragment : BaseFragment(), BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener {


    abstract fun getRecycleView(): RecyclerView
    abstract fun getAdapterItemLayout(): Int
    abstract fun initSth()
    abstract fun getSpanCount(): Int


    private var rv: RecyclerView? = null
    var mAdapter: RecycleAdapter? = null

    /**
     * This class never changes these counters; subclasses track paging here.
     */
    var curPage = 1
    var totalPage = 1

    var disposable: Disposable? = null

    override fun init() {
        setupRv()
        initSth()
    }

    //加载
    private var loadingDialog: ProgressDialog? = null


    fun showLoading() {

        if (loadingDialog == null) {
            // The dialog is created on the first call and reused, and show is skipped while it is
            // already showing.
            loadingDialog = ProgressDialog(context)
            loadingDialog?.setMessage("请稍候...")
        }
        if (loadingDialog == null || !loadingDialog!!.isShowing) {
            loadingDialog?.show()
        }
    }

    fun disLoading() {
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog?.dismiss()
        }
    }


    private fun setupRv() {
        rv = getRecycleView()
        rv?.layoutManager = GridLayoutManager(context, getSpanCount())

        mAdapter = RecycleAdapter(getAdapterItemLayout())
        rv?.adapter = mAdapter
        mAdapter?.openLoadAnimation(2)
        mAdapter?.onItemClickListener = this
        // Load-more callbacks come back to this fragment's onLoadMoreRequested.
        mAdapter?.setOnLoadMoreListener(this, getRecycleView())
        rv?.addItemDecoration(object : RecyclerView.ItemDecoration() {
            val gap = DensityUtil.dip2px(5f).toInt()
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val childAdapterPosition = parent.getChildAdapterPosition(view)
                // With 3 columns, outer edges get 2*gap and inner sides get gap, so each item
                // takes 3*gap in total and the widths stay equal. For example, gap=10px gives
                // (20,10), (10,10) and (10,20), so every visible gap is 20px. Span counts other
                // than 2 or 3 get only the bottom offset.
                if (getSpanCount() == 3) {
                    when (childAdapterPosition % 3) {
                        0 -> {
                            outRect.left = gap * 2;
                            outRect.right = gap;
                        }
                        1 -> {
                            outRect.left = gap;
                            outRect.right = gap;
                        }
                        2 -> {
                            outRect.left = gap;
                            outRect.right = gap * 2;
                        }
                    }

                } else if (getSpanCount() == 2) {

                    // Two columns use (2*gap, gap) and then (gap, 2*gap): again 3*gap per item and
                    // 2*gap between items.
                    when (childAdapterPosition % 2) {
                        0 -> {
                            outRect.left = gap * 2;
                            outRect.right = gap;
                        }

                        1 -> {
                            outRect.left = gap;
                            outRect.right = gap * 2;
                        }
                    }
                }
                outRect.bottom = gap * 2;
            }
        })
    }


    override fun onDestroyView() {

        // The pending request is cancelled before the view is destroyed, so its loading dialog is
        // dismissed here.
        if (disposable != null) {
            EasyHttp.cancelSubscription(disposable);
        }
        disLoading()
        super.onDestroyView()
    }

    fun showErrView(msg: String?, f: () -> Unit) {
        // The error layout becomes the adapter's empty view, and tapping tvRetry calls f.
        val view = layoutInflater.inflate(R.layout.net_err, null);
        view.findViewById<TextView>(R.id.tvRetry).setOnClickListener { _ -> f() }
        val tvErrMsg = view.findViewById<TextView>(R.id.tvErrMsg)
        tvErrMsg.text = msg
        mAdapter?.setEmptyView(view)
    }
}
