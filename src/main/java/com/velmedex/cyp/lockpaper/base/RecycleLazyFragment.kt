/*
 * Lazy version of the grid list base: init builds nothing. startDo runs once, when the fragment is
 * first both prepared and visible. It creates the progress-dialog provider, sets up the
 * RecyclerView with its adapter, listeners and spacing, then calls initSth. Until then mAdapter
 * and mLoadingDialog are null. onDestroyView cancels the pending request, and showErrView puts a
 * retry screen into the adapter.
 */
package com.velmedex.cyp.lockpaper.base

import android.app.ProgressDialog
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.adapter.RecycleAdapter
import com.velmedex.cyp.lockpaper.utils.DensityUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.subsciber.IProgressDialog
import io.reactivex.disposables.Disposable

abstract class RecycleLazyFragment : BaseLazyFragment(), BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Order matters: initSth runs last, so mAdapter and mLoadingDialog are already set when it
     * runs.
     */
    override fun startDo() {
        setupLoadingDialog()
        setupRv()
        initSth()
    }

    abstract fun getRecycleView(): RecyclerView

    abstract fun getAdapterItemLayout(): Int

    abstract fun initSth()

    abstract fun getSpanCount(): Int

    private var rv: RecyclerView? = null

    var mAdapter: RecycleAdapter? = null

    /**
     * Progress provider for the HTTP library. It is set in startDo and is null before that.
     */
    var mLoadingDialog: IProgressDialog? = null

    var curPage = 1

    var totalPage = 1

    var disposable: Disposable? = null


    //加载
    private var loadingDialog: ProgressDialog? = null

    fun showLoading() {
        // One dialog is created on the first call and reused, and show is skipped while it is
        // already showing.
        if (loadingDialog == null) {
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

    private fun setupLoadingDialog() {

        mLoadingDialog = object : IProgressDialog {
            // Each getDialog call builds a fresh ProgressDialog, separate from loadingDialog.
            override fun getDialog(): ProgressDialog {
                val loadingDialog = ProgressDialog(context)
                loadingDialog.setMessage("请稍候...")
                return loadingDialog
            }
        }
    }


    private fun setupRv() {
        rv = getRecycleView()
        rv?.layoutManager = GridLayoutManager(context, getSpanCount())

        mAdapter = RecycleAdapter(getAdapterItemLayout())
        rv?.adapter = mAdapter
        mAdapter?.openLoadAnimation(2)
        mAdapter?.onItemClickListener = this
        mAdapter?.setOnLoadMoreListener(this, getRecycleView())
        rv?.addItemDecoration(object : RecyclerView.ItemDecoration() {
            val gap = DensityUtil.dip2px(5f).toInt()
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val childAdapterPosition = parent.getChildAdapterPosition(view)
                // Three columns get left/right offsets (2g,g), (g,g) and (g,2g). Each item takes
                // 3g, so the widths match, and outer margins and inner gaps are all 2g. With
                // g=10px, that is 20px everywhere.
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

                    // Two columns use (2g,g) and (g,2g). A view with no adapter position gets -1,
                    // and -1 % n is -1, so no branch matches and only the bottom offset is set.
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
                // Every item gets 2*gap below, whatever the span count.
                outRect.bottom = gap * 2;


            }
        })

    }

    override fun onDestroyView() {

        // The subscription is cancelled before super tears the view down, so its loading dialog
        // is dismissed here.
        if (disposable != null) {
            EasyHttp.cancelSubscription(disposable);
        }
        disLoading()

        super.onDestroyView()
    }

    fun showErrView(msg: String?, f: () -> Unit) {

        val view = layoutInflater.inflate(R.layout.net_err, null);
        // Retry runs the caller's f, and the inflated view becomes the adapter's empty view.
        view.findViewById<TextView>(R.id.tvRetry).setOnClickListener { f() }
        val tvErrMsg = view.findViewById<TextView>(R.id.tvErrMsg)
        tvErrMsg.text = msg
        mAdapter?.setEmptyView(view)
    }
}
