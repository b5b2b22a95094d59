/*
 * Shows a paged grid of wallpapers for one category, fetching each page with a signed API request.
 * initSth reads the id stored by instanceWithId and loads page 1. Further pages come through
 * onLoadMoreRequested, which uses the base class's curPage. onComplete advances curPage up to the
 * totalPage read from the first response. A tap opens the preview for that item.
 */
package com.velmedex.cyp.lockpaper.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View

import com.velmedex.cyp.battery.utils.timestamp
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.act.PreviewActivity
import com.velmedex.cyp.lockpaper.base.RecycleFragment
import com.velmedex.cyp.lockpaper.domain.VerticalData
import com.velmedex.cyp.lockpaper.domain.Vertical
import com.velmedex.cyp.lockpaper.http.ApiLoader
import com.velmedex.cyp.lockpaper.http.CommonRusult
import com.velmedex.cyp.lockpaper.utils.MD5Util
import com.chad.library.adapter.base.BaseQuickAdapter

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class CategoryFragment : RecycleFragment() {

    companion object {
        /**
         * Stores the category id under cate_id, the key initSth reads back.
         */
        fun instanceWithId(cateId: String?): CategoryFragment {
            val fragment = CategoryFragment()
            val bundle = Bundle()
            bundle.putString("cate_id", cateId)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val dataList: MutableList<VerticalData> = arrayListOf()

    private var cateId: String? = null

    override fun getRecycleView(): RecyclerView {
        return view!!.findViewById(R.id.rv)
    }

    override fun initSth() {
        cateId = arguments?.getString("cate_id")
        getData(1)
    }

    @SuppressLint("CheckResult")
    fun getData(page: Int) {
        val map = HashMap<String, String>()
        map["f"] = "wallpaper"
        map["cid"] = cateId.toString()
        map["h"] = "getDataList"
        map["v"] = "1"
        map["order"] = "atime"
        map["page"] = page.toString()
        map["appkey"] = resources.getString(R.string.sj_appkey)
        map["t"] = timestamp()
        // The signature is computed over every parameter set so far, and sign itself is added only
        // afterwards, so it is not part of its own input.
        val sign = MD5Util.getSign(map)
        val signature = MD5Util.getSignature(sign, resources.getString(R.string.sj_secret))
        map["sign"] = signature

        if (page == 1) showLoading()
        ApiLoader().recommend(map).subscribe(object : Observer<CommonRusult<Vertical?>> {
            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onNext(t: CommonRusult<Vertical?>) {
                mAdapter?.addData(t.data?.data!!)
                // The page count is read once, from page 1, and falls back to 1 when the response
                // has no page info, so loading stops after the first page.
                if (page==1){
                    totalPage = t.data?.pageinfo?.pages ?: 1
                }else{
                    if ( t.data!!.data.isNotEmpty()){
                        mAdapter?.loadMoreComplete()
                    }else{
                        mAdapter?.loadMoreEnd()
                    }
                }
            }

            override fun onError(e: Throwable) {
                disLoading()
                // A failed first page shows a retry view that reloads page 1. A failed later page
                // only marks the load-more footer as failed, so the user can try again.
                if (page == 1) {
                    showErrView("网络出错了") {
                        getData(1)
                    }
                } else {
                    mAdapter?.loadMoreFail()

                }
            }

            override fun onComplete() {
                disLoading()
                // With totalPage 3, each completed request raises curPage by one until it equals
                // 3. After that, completion ends the footer and curPage stays put.
                if (curPage >= totalPage)
                    mAdapter?.loadMoreEnd()
                else {
                    curPage++
                }
            }
        })
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // Positions index the adapter's own list, which holds every page appended so far.
        val data = mAdapter?.data as List<VerticalData>
        PreviewActivity.start(context!!, data[position].wp, data[position].img)
    }

    override fun onLoadMoreRequested() {
        getData(curPage)
    }

    override fun getAdapterItemLayout(): Int {
        return R.layout.item_recommend
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_recommend
    }

    override fun getSpanCount(): Int {
        return 3
    }
}
