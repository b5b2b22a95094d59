/*
 * Binds each DeskAppInfo into an item_desk row by showing its icon resource and name.
 */
package com.velmedex.cyp.lockpaper.adapter

import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.domain.DeskAppInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class DeskAppAdapter : BaseQuickAdapter<DeskAppInfo, BaseViewHolder>(R.layout.item_desk) {

    override fun convert(helper: BaseViewHolder?, item: DeskAppInfo) {
        // With a null holder nothing is bound.
        helper?.setImageResource(R.id.imgIcon, item.imgRes)
               ?.setText(R.id.tvAppName, item.name)
    }
}
