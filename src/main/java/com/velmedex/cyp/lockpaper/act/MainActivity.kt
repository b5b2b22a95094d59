/*
 * Hosts a three-page ViewPager in one of two modes, chosen by the boolean "is_lock" extra: a
 * wallpaper mode built from the recommend, classify and mine fragments, or a lock mode built from
 * the layout, pwd and setting fragments. init either creates the fragments or fetches the ones
 * saved in the Bundle, then fills the shared fragments list and hands it to the pager adapter. The
 * isInLock flag drives the tab labels, the mode-button selection, the click handling and the back
 * key. Lock mode runs as a separate instance of this same activity, launched on top through
 * startMainAct and closed again by the wall button.
 */
package com.velmedex.cyp.lockpaper.act

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View

import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.adapter.MainAdapter
import com.velmedex.cyp.lockpaper.base.BaseActivity
import com.velmedex.cyp.lockpaper.fragment.ClassifyFragment
import com.velmedex.cyp.lockpaper.fragment.LayoutFragment
import com.velmedex.cyp.lockpaper.fragment.MineFragment
import com.velmedex.cyp.lockpaper.fragment.PwdFragment
import com.velmedex.cyp.lockpaper.fragment.RecommendFragment
import com.velmedex.cyp.lockpaper.fragment.SettingFragment
import com.velmedex.cyp.lockpaper.service.JobHandleService
import com.velmedex.cyp.lockpaper.service.MyNotificationListenerService
import com.velmedex.cyp.lockpaper.utils.LoggerE
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), View.OnClickListener {
    // Wallpaper-mode pages; these stay uninitialized in lock mode, which is why
    // onSaveInstanceState checks isInitialized before writing them.
    private lateinit var recommendFragment: RecommendFragment
    private lateinit var classifyFragment: ClassifyFragment
    private lateinit var mineFragment: MineFragment

    // Lock-mode pages; these stay uninitialized in wallpaper mode.
    private lateinit var layoutFragment: LayoutFragment
    private lateinit var pwdFragment: PwdFragment
    private lateinit var settingFragment: SettingFragment

    // Read from the intent on first creation and from the saved Bundle after recreation, so a
    // recreated instance keeps its mode.
    private var isInLock = false

    // The list order is the page order, so indices 0, 1 and 2 must match the tab positions used in
    // onClick and setTabText.
    private val fragments = ArrayList<Fragment>()

    companion object {
        // Opens a new instance with both transition animations set to 0, so switching mode looks
        // like an in-place swap.
        fun startMainAct(context: Activity, isLock: Boolean) {
            context.startActivity(Intent(context, MainActivity::class.java).putExtra("is_lock", isLock))
            context.overridePendingTransition(0, 0)
        }
    }

    override fun getLayoutRes(): Int = R.layout.activity_main

    override fun init(savedInstanceState: Bundle?) {
        // A null Bundle means first creation, so the three fragments are built fresh for the
        // chosen mode.
        if (savedInstanceState == null) {
            isInLock = intent.getBooleanExtra("is_lock", false)
            if (isInLock) {
                // Only relabels the tabs and recolours the mode buttons; the tab highlight is
                // applied later by setupViewPager.
                setLock()
                layoutFragment = LayoutFragment()
                pwdFragment = PwdFragment()
                settingFragment = SettingFragment()
                fragments.add(layoutFragment)
                fragments.add(pwdFragment)
                fragments.add(settingFragment)
            } else {
                recommendFragment = RecommendFragment()
                classifyFragment = ClassifyFragment()
                mineFragment = MineFragment()
                fragments.add(recommendFragment)
                fragments.add(classifyFragment)
                fragments.add(mineFragment)
            }

            setupViewPager()
        } else {
            // After recreation the fragment manager has already restored the fragments, so they
            // are looked up by the keys written in onSaveInstanceState; creating new ones here
            // would duplicate them. The keys in both methods must stay identical.
            isInLock = savedInstanceState.getBoolean("is_lock")
            if (isInLock) {
                setLock()
                layoutFragment = supportFragmentManager.getFragment(savedInstanceState, "layoutFragment") as LayoutFragment
                pwdFragment = supportFragmentManager.getFragment(savedInstanceState, "pwdFragment") as PwdFragment
                settingFragment = supportFragmentManager.getFragment(savedInstanceState, "settingFragment") as SettingFragment
                fragments.add(layoutFragment)
                fragments.add(pwdFragment)
                fragments.add(settingFragment)
            } else {
                recommendFragment = supportFragmentManager.getFragment(savedInstanceState, "recommendFragment") as RecommendFragment
                classifyFragment = supportFragmentManager.getFragment(savedInstanceState, "classifyFragment") as ClassifyFragment
                mineFragment = supportFragmentManager.getFragment(savedInstanceState, "mineFragment") as MineFragment
                fragments.add(recommendFragment)
                fragments.add(classifyFragment)
                fragments.add(mineFragment)
            }

            setupViewPager()
        }


        // Before API 21 the notification listener component is toggled; from API 21 on,
        // JobHandleService is started instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toggleNotificationListenerService()
        } else {
            startService(Intent(this, JobHandleService::class.java))
        }



        // Exactly one of the two mode buttons shows as selected, matching the current mode.
        btnWall.isSelected = !isInLock
        btnLock.isSelected = isInLock

        tvRecommend.setOnClickListener(this)
        tvClassify.setOnClickListener(this)
        tvMine.setOnClickListener(this)
        btnLock.setOnClickListener(this)
        btnWall.setOnClickListener(this)
        tvHelp.setOnClickListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Each mode initializes only three of the six fragment fields, so the guards avoid
        // UninitializedPropertyAccessException on the other three.
        if (::layoutFragment.isInitialized) supportFragmentManager.putFragment(outState, "layoutFragment", layoutFragment)
        if (::pwdFragment.isInitialized) supportFragmentManager.putFragment(outState, "pwdFragment", pwdFragment)
        if (::settingFragment.isInitialized) supportFragmentManager.putFragment(outState, "settingFragment", settingFragment)

        if (::recommendFragment.isInitialized) supportFragmentManager.putFragment(outState, "recommendFragment", recommendFragment)
        if (::classifyFragment.isInitialized) supportFragmentManager.putFragment(outState, "classifyFragment", classifyFragment)
        if (::mineFragment.isInitialized) supportFragmentManager.putFragment(outState, "mineFragment", mineFragment)

        // The mode flag is saved next to the fragments so that init can tell which three keys to
        // read back.
        outState.putBoolean("is_lock", isInLock)


        super.onSaveInstanceState(outState)
    }

    // Tab clicks jump straight to the page without a smooth scroll; the currentItem checks skip
    // redundant jumps.
    override fun onClick(v: View?) {
        when (v?.id) {
            com.easy.wallpaper.R.id.tvRecommend -> {
                if (pager.currentItem != 0) pager.setCurrentItem(0, false)
            }

            com.easy.wallpaper.R.id.tvClassify -> {
                if (pager.currentItem != 1) pager.setCurrentItem(1, false)
            }
            com.easy.wallpaper.R.id.tvMine -> {
                if (pager.currentItem != 2) pager.setCurrentItem(2, false)
            }
            com.easy.wallpaper.R.id.btnLock -> {
                // Only the wallpaper instance can open lock mode, which keeps a lock instance from
                // stacking another one on itself.
                if (!isInLock) startMainAct(this, true)
            }

            com.easy.wallpaper.R.id.btnWall -> {
                // Finishing the lock instance reveals the instance that launched it; the zero
                // transition mirrors startMainAct.
                if (isInLock) {
                    finish()
                    overridePendingTransition(0, 0)
                }
            }

            com.easy.wallpaper.R.id.tvHelp -> {
                startActivity(Intent(this, HelpActivity::class.java))
            }
        }
    }


    // Labels are assigned in code and override whatever the layout defines, so the same three text
    // views serve both modes.
    private fun setLock() {
        tvRecommend.text = "布局"
        tvClassify.text = "密码"
        tvMine.text = "设置"

        imgLock.setImageResource(R.mipmap.tab_lock)
        tvLock.setTextColor(Color.parseColor("#803AFC"))

        imgWall.setImageResource(R.mipmap.tab_wall_)
        tvWall.setTextColor(Color.parseColor("#988AB0"))
    }

    private fun setupViewPager() {
        // With three pages, a limit of 2 keeps every page alive from any position; for example,
        // from page 0 both page 1 and page 2 are retained.
        pager.offscreenPageLimit = 2
        pager.adapter = MainAdapter(supportFragmentManager, fragments)

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Keeps the tab highlight in step with swipes as well as taps.
                setTabText(position)
            }
        })

        // The listener fires only on later changes, so the highlight for page 0 is set here
        // directly.
        setTabText(0)
    }


    // The tab at pos gets 21sp fake-bold text and the other two get 15sp regular text; a pos
    // outside 0 to 2 leaves every tab unchanged.
    private fun setTabText(pos: Int) {
        when (pos) {
            0 -> {
                tvRecommend.isSelected = true
                tvRecommend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
                tvRecommend.paint.isFakeBoldText = true

                tvClassify.isSelected = false
                tvClassify.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                tvClassify.paint.isFakeBoldText = false

                tvMine.isSelected = false
                tvMine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                tvMine.paint.isFakeBoldText = false
            }
            1 -> {
                tvRecommend.isSelected = false
                tvRecommend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                tvRecommend.paint.isFakeBoldText = false

                tvClassify.isSelected = true
                tvClassify.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
                tvClassify.paint.isFakeBoldText = true

                tvMine.isSelected = false
                tvMine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                tvMine.paint.isFakeBoldText = false
            }
            2 -> {
                tvRecommend.isSelected = false
                tvRecommend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                tvRecommend.paint.isFakeBoldText = false

                tvClassify.isSelected = false
                tvClassify.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                tvClassify.paint.isFakeBoldText = false

                tvMine.isSelected = true
                tvMine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
                tvMine.paint.isFakeBoldText = true
            }
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back finishes a lock instance but only sends the wallpaper instance to the background,
        // and returns true so the default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isInLock) finish() else moveTaskToBack(true)

            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    // Setting the listener component to disabled and then to enabled, in this order, leaves it
    // enabled after passing through a disabled state.
    private fun toggleNotificationListenerService() {
        LoggerE("toggleNotificationListenerService")

        // DONT_KILL_APP: toggling the component does not kill this process.
        packageManager.setComponentEnabledSetting(ComponentName(this, MyNotificationListenerService::class.java)
                , PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        // This second call must come after the disable call above, otherwise the component would
        // end up disabled.
        packageManager.setComponentEnabledSetting(ComponentName(this, MyNotificationListenerService::class.java)
                , PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }


}
