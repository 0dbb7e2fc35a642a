/*
 * Sets up the reader's navigation drawer: an adapter built from the activity's book metadata and
 * current section and chapter fills the expandable list, and listeners write the user's choices
 * back into the activity. All state lives on the BookReaderActivity passed in, which this task
 * reads and changes (sectionId, chapterId, navMenuAdapter, lastExpandedPosition). bookMeta must be
 * non-null before run is called, or the !! throws.
 */
package com.apps.hindi.motiv

import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

import com.apps.hindi.motiv.view.NavMenuAdapter

class PrepareNavDrawerTask (private val activity: BookReaderActivity) : Runnable {

    override fun run() {
        activity.navMenuAdapter = NavMenuAdapter(activity, activity.bookMeta!!, activity.sectionId, activity.chapterId)
        activity.findViewById<ExpandableListView>(R.id.navDrawerList).setAdapter(activity.navMenuAdapter)
        // sectionId is 1-based and group positions are 0-based, so section 1 expands group 0.
        activity.findViewById<ExpandableListView>(R.id.navDrawerList).expandGroup(activity.sectionId - 1)
        activity.findViewById<ExpandableListView>(R.id.navDrawerList).setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
            override fun onChildClick(view: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
                // Turn 0-based list positions into 1-based ids, so group 2, child 0 becomes
                // section 3, chapter 1; both ids are set before initializeChapter runs.
                activity.sectionId = groupPosition + 1
                activity.chapterId = childPosition + 1
                activity.initializeChapter()
                activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
                activity.navMenuAdapter?.setSectionId(activity.sectionId)
                activity.navMenuAdapter?.setChapterId(activity.chapterId)
                // The adapter gets the new ids before it redraws; returning false reports the
                // click as not consumed.
                activity.navMenuAdapter?.notifyDataSetChanged()
                return false
            }
        })

        // Keep only one section expanded at a time
        activity.findViewById<ExpandableListView>(R.id.navDrawerList).setOnGroupExpandListener(object : ExpandableListView.OnGroupExpandListener {
            override fun onGroupExpand(groupPosition: Int) {
                // -1 means no group has yet been recorded as expanded, so nothing is collapsed.
                if (activity.lastExpandedPosition != -1 && groupPosition != activity.lastExpandedPosition) {
                    activity.findViewById<ExpandableListView>(R.id.navDrawerList).collapseGroup(activity.lastExpandedPosition)
                }
                activity.lastExpandedPosition = groupPosition
            }
        })

        activity.findViewById<ExpandableListView>(R.id.navDrawerList).addHeaderView(activity.layoutInflater.inflate(R.layout.nav_menu_header, null))
        activity.findViewById<ExpandableListView>(R.id.navDrawerList).addFooterView(activity.layoutInflater.inflate(R.layout.nav_menu_footer, null))

        val bookImgUrl = "https://images.example/books/${activity.bookMeta!!.id}.png"
        showImage(activity, bookImgUrl, activity.findViewById<ImageView>(R.id.navDrawerImg))
        activity.findViewById<TextView>(R.id.navDrawerTitleTxt).text = activity.bookMeta!!.title

        val bookData = activity.app.bookData
        // The year is set only once the app-level bookData exists; otherwise the view keeps its
        // layout text.
        if (bookData != null) {
            activity.findViewById<TextView>(R.id.navDrawerYearTxt).text = bookData.published
        }

        activity.prepareMenus()
    }
}
