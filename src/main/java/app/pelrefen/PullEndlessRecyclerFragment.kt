/*
 * Wraps an SSRecyclerView in a SwipeRefreshLayout and turns pull-to-refresh and scrolling near the
 * end into onRefresh and onLoadMore calls on an EndlessScrollListener. That listener is either the
 * parent fragment or one set explicitly. The loadingInProgress flag lets only one refresh or
 * load-more be requested at a time, and the owner must clear it with onLoadFinished,
 * onLoadFinishedAnimated, stopRefreshing or resetLoadingState. The hasMoreData flag, set by the
 * finishing calls, gates load-more. setAdapter installs the layout manager and scroll listener, so
 * it affects the list only after onCreateView has bound the views.
 */
package app.pelrefen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.dialog.AlertDialogManager
import com.baiduri.tap2pay.R
import app.base.BaseFragment
import my.com.elnefen.SSMobileUIComponent.widget.recyclerView.SSRecyclerView

class PullEndlessRecyclerFragment : BaseFragment() {
    private val viewCache = LinkedHashMap<Int, View>()

    companion object {

        fun newInstance(index: Int): PullEndlessRecyclerFragment {
            return PullEndlessRecyclerFragment().apply { this.index = index }
        }
    }

    interface EndlessScrollListener {
        fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int)
        fun onResumeLoad()
        fun onRefresh()
        fun onLoadMore()
    }

    private var recyclerView: SSRecyclerView? = null
    private var layoutManager: androidx.recyclerview.widget.LinearLayoutManager? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var listener: EndlessScrollListener? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var loadingInProgress = false
    private var hasMoreData = false
    private var index = 0
    private var emptyView : TextView? = null

    private var lastHeight = 0

    override fun clearViews() {
        viewCache.clear()
    }

    fun disableSwipeRefresh() {
        swipeRefreshLayout?.isEnabled = false
    }

    /**
     * Never returns null despite the nullable type; it gives 0 when no layout manager is set.
     */
    fun getItemCount(): Int? = layoutManager?.itemCount ?: 0

    fun getRecyclerView(): SSRecyclerView? = recyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sspull_endless_recycler_view, container, false)

        bindViews(view)
        setupSwipeRefresh()

        // Sets the pull distance to trigger a refresh to 400 pixels, and moves the spinner between
        // 0 and 200 pixels from the top.
        swipeRefreshLayout?.setDistanceToTriggerSync(400)
        swipeRefreshLayout?.setProgressViewOffset(true, 0, 200)
        return view
    }

    fun bindViews(view: View) {
        recyclerView = view.findViewById<View>(R.id.sspull_endless_recycler_view) as SSRecyclerView
        swipeRefreshLayout = view.findViewById<View>(R.id.layout_swipe_refresh) as SwipeRefreshLayout
        emptyView = view.findViewById<View>(R.id.lbl_empty_view) as TextView
    }

    /**
     * Detaches the adapter and drops every view reference so that none outlives the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
        recyclerView?.adapter = null
        recyclerView = null
        layoutManager = null
        swipeRefreshLayout = null
        emptyView = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Picks up the parent as listener at creation. setEndlessScrollListener can replace it
        // later, and onDetach clears it.
        if (parentFragment is EndlessScrollListener) {

            listener = parentFragment as EndlessScrollListener

        }

    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Re-enables pull-to-refresh, which startLoadMore disabled, but leaves the refresh spinner as
     * it is.
     */
    fun onLoadFinished(hasMoreData: Boolean) {
        loadingInProgress = false
        this.hasMoreData = hasMoreData
        swipeRefreshLayout?.isEnabled  = true
    }

    fun resetLoadingState() {
        loadingInProgress = false
        swipeRefreshLayout?.isEnabled = true
    }

    fun onLoadFinishedAnimated(hasMoreData: Boolean) {
        // The layout animation plays only when the list is still empty at this call, as on a first
        // page. This method stops the spinner but does not re-enable swiping.
        if (recyclerView != null && getItemCount() == 0)
            recyclerView?.startLayoutAnimation()
        loadingInProgress = false
        this.hasMoreData = hasMoreData
        swipeRefreshLayout?.isRefreshing = false
    }

    fun stopRefreshing() {
        loadingInProgress = false

        swipeRefreshLayout?.isRefreshing = false
    }

    fun startLoadMore() {
        if (!loadingInProgress) {
            loadingInProgress = true
            // Blocks the pull gesture while a page is being appended, until a finishing call
            // re-enables it.
            swipeRefreshLayout?.isEnabled = false
            listener?.onLoadMore()
        }
    }

    fun requestRefresh() {
        if (!loadingInProgress) {
            loadingInProgress = true
            listener?.onRefresh()
        }
    }

    fun setEndlessScrollListener(listener: EndlessScrollListener) {
        this.listener = listener
    }

    /**
     * Asks the listener to load on every resume, not just the first.
     */
    override fun onResume() {
        super.onResume()
        listener?.onResumeLoad()
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        this.adapter = adapter
        recyclerView?.adapter = adapter
        layoutManager = LinearLayoutManager(activity)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.setEmptyView(emptyView)
        setupScrollListener()
    }

    fun setupSwipeRefresh() {
        swipeRefreshLayout?.setOnRefreshListener { requestRefresh() }
    }

    fun setupScrollListener() {
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstVisibleItem = layoutManager?.findFirstVisibleItemPosition() ?: 0

                // Loads more only on a downward scroll of over 10 pixels that reaches the last
                // item. For example, first visible 40 plus 10 children gives 50, which is at least
                // 51 items minus 1, so a load starts. Nothing starts while
                // AlertDialogManager.isShowing() returns true.
                if (dy > 10 && hasMoreData && firstVisibleItem + (layoutManager?.childCount ?: 0) >= (layoutManager?.itemCount ?: 0) - 1) {
                    if (!AlertDialogManager.isShowing()) {
                        startLoadMore()
                    }
                }

                // The reference height is taken from the first scroll event that sees a positive
                // height.
                if (lastHeight <= 0) {

                    lastHeight = recyclerView.height
                }

                if (dy != 0 && lastHeight > 0) {
                    val heightDiff = recyclerView.height - lastHeight
                    // Scrolls that run against the change in height are not reported
                    if (heightDiff > 0 && dy < 0 || heightDiff < 0 && dy > 0) {

                    } else if (firstVisibleItem == 0) {
                        // At the top of the list, dy is reported as -1, an upward scroll, whatever
                        // the real delta.
                        listener?.onScrolled2(recyclerView, dx, -1)
                    } else {
                        listener?.onScrolled2(recyclerView, dx, dy)
                    }
                    // Updated only on events that actually moved, so the next comparison is
                    // against the last scroll.
                    lastHeight = recyclerView.height
                }
            }
        })
    }

}
