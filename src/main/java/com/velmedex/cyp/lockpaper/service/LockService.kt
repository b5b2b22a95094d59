/*
 * Shows a full-screen overlay lock screen above the keyguard, with a wallpaper backdrop, a notice
 * layout and an optional password view underneath it. onCreate reads the stored PwdInfo and then
 * builds the windows. When a password is set, the password view is added first and the lock view
 * after it, so sliding or hiding the lock view reveals the password view. Touches on the lock view
 * drag it in the configured direction, then animate it off screen or back. EventBus events refresh
 * the notice layout and supply a PendingIntent that is sent on unlock, after which the service
 * stops itself and onDestroy removes the windows.
 */
package com.velmedex.cyp.lockpaper.service

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.callback.IPwdComplete
import com.velmedex.cyp.lockpaper.domain.PwdInfo
import com.velmedex.cyp.lockpaper.event.MyNoticeListEvent
import com.velmedex.cyp.lockpaper.event.OpenMessageEvent
import com.velmedex.cyp.lockpaper.utils.blur.UtilBitmap
import com.velmedex.cyp.lockpaper.utils.getFirstUrl
import com.velmedex.cyp.lockpaper.utils.getLockLayout
import com.velmedex.cyp.lockpaper.utils.getLockUrl
import com.velmedex.cyp.lockpaper.utils.getUnlockDirect
import com.velmedex.cyp.lockpaper.utils.isScreenOnWhenMessageCame
import com.velmedex.cyp.lockpaper.utils.screenOn
import com.velmedex.cyp.lockpaper.utils.showToast
import com.velmedex.cyp.lockpaper.widget.GesPwdView
import com.velmedex.cyp.lockpaper.widget.LockLayout
import com.velmedex.cyp.lockpaper.widget.NumPwdView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.LitePal

class LockService : Service(), View.OnTouchListener {

    /**
     * Holds a NumPwdView or a GesPwdView, chosen by pwdType; it stays null when hasPwd is false.
     */
    private var pwdView: View? = null
    /**
     * Root of the inflated R.layout.lock. The touch handler shifts its x or y during a drag, and
     * slideOut puts both back to 0 before hiding it.
     */
    var lockView: View? = null
    /**
     * Set by onOpenMessageEvent, sent after a successful unlock, and cleared when the password
     * view's back button is pressed.
     */
    var pendingIntent: PendingIntent? = null
    /**
     * Full-screen parameters shared by both windows when they are first added; setNotFullScreen
     * uses outParams instead.
     */
    private var params: WindowManager.LayoutParams? = null
    /**
     * Takes the wallpaper as its background; onMyNoticeEvent treats its last child as the
     * replaceable notice or layout view.
     */
    var lockContainer: FrameLayout? = null
    /**
     * Slide hint shown on touch down and hidden when an animation reaches its end value.
     */
    private var slideView: View? = null
    private var wm: WindowManager? = null
    private var tvDir: TextView? = null
    private var imgDir: ImageView? = null
    /**
     * True only when a PwdInfo row exists and its pwdType is not 0. It decides whether finishing a
     * slide stops the service or uncovers the password view.
     */
    private var hasPwd = false   //是否设定了密码
    var pwdInfo: PwdInfo? = null
    /**
     * Coordinate at touch down along the unlock axis: x for directions 0 and 2, y for direction 1.
     * Move events subtract it to get the drag offset.
     */
    private var touchPoint = 0F
    private var touchDownMs = 0L

