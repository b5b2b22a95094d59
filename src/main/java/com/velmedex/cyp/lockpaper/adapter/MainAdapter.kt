/*
 * Feeds a fixed list of fragments to a ViewPager by position. Every page title is empty, and item
 * IDs come from the fragment instances.
 */
package com.velmedex.cyp.lockpaper.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class MainAdapter(fm: FragmentManager, private val fragmentList: java.util.ArrayList<Fragment>) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return ""
    }

    override fun getCount(): Int {
        return fragmentList.size
    }


    /**
     * FragmentPagerAdapter keys its stored fragments by this ID. Taking it from the fragment's
     * hashCode ties the key to the instance rather than to its slot.
     */
    override fun getItemId(position: Int): Long {
        super.getItemId(position)
        return if (position < fragmentList.size) {
            fragmentList[position].hashCode().toLong()
        } else {
            super.getItemId(position)
        }
    }
}
