/*
 * Screen that shows one CategoryFragment under a title, both driven by the "title" and "cate_id"
 * extras that start writes. On a fresh launch the fragment is built from "cate_id" and added to
 * the container. After recreation, onSaveInstanceState has already stored the instance under
 * "mFragment" before calling super, and that instance is fetched back rather than added again. The
 * back button only finishes.
 */
package com.velmedex.cyp.lockpaper.act

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.velmedex.cyp.lockpaper.R
import com.velmedex.cyp.lockpaper.base.BaseActivity
import com.velmedex.cyp.lockpaper.fragment.CategoryFragment
import kotlinx.android.synthetic.main.activity_category.*

class CategoryActivity : BaseActivity() {
    private var mFragment: CategoryFragment? = null
    override fun init(savedInstanceState: Bundle?) {

    }

    override fun initWithBundle(savedInstanceState: Bundle?) {
        super.initWithBundle(savedInstanceState)
        tvTitle.text = intent.getStringExtra("title")

        // Re-adding here would stack a second fragment, because the FragmentManager restores the
        // saved one on its own; this branch only recovers the reference.
        if (savedInstanceState != null) {
            mFragment = supportFragmentManager.getFragment(savedInstanceState, "mFragment") as CategoryFragment
        } else {
            mFragment = CategoryFragment.instanceWithId(intent.getStringExtra("cate_id"))
            supportFragmentManager.beginTransaction()
                    .add(com.easy.wallpaper.R.id.container, mFragment!!)
                    .commit()
        }
        btnBack.setOnClickListener {
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (mFragment != null)
            supportFragmentManager.putFragment(outState, "mFragment", mFragment!!)
        super.onSaveInstanceState(outState)
    }

    override fun getLayoutRes() = R.layout.activity_category

    companion object {

        fun start(context: Context, title: String?, cateId: String?) {
            context.startActivity(Intent(context, CategoryActivity::class.java)
                    .putExtra("title", title)
                    .putExtra("cate_id", cateId))
        }
    }
}
