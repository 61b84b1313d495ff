/*
 * Calls onLoadMoreItem during scrolling whenever the visible window reaches within five items of
 * the list's end. It fires on every such onScrolled call, so the callback itself has to ignore
 * repeated requests.
 */
package com.dorbetix.dorbetix.ui.profile

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PaginationScrollListener(val layoutManager: LinearLayoutManager,
                               val onLoadMoreItem: () -> Unit) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val visibleItems = layoutManager.childCount
        val totalItems = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        // For example, 8 visible rows starting at 37 in 50 items give 45, which is at least 45, so
        // more are loaded. A first position of -1 (nothing laid out) never triggers.
        if (visibleItems + firstVisibleItemPosition >= totalItems - 5 &&
                firstVisibleItemPosition >= 0) {
            loadMoreItems()
        }
    }

    private fun loadMoreItems() = onLoadMoreItem.invoke()

}