    /**
     * Runs on the main thread because it changes the view tree.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMyNoticeEvent(event: MyNoticeListEvent) {
        //有新消息 ,检查是否打开屏幕
        if (isScreenOnWhenMessageCame() && event.lightScreen)
            screenOn()
        //无论是否新消息,都要更新消息,删除后重新加载
        if (lockContainer!!.childCount > 1) {
            lockContainer!!.removeViewAt(lockContainer!!.childCount - 1)
        }

        if (event.notices.isNotEmpty()) {
            // A non-empty notice list always uses layout_1, whatever getLayout would pick.
            val nl = LockLayout(this, R.layout.layout_1)
            lockContainer!!.addView(nl)
            nl.setNoticeList(event.notices)  //插入消息
        } else {
            // With no notices the user's chosen layout comes back, so an emptied list restores the
            // plain lock layout.
            val v = LockLayout(this, getLayout())
            lockContainer!!.addView(v)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOpenMessageEvent(event: OpenMessageEvent) {
        pendingIntent = event.pendingIntent   //更新pendingIntent
        // Without a password the intent is sent at once and the service stops, and onDestroy takes
        // the overlays down. With a password the lock view is only hidden, which exposes the
        // password view; the stored intent is sent after a correct entry.
        if (!hasPwd) {
            //没有打开密码
            try { pendingIntent?.send() } catch (e: PendingIntent.CanceledException) { }
            stopSelf()
        } else {
            try {
                lockView?.visibility = View.GONE
            } catch (e: Exception) {

            }
        }
    }


    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)
        // pwdInfo and hasPwd must be set before initWindowManager, because hasPwd decides whether
        // a password window is created at all.
        pwdInfo = LitePal.findFirst(PwdInfo::class.java)
        // Examples: pwdType 0 means no password, 1 means a numeric password (see initPwdView), and
        // any other value means a gesture.
        hasPwd = (pwdInfo != null) && pwdInfo!!.pwdType != 0
        // addView throws when overlay permission is missing. The toast reports it, and the service
        // keeps running without its windows.
        try {
            initWindowManager()
        } catch (e: Exception) {
            showToast("未开启悬浮窗权限")
        }

    }

    //设置应用程序为前台模式
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start with the same id, so repeated starts keep a single notification.
        startForeground(13123, notificate())
        return super.onStartCommand(intent, flags, startId)
    }

    private fun notificate(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel "1" is created on every call; recreating an existing channel id does not
            // duplicate it.
            val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val androidChannel = NotificationChannel("1", "lock_channel",
                    NotificationManager.IMPORTANCE_DEFAULT)
            androidChannel.enableLights(false)
            androidChannel.lightColor = Color.RED
            // 通道是否应该震动
            androidChannel.enableVibration(false)
            mNotificationManager.createNotificationChannel(androidChannel)
            val builder = Notification.Builder(this, "1")
            builder
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentText("系统要求锁屏服务需要此通知")
                    .setContentTitle("锁屏服务")
                    .setNumber(1)
            val notification = builder.build()
            // Marks the notification as ongoing and as belonging to a foreground service, so it
            // stays in the shade while the service runs.
            notification.flags = Notification.FLAG_FOREGROUND_SERVICE or Notification.FLAG_ONGOING_EVENT
            return notification
        }
        // Before Android O a bare Notification is passed to startForeground.
        return Notification()
    }

    private fun initWindowManager() {
        wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        params = WindowManager.LayoutParams()
        params!!.width = WindowManager.LayoutParams.MATCH_PARENT
        params!!.height = WindowManager.LayoutParams.MATCH_PARENT
        params!!.flags = (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED //把自己的窗口加到Keyguard之上
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN //全屏布局
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        params!!.format = PixelFormat.RGBA_8888
        params!!.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)  //隐藏底部虚拟键盘和状态栏
        //修改亮度
        params!!.screenBrightness = 1f
        // Android O and later require TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ERROR. Both need the overlay permission checked in onCreate.
        params!!.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY//android 8.0
        } else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR//低版本
        initLockView()
        if (hasPwd) {
            //用户打开了密码
            initPwdView()
            // The password window is added before the lock window, so the lock window sits above
            // it until it is slid away or hidden.
            wm?.addView(pwdView, params)
        }
        wm?.addView(lockView, params)
    }


    //非全屏窗口参数
    private fun outParams(): WindowManager.LayoutParams {
        // Wrap-content, translucent parameters without the hide-system-UI flags. setNotFullScreen
        // re-adds a window with them so the status bar comes back just before the service stops.
        val params1 = WindowManager.LayoutParams()
        params1.width = WindowManager.LayoutParams.WRAP_CONTENT
        params1.height = WindowManager.LayoutParams.WRAP_CONTENT
        params1.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN  //显示状态栏
        params1.format = PixelFormat.TRANSLUCENT
        params1.systemUiVisibility = 0  //显示底部虚拟键盘
        params1.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY//android 8.0
        } else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR//低版本
        return params1
    }


    //初始化密码界面
    private fun initPwdView() {
        // pwdType 1 gives the numeric pad; every other non-zero type falls through to the gesture
        // view.
        if (pwdInfo != null && pwdInfo!!.pwdType == 1) {
            val numPwdView = NumPwdView(this)
            pwdView = numPwdView

            //添加背景
            showPaper(numPwdView.numContainer)
            //灰色背景
            numPwdView.numContainer.background = ColorDrawable(Color.parseColor("#FF666666"))
            //添加返回按钮响应
            numPwdView.setOnBackClickListener(View.OnClickListener {
                // The back button brings the lock view back on top of the password view, resets
                // the hint and drops the notice that was to be opened.
                lockView?.visibility = View.VISIBLE
                numPwdView.setHint("输入密码")
                pendingIntent = null
            })
            //添加解锁点监听
            numPwdView.setOnPwdCompleteListener(object : IPwdComplete {
                override fun onInput(pwd: String) {
                }

                override fun onComplete(pwd: String) {
                    // The entered string is compared directly with the stored pwd. A match re-adds
                    // the view as non-full-screen, sends any pending intent and stops the service;
                    // a mismatch shows a hint and clears the input.
                    if (pwd == pwdInfo?.pwd) {
                        setNotFullScreen(pwdView)
                        //解锁成功后直接进入
                        try { pendingIntent?.send() } catch (e: PendingIntent.CanceledException) { }
                        stopSelf()
                    } else {
                        numPwdView.setHint("密码不正确,请重新输入")
                        numPwdView.clearInput()
                    }
                }

            })
        } else {
            // The gesture branch mirrors the numeric one: blurred wallpaper, grey placeholder,
            // back button and the same success path.
            val gesPwdView = GesPwdView(this)
            pwdView = gesPwdView

            //添加背景
            showPaper(gesPwdView.gesContainer)
            //灰色背景
            gesPwdView.gesContainer.background = ColorDrawable(Color.parseColor("#FF666666"))

            //添加返回按钮响应
            gesPwdView.setOnBackClickListener(View.OnClickListener {
                // Making the lock view visible again brings it back over the password view at
                // offset 0, where slideOut left it.
                lockView?.visibility = View.VISIBLE
                gesPwdView.setHint("绘制解锁图案")
                pendingIntent = null
            })
            //添加解锁点监听
            gesPwdView.setOnPwdCompleteListener(object : IPwdComplete {
                override fun onInput(pwd: String) {
                    gesPwdView.setHint("至少连接4个点")
                }

                override fun onComplete(pwd: String) {
                    // A gesture pattern is compared as a string, in the same way as the numeric
                    // code.
                    if (pwd == pwdInfo?.pwd) {
                        setNotFullScreen(pwdView)
                        //解锁成功后直接进入
                        try { pendingIntent?.send() } catch (e: PendingIntent.CanceledException) { }
                        stopSelf()
                    } else {
                        gesPwdView.setHint("图案不正确,请重新输入")
                        gesPwdView.clearView()
                    }
                }

            })

        }
    }


    private fun initLockView() {
        // Inflates the lock screen, looks up its hint views, adds the user's chosen layout and
        // loads the wallpaper into the container background.
        val view = View.inflate(this, R.layout.lock, null)
        if (view != null) {
            slideView = view.findViewById(R.id.slideView)
            tvDir = view.findViewById(R.id.tvDir)
            imgDir = view.findViewById(R.id.imgDir)
            lockContainer = view.findViewById(R.id.lockContainer)
            val v = LockLayout(this, getLayout())
            lockContainer!!.addView(v)
            Glide.with(this)
                    .applyDefaultRequestOptions(RequestOptions().centerCrop().format(DecodeFormat.PREFER_ARGB_8888))
                    .asDrawable()
                    .load(getLockUrl().run {
                        this ?: getFirstUrl()
                    })
                    .into(object : CustomViewTarget<ViewGroup, Drawable>(lockContainer!!) {
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            showToast("图片加载失败，请检查网络")
                        }

                        // Sets the unblurred drawable directly as the container background.
                        override fun onResourceReady(bit: Drawable, transition: Transition<in Drawable>?) {
                            lockContainer!!.background = bit
                        }

                        override fun onResourceCleared(placeholder: Drawable?) {

                        }
                    })
            // The service is the touch listener, so onTouch gets every event on the lock screen
            // root.
            view.setOnTouchListener(this)
        }
        lockView = view
    }


    private fun showPaper(viewG: ViewGroup) {

        // Loads the wallpaper as a bitmap rather than a drawable so it can be blurred.
        Glide.with(this)
                .applyDefaultRequestOptions(RequestOptions().centerCrop().format(DecodeFormat.PREFER_ARGB_8888))
                .asBitmap()
                .load(getLockUrl().run { this ?: getFirstUrl() })
                .into(object : CustomViewTarget<ViewGroup, Bitmap>(viewG) {
                    override fun onResourceCleared(placeholder: Drawable?) {
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        showToast("图片加载失败，请检查网络")
                    }

                    override fun onResourceReady(bit: Bitmap, transition: Transition<in Bitmap>?) {
                        //回调中处理图片
                        val bitmap = UtilBitmap.blurBitmap(this@LockService, bit, 25F)
                        // 创建BitmapDrawable
                        val bd = BitmapDrawable(resources, bitmap)
                        viewG.background = bd
                    }
                })


    }


    /**
     * 监听触摸 ，ture 是消费不再传递
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Direction codes match the hint texts: 0 is left, 1 is up and 2 is right. It is read on
        // every event, so a changed setting takes effect on the next touch.
        val unlockDirect = getUnlockDirect()
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownMs = System.currentTimeMillis()
                //显示按钮
                slideView?.visibility = View.VISIBLE
                when (unlockDirect) {
                    0 -> {
                        touchPoint = event.x
                        tvDir?.text = "向左滑动解锁"
                        imgDir?.setImageResource(R.mipmap.title_back)

                    }
                    1 -> {
                        touchPoint = event.y
                        tvDir?.text = "向上滑动解锁"
                        imgDir?.setImageResource(R.mipmap.up)
                    }
                    2 -> {
                        touchPoint = event.x
                        tvDir?.text = "向右滑动解锁"
                        imgDir?.setImageResource(R.mipmap.setting_nav)

                    }
                }

            }

            MotionEvent.ACTION_MOVE -> {

                when (unlockDirect) {
                    0 -> {
                        // Only drags toward the unlock side move the view. Example: down at x=500,
                        // move to x=380 gives d=-120 and lockView.x=-120; moving to x=600 gives
                        // d=100, which is ignored.
                        val d = event.x - touchPoint
                        if (d < 0)
                            lockView?.x = d
                    }
                    1 -> {
                        val d = event.y - touchPoint
                        if (d < 0)
                            lockView?.y = d
                    }
                    2 -> {
                        val d = event.x - touchPoint
                        if (d > 0)
                            lockView?.x = d
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                if (unlockDirect == 1) {
                    val y = lockView?.y ?: 0F
                    val h = lockView?.height?.toFloat() ?: 0F
                    // A tenth of the view's height is the threshold. With h=2000, y=-250 meets 200
                    // and slides out to -2000; y=-150 springs back to 0.
                    if (Math.abs(y) >= h / 10F)
                        slideOut(false, y, -h)
                    else
                        slideBack(false, y, 0F)
                } else {
                    val x = lockView?.x ?: 0F
                    val w = lockView?.width?.toFloat() ?: 0F
                    if (Math.abs(x) >= w / 10F)
                        // Direction 0 exits to -w; the other case (direction 2) exits to +w. The
                        // same tenth-of-width threshold applies.
                        when (unlockDirect) {
                            0 -> {
                                slideOut(true, x, -w)
                            }
                            else -> {
                                slideOut(true, x, w)
                            }
                        }

                    else
                        slideBack(true, x, 0F)
                }
            }
        }
        // Returning true consumes every event, so nothing beneath the overlay receives touches.
        return true
    }

    private fun slideBack(isHorizontal: Boolean, vararg args: Float) {
        // args are the start and end offsets; the animation runs from the current offset back to 0
        // over 300 ms.
        val a = ValueAnimator.ofFloat(*args)
        a.duration = 300
        a.addUpdateListener {
            val float = it.animatedValue as Float
            if (isHorizontal)
                lockView?.x = float
            else
                lockView?.y = float
            // The last animated value equals the end value, and only then is the slide hint
            // hidden.
            if (float == args[args.size - 1]) {
                slideView?.visibility = View.GONE
            }
        }
        a.start()
    }

    //解锁页面滑出屏幕
    private fun slideOut(isHorizontal: Boolean, vararg args: Float) {
        val a = ValueAnimator.ofFloat(*args)
        a.duration = 300
        a.addUpdateListener {
            val float = it.animatedValue as Float
            if (isHorizontal)
                lockView?.x = float
            else
                lockView?.y = float

            // On the final frame, with no password, the view is re-added as non-full-screen and
            // the service stops. With a password the offsets are reset and the view is hidden, so
            // the password view below shows, and its back button can restore the lock view in
            // place.
            if (float == args[args.size - 1]) {
                if (!hasPwd) {
                    setNotFullScreen(lockView)
                    stopSelf()
                } else {
                    //记得置零
                    slideView?.visibility = View.GONE
                    lockView?.x = 0F
                    lockView?.y = 0F
                    lockView?.visibility = View.GONE
                }
            }
        }
        a.start()
    }


    //在滑动密码框时,状态栏不能遮挡
    fun setNotFullScreen(v: View?) {
        // Removing and re-adding the view at once swaps its window parameters; the view stays
        // attached until onDestroy removes it.
        wm?.removeViewImmediate(v)
        wm?.addView(v, outParams())
    }

    // 获取布局模式
    private fun getLayout(): Int {
        // Values 2 to 10 choose the matching layout; 1 and any other value give layout_1.
        return when (getLockLayout()) {
            2 -> R.layout.layout_2
            3 -> R.layout.layout_3
            4 -> R.layout.layout_4
            5 -> R.layout.layout_5
            6 -> R.layout.layout_6
            7 -> R.layout.layout_7
            8 -> R.layout.layout_8
            9 -> R.layout.layout_9
            10 -> R.layout.layout_10
            else -> R.layout.layout_1
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // The service is only started, never bound.
        return null
    }

    override fun onDestroy() {
        try {
            // Removal errors are swallowed so that EventBus unregistration below still runs.
            wm?.removeViewImmediate(lockView)
            wm?.removeViewImmediate(pwdView)
        } catch (e: Exception) {

        }
        // Unregistering stops events from reaching a destroyed service whose views have been
        // removed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

}
