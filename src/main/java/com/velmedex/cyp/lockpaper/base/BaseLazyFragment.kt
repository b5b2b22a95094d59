/*
 * Defers a fragment's one-time work until it is both set up and visible. init marks it prepared,
 * and setUserVisibleHint tracks visibility. Both paths call lazyLoad, which runs startDo once both
 * flags are true.
 */
package com.velmedex.cyp.lockpaper.base

import com.velmedex.cyp.battery.base.BaseFragment

abstract class BaseLazyFragment : BaseFragment() {

    private var isVisibled: Boolean = false
    private var isPrepared: Boolean = false


    override fun init() {
        isPrepared = true
        lazyLoad()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (userVisibleHint) {
            isVisibled = true
            onVisible()
        } else {
            isVisibled = false
            onInvisible()
        }
    }

    /**
     * 可见的时候
     */
    protected open fun onVisible() {
        lazyLoad()
    }

    /**
     * 懒加载的方法
     */
    protected open fun lazyLoad() {
        if (!isPrepared || !isVisibled) {
            return
        }
        startDo()
        // Clearing the flag makes every later visibility change skip startDo.
        isPrepared = false
    }

    protected open fun onInvisible() {}

    protected abstract fun startDo()
}
