/*
 * Only the height measurement changes; width, scrolling and row handling stay those of ListView.
 */
package com.app.phlebio.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView

/**
 * A ListView for use inside a ScrollView: it measures itself tall enough to show every row, so
 * the outer view does the scrolling.
 */
class NestedListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The largest size a MeasureSpec can carry, as an upper bound rather than an exact height.
        val expandSpec = View.MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, View.MeasureSpec.AT_MOST)
        // With AT_MOST, the list settles at the summed height of its rows and dividers. For
        // example, ten 48 px rows without dividers give 480 px.
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
