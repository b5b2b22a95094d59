/*
 * Lists status-bar notifications, each with its app icon, title, time and text. A privacy flag
 * swaps the text for an unread count. Tapping a row's left or right swipe-menu area closes the
 * menu and posts an EventBus event: OpenMessageEvent carries the notification's content intent,
 * and MyNoticeEvent carries the whole notification. The code that receives these events decides
 * what happens next.
 */
package com.velmedex.cyp.lockpaper.adapter

import android.app.Notification
import android.content.pm.PackageManager
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import com.velmedex.cyp.battery.utils.mills2DateTime
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.event.MyNoticeEvent
import com.velmedex.cyp.lockpaper.event.OpenMessageEvent
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.guanaj.easyswipemenulibrary.EasySwipeMenuLayout
import org.greenrobot.eventbus.EventBus

class NoticeAdapter : BaseQuickAdapter<StatusBarNotification, BaseViewHolder>(R.layout.item_rv_notice) {

  /**
   * Changing this flag redraws every row, so protection applies at once to rows already on screen.
   */
  var isMsgProtect = false
    set(value) {
      field = value
      notifyDataSetChanged()
    }

  override fun convert(helper: BaseViewHolder, item: StatusBarNotification) {
    // A posting package that is no longer installed gets the default icon.
    val icon = try {
      mContext.packageManager.getApplicationIcon(item.packageName)
    } catch (e: PackageManager.NameNotFoundException) {
      mContext.packageManager.defaultActivityIcon
    }
    // A missing title yields a null, which is passed to setText as is.
    helper.setText(
      R.id.tvNoticeMain,
      item.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    )
      .setText(R.id.tvNoticeTime, mills2DateTime(item.notification.`when`))
      .setImageDrawable(R.id.imgAppIcon, icon)

    // Missing text becomes an empty string, so in protected mode it counts as one message.
    val content = item.notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
      ?: ""
    // Protected mode hides the text and shows only an unread count. A text like "[3条]hello" gives
    // "3条" before "未读消息"; a text that does not open with a bracket counts as one message.
    if (isMsgProtect) {
      // The count is whatever sits between the leading bracket and the first closing bracket. For
      // example, "[]hi" gives an empty count and shows only the suffix.
      if (!TextUtils.isEmpty(content) && content.length > 2 && content.startsWith("[") && content.contains("]")) {
        val end = content.indexOf("]")
        val count = content.substring(1, end)
        helper.setText(R.id.tvNoticeContent, "${count}未读消息")
      } else {
        helper.setText(R.id.tvNoticeContent, "1条未读消息")
      }
    } else {
      helper.setText(R.id.tvNoticeContent, content)
    }

    // Listeners are set again on every bind because holders are recycled between notifications.
    helper.getView<LinearLayout>(R.id.left).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        helper.getView<EasySwipeMenuLayout>(R.id.es).resetStatus()
        EventBus.getDefault().post(OpenMessageEvent(item.notification.contentIntent))
      }
    })

    helper.getView<LinearLayout>(R.id.right).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        helper.getView<EasySwipeMenuLayout>(R.id.es).resetStatus()
        EventBus.getDefault().post(MyNoticeEvent(item))
      }
    })
  }

}
