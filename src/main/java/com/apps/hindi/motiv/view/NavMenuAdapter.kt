/*
 * Feeds an ExpandableListView from bookMeta, with one group per section and one child row per
 * chapter title, using the platform's list-item layouts. The two setters only store the reading
 * position and redraw nothing. A changed highlight therefore appears only when rows are bound
 * again through getChildView, which asks isCurrent about every chapter row.
 */
package com.apps.hindi.motiv.view

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.apps.hindi.motiv.R
import com.apps.hindi.motiv.data.BookMeta

/**
 * The drawer's contents: the book's sections, each with its chapter titles. The chapter being
 * read (1-based sectionId and chapterId) is shown bold in the accent colour.
 */
class NavMenuAdapter(
    private val activity: Activity,
    private val bookMeta: BookMeta,
    private var sectionId: Int,
    private var chapterId: Int
) : BaseExpandableListAdapter() {

    /**
     * Takes the 1-based section number; the stored value is read only by isCurrent.
     */
    fun setSectionId(sectionId: Int) {
        this.sectionId = sectionId
    }

    fun setChapterId(chapterId: Int) {
        this.chapterId = chapterId
    }

    override fun getGroupCount() = bookMeta.sections.size

    override fun getChildrenCount(groupPosition: Int) = bookMeta.sections[groupPosition].chapters.size

    override fun getGroup(groupPosition: Int): Any = bookMeta.sections[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any = bookMeta.sections[groupPosition].chapters[childPosition]

    /**
     * Ids are plain positions, so with hasStableIds true they stay meaningful only while the
     * sections and chapters keep their order.
     */
    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is reused as it is; inflating with parent and false gives the row
        // layout params without attaching it to the list.
        val view = convertView ?: activity.layoutInflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text = bookMeta.sections[groupPosition].title
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: activity.layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
        val text = view.findViewById<TextView>(android.R.id.text1)
        text.text = bookMeta.sections[groupPosition].chapters[childPosition]
        val current = isCurrent(groupPosition, childPosition)
        // Both typeface and colour are set on every bind, because a recycled row may still carry
        // the bold accent style of the chapter that was current before.
        text.setTypeface(null, if (current) Typeface.BOLD else Typeface.NORMAL)
        text.setTextColor(if (current) ContextCompat.getColor(activity, R.color.colorAccent) else Color.DKGRAY)
        return view
    }

    /**
     * Converts the 1-based ids to 0-based positions: sectionId 2 and chapterId 3 mark group 1,
     * child 2.
     */
    fun isCurrent(groupPosition: Int, childPosition: Int) =
        groupPosition == sectionId - 1 && childPosition == chapterId - 1
}
