/*
 * Draws a horizontal divider under each visible row of a RecyclerView, spanning the list's width
 * inside its left and right padding. The drawable comes from the theme's list divider attribute,
 * or from a given resource in the second constructor, and onDraw positions and paints it once per
 * child.
 */
package com.selreno.mobologicsdating.chatmodule

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView

class DividerItemDecoration : RecyclerView.ItemDecoration {
    private var divider: Drawable? = null

    /**
     * Holds one attribute, so getDrawable(0) in each constructor reads the list divider.
     */
    private val ATTRS = intArrayOf(android.R.attr.listDivider)

    constructor(context: Context) {
        val styledAttributes = context.obtainStyledAttributes(ATTRS)
        divider = styledAttributes.getDrawable(0)
        styledAttributes.recycle()
    }

    constructor(context: Context, dividerId: Int) {

        val styledAttributes = context.obtainStyledAttributes(ATTRS)
        divider = styledAttributes.getDrawable(0)
        styledAttributes.recycle()
        divider = ContextCompat.getDrawable(context, dividerId)
    }


    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {


        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider begins just below the child's bottom margin: with a child bottom of 200,
            // a margin of 8 and a 2px drawable, it covers 208 to 210.
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider!!.intrinsicHeight

            divider!!.setBounds(left, top, right, bottom)
            divider!!.draw(c)
        }
    }
}
