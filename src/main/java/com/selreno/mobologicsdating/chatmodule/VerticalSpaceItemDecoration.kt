/*
 * Sets only the bottom of each row's offset, so the rows are spaced apart while their other sides
 * are left untouched.
 */
package com.selreno.mobologicsdating.chatmodule

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Leaves verticalSpaceHeight pixels below every chat row.
 */
class VerticalSpaceItemDecoration(private val verticalSpaceHeight: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = verticalSpaceHeight
    }
}
