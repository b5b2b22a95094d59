/*
 * Shows a three-column grid of wallpapers fetched page by page from a signed remote request, and
 * opens a preview when one is tapped. The base fragment calls initSth for the first page and
 * onLoadMoreRequested for later ones. Both go through getData, which appends results to the shared
 * adapter. Page 1 records the total page count and stores the first image URL. Each completed
 * request moves curPage forward until it reaches totalPage, and then load-more ends.
 */
package com.velmedex.cyp.lockpaper.fragment

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.View
import com.velmedex.cyp.battery.utils.timestamp
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.act.PreviewActivity
import com.velmedex.cyp.lockpaper.base.RecycleLazyFragment
import com.velmedex.cyp.lockpaper.domain.Vertical
import com.velmedex.cyp.lockpaper.domain.VerticalData
import com.velmedex.cyp.lockpaper.http.ApiLoader
import com.velmedex.cyp.lockpaper.http.CommonRusult
import com.velmedex.cyp.lockpaper.utils.MD5Util
import com.velmedex.cyp.lockpaper.utils.saveFirstUrl
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_recommend.*

class RecommendFragment : RecycleLazyFragment() {
    override fun initSth() {
        getData(1)
    }

    @SuppressLint("CheckResult")
    fun getData(page: Int) {
        // Request parameters. The page number and a fresh timestamp change on every call, so the
        // signature below is recomputed each time.
        val map = HashMap<String, String>()
        map["f"] = "wallpaper"
        map["h"] = "getDataList"
        map["v"] = "1"
        map["order"] = "atime"
        map["page"] = page.toString()      //分页
        map["appkey"] = resources.getString(R.string.sj_appkey)
        map["t"] = timestamp()     //时间戳
        //获取签名值
        val sign = MD5Util.getSign(map)
        val signDefinite = MD5Util.getSignature(sign, resources.getString(R.string.sj_secret))
        // Added after the signature is computed, so the sign value is not part of its own signed
        // input.
        map["sign"] = signDefinite

        // Only the first page shows the full loading view; later pages rely on the adapter's
        // load-more footer.
        if (page == 1)
            showLoading()

        val loader = ApiLoader()
        loader.recommend(map)
            .subscribe(object : Observer<CommonRusult<Vertical>> {
                override fun onSubscribe(d: Disposable) {
                    // Stored in the base fragment's field, replacing the handle of any earlier
                    // subscription.
                    disposable = d
                }

                override fun onNext(t: CommonRusult<Vertical>) {
                    mAdapter?.addData(t.data?.data!!)
                    // Results are appended for every page. On page 1 the total page count comes
                    // from pageinfo, and defaults to 1 when it is absent.
                    if (page == 1) {
                        totalPage = (t.data?.pageinfo?.pages ?: 1)
                        context?.saveFirstUrl(t.data?.data?.firstOrNull()?.img)
                    } else {
                        // For later pages, an empty list tells the adapter there is nothing more
                        // to load, while a non-empty list lets it request again.
                        if (t.data!!.data.isNotEmpty()) {
                            mAdapter?.loadMoreComplete()
                        } else {
                            mAdapter?.loadMoreEnd()
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    disLoading()
                    // A failed later page only marks the load-more footer as failed. A failed
                    // first page shows an error view whose retry starts again from page 1.
                    if (page != 1)
                        mAdapter?.loadMoreFail()
                    else
                        showErrView("网络出错了") {
                            getData(1)
                        }
                }

                override fun onComplete() {
                    disLoading()
                    // Example: with totalPage 3 and curPage 2, completion raises curPage to 3, so
                    // the next load-more asks for page 3. After that page completes, 3 >= 3 ends
                    // load-more.
                    if (curPage >= totalPage) {
                        mAdapter?.loadMoreEnd()
                    } else {
                        curPage++
                    }
                }
            })
    }

    override fun onLoadMoreRequested() {
        getData(curPage)
    }

    override fun getRecycleView(): RecyclerView {
        return rv
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // The position indexes straight into the adapter's list, which holds the items appended by
        // getData in order.
        val data = mAdapter?.getData() as List<VerticalData>
        val item = data[position]
        PreviewActivity.start(context!!, item.wp, item.img)
    }

    override fun getAdapterItemLayout(): Int {
        return R.layout.item_recommend
    }

    override fun getSpanCount(): Int {
        return 3
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_recommend
    }

}
