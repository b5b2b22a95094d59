/*
 * Shows each ImageSet as a row with its name, the number of images it holds and a small cover
 * thumbnail loaded by Glide.
 */
package com.velmedex.cyp.lockpaper.adapter

import android.widget.ImageView
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.utils.image.ImageSet
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class ImageSetAdapter : BaseQuickAdapter<ImageSet, BaseViewHolder>(R.layout.item_rv_image_set){

    override fun convert(helper: BaseViewHolder, item: ImageSet) {
        helper.setText(R.id.tvFileName, item.name)
                .setText(R.id.tvFileNum, "${item.imageItems.size}")

        // The cover is the set's first image, so every set needs at least one item. It is decoded
        // at 96 by 96 pixels to keep row thumbnails light.
        val imageView = helper.getView<ImageView>(R.id.image)
        Glide.with(imageView.context)
                .applyDefaultRequestOptions(RequestOptions().override(96, 96))
                .load(item.imageItems[0].filePath)
                .into(imageView)
    }
}
