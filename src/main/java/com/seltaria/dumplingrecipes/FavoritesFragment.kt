/*
 * Builds a two-page favorites screen from a ViewPager and a TabLayout whose tabs show custom
 * TextView labels. onCreateView inflates the layout, keeps the context, fills a pager adapter with
 * two child fragments and links the tabs to the pager. It then swaps in the custom tab labels and
 * adds a listener that recolors them as the selection changes. setupTabs must run after
 * setupWithViewPager, because the tabs only exist once the pager is linked.
 */
package com.seltaria.dumplingrecipes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

class FavoritesFragment : Fragment() {
    private  var rootView: View? =null

    private var viewCache: HashMap<*, *>? = null

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null

    var hostContext: Context? = null
        private set

    /**
     * Keeps pages and titles in two parallel lists. addFragment appends to both, so index i in
     * each list refers to the same page.
     */
    inner class FavoritesPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_favorite, container, false)

        // Throws if the fragment is not attached. The stored context is reused later for tab color
        // lookups.
        hostContext = context!!

        viewPager = rootView!!.findViewById(R.id.viewpager)

        setupViewPager(viewPager!!)
        tabLayout = rootView!!.findViewById(R.id.tabs)
        tabLayout!!.setupWithViewPager(viewPager)

        setupTabs()
        return rootView
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // Uses childFragmentManager, so the pages are nested inside this fragment.
        val adapter = FavoritesPagerAdapter(childFragmentManager)
        adapter.addFragment(FavoritesFragment2(), "ONE_FAVOR")
        adapter.addFragment(FavoritesFragment3(), "TWO_FAVOR")


        viewPager.adapter = adapter
    }

    private fun setupTabs() {

        // Tab 0 starts in the selected color (text87) and tab 1 in the unselected color (text30),
        // matching the pager's first page.
        val tabOne = View.inflate(this.hostContext, R.layout.custom_tab_favorites, null) as TextView
        tabOne.text =  getString(R.string.textBestRecipe)

        tabOne.setTextColor(ContextCompat.getColor(hostContext!!, R.color.text87))

        // The !! assumes the adapter has at least two pages, so that tabs 0 and 1 exist.
        tabLayout!!.getTabAt(0)!!.customView = tabOne


        val tabTwo = View.inflate(this.hostContext, R.layout.custom_tab_favorites, null) as TextView
        tabTwo.text = getString(R.string.textCooked)

        tabTwo.setTextColor(ContextCompat.getColor(hostContext!!, R.color.text30))

        tabLayout!!.getTabAt(1)!!.customView = tabTwo



        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

                // This cast holds because both tabs received TextView custom views above.
                val view = tab.customView as TextView

                view.setTextColor(ContextCompat.getColor(hostContext!!, R.color.text30))

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val view = tab.customView as TextView

                view.setTextColor(ContextCompat.getColor(hostContext!!, R.color.text87))

            }
        })
    }

    /**
     * Does nothing when no cache has been set.
     */
    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }



}
