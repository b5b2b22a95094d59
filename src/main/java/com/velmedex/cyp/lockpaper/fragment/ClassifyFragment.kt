/*
 * Shows the wallpaper category list in a two-column grid, loaded once through a signed API request
 * when the lazy base class calls initSth. Paging is switched off, so the whole list replaces the
 * adapter's data in one step. Tapping an item opens that category by name and id.
 */
package com.velmedex.cyp.lockpaper.fragment

import android.support.v7.widget.RecyclerView
import android.view.View

import com.velmedex.cyp.battery.utils.timestamp
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.act.CategoryActivity
import com.velmedex.cyp.lockpaper.base.RecycleLazyFragment
import com.velmedex.cyp.lockpaper.domain.CategoryData
import com.velmedex.cyp.lockpaper.http.ApiLoader
import com.velmedex.cyp.lockpaper.http.CommonRusult
import com.velmedex.cyp.lockpaper.utils.MD5Util
import com.chad.library.adapter.base.BaseQuickAdapter

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class ClassifyFragment : RecycleLazyFragment() {


    override fun onLoadMoreRequested() {

    }

    override fun initSth() {
        // Load-more is turned off, which is why onLoadMoreRequested does nothing.
        mAdapter?.setEnableLoadMore(false)
        getClassify()
    }


    fun getClassify() {
        val map = HashMap<String, String>()
        map["f"] = "wallpaper"
        map["h"] = "getCateList"
        map["v"] = "1"
        map["appkey"] = resources.getString(R.string.sj_appkey)
        map["t"] = timestamp()
        // sign is computed from the parameters above before it is added, so it never signs itself.
        val sign = MD5Util.getSign(map)
        val signature = MD5Util.getSignature(sign, resources.getString(R.string.sj_secret))
        map["sign"] = signature

        showLoading()
        ApiLoader().category(map).subscribe(object : Observer<CommonRusult<List<CategoryData>?>> {
            override fun onSubscribe(d: Disposable) {
                disposable = d
            }

            override fun onNext(t: CommonRusult<List<CategoryData>?>) {
                // replaceData swaps the whole list, so a retry after an error does not duplicate
                // entries.
                mAdapter?.replaceData(t.data!!)
            }

            override fun onError(e: Throwable) {
                disLoading()
                // The retry view calls getClassify again, which shows loading and rebuilds the
                // request with a new timestamp.
                showErrView("网络出错了") {
                    getClassify()
                }
            }

            override fun onComplete() {
                disLoading()
            }
        })
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        val data = mAdapter?.data as List<CategoryData>
        CategoryActivity.start(context!!,data[position].name,data[position].id)
    }

    override fun getRecycleView(): RecyclerView {
        return view!!.findViewById(R.id.rv)
    }

    override fun getAdapterItemLayout(): Int {
        return R.layout.item_classify
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_recommend
    }

    override fun getSpanCount(): Int {
       return 2
    }


}
