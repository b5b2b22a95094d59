/*
 * Serves as the one adapter for several grids, with the row layout passed in by the caller.
 * convert checks each item's runtime type and routes it to a matching binder. Category covers and
 * recommended thumbnails load through Glide with a random translucent placeholder and a 300 ms
 * cross-fade. Local images, file images and bundled lock layouts load plainly. Layouts also show a
 * check mark when they are the stored choice.
 */
package com.velmedex.cyp.lockpaper.adapter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.domain.CategoryData
import com.velmedex.cyp.lockpaper.domain.LocalImage
import com.velmedex.cyp.lockpaper.domain.VerticalData
import com.velmedex.cyp.lockpaper.utils.getLockLayout
import com.velmedex.cyp.lockpaper.utils.image.FileInfo
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.util.Random

/**
 * Each item type reads its own view IDs, so the layout passed in must hold the views that type
 * uses.
 */
class RecycleAdapter(layoutId: Int) : BaseQuickAdapter<Any, BaseViewHolder>(layoutId) {

    /**
     * An item of any type not listed here is left unbound.
     */
    override fun convert(helper: BaseViewHolder?, item: Any) {
        if (item is CategoryData) {
            showClassify(helper, item)
        } else if (item is VerticalData) {
            showRecommend(helper, item)
        } else if (item is Int) {
            showLayout(helper, item)
        } else if (item is LocalImage) {
            showLocal(helper, item)
        } else if (item is FileInfo) {
            showImageList(helper, item)
        }

    }

    private fun showImageList(helper: BaseViewHolder?, item: FileInfo) {
        val iv = helper?.getView<ImageView>(R.id.img)!!
        Glide.with(iv.context)
                .load(item.filePath)
                .into(iv)
    }

    /**
     * An empty path shows the empty marker and clears the bitmap, so a recycled row does not keep
     * its previous picture.
     */
    private fun showLocal(helper: BaseViewHolder?, item: LocalImage) {
        val empty = helper?.getView<ImageView>(R.id.emptyImage)!!
        val img = helper?.getView<ImageView>(R.id.img)!!
        if (TextUtils.isEmpty(item.path)) {
            empty.visibility = View.VISIBLE
            img.setImageBitmap(null)
        } else {
            empty.visibility = View.GONE
            Glide.with(img.context)
                    .load(item.path)
                    .into(img)
        }
    }

    /**
     * Here the item is a drawable resource ID, which Glide loads as a resource.
     */
    private fun showLayout(helper: BaseViewHolder?, item: Int) {
        val iv = helper?.getView<ImageView>(R.id.img)!!
        Glide.with(iv.context)
                .load(item)
                .into(iv)

        val check = helper?.getView<ImageView>(R.id.imgCheck)!!
        // Stored layouts are numbered from 1. Position 0 is checked when getLockLayout returns 1.
        if (mContext.getLockLayout() == helper.adapterPosition + 1)
            check.visibility = View.VISIBLE
        else check.visibility = View.GONE
    }

    private fun showRecommend(helper: BaseViewHolder?, item: VerticalData) {
        val iv = helper?.getView<ImageView>(R.id.img)!!
        Glide.with(iv.context)
                .load(item.thumb)
                .apply(RequestOptions().placeholder(generateColor()))
                .transition(DrawableTransitionOptions().crossFade(300))
                .into(iv)
    }

    private fun showClassify(helper: BaseViewHolder?, item: CategoryData) {
        val iv = helper?.getView<ImageView>(R.id.imgClassify)!!
        Glide.with(iv.context)
                .load(item.cover)
                .apply(RequestOptions().placeholder(generateColor()))
                .transition(DrawableTransitionOptions().crossFade(300))
                .into(iv)
        helper.setText(com.easy.wallpaper.R.id.tvClassify, item.name)
    }

    /**
     * A new generator is made on each call. Alpha falls in 50 to 149 and each colour channel in 50
     * to 199, giving a muted tint that differs per row.
     */
    private fun generateColor(): Drawable {
        val random = Random()
        return ColorDrawable(Color.argb(
                random.nextInt(100) + 50,
                random.nextInt(150) + 50,
                random.nextInt(150) + 50,
                random.nextInt(150) + 50))
    }


}
