/*
 * Shows the notification list held in SessionState, grouped into date sections, inside a child
 * pull-to-refresh and endless-scroll fragment, or swaps in an empty-state child fragment when
 * there are no entries. fetchPage asks NotificationListManager for a page; FetchCallback stores
 * the reply back in the session, prepending earlier entries on load-more, and calls updateList.
 * updateList regroups the session list and posts it through the recycler view to the adapter. A
 * latest-notification time kept in UserSession flags newer entries as new and is advanced while
 * grouping. refreshIfNewer compares the current time with it to decide whether to refetch. The
 * host context must implement NotificationFragmentListener.
 */
package app.notification.ui

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.baiduri.tap2pay.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.auth2.NotificationListManager
import app.auth2.ServiceErrorHandler
import app.auth2.SessionState
import app.codec.LongStringUtil
import app.config2.UserSession
import app.pelrefen.PullEndlessRecyclerFragment
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import app.setup.AppInitializer
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import error.ErrorType
import error.ReaderException
import util.MainThreadRunner
import app.list.RowViewHolder
import app.list.RowAdapter
import app.base.BaseFragment
import ui.viewholder.DateHeaderHolder
import ui.viewholder.EmptyRowHolder
import ui.viewholder.NotificationRowHolder
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.ServiceType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.SSPullEndlessActionType
import my.com.elnefen.mpos.model.vo.NotificationListVO
import my.com.elnefen.mpos.model.vo.NotificationVO
import java.util.Collections
import java.util.Date

class NotificationFragment : BaseFragment() {

	/**
	 * Shown while there are entries and hidden in the empty state; emptyContainer below works the
	 * other way round.
	 */
	private var pullEndlessContainer: View? = null

	private var emptyContainer: View? = null

	private var adapter: RowAdapter<NotificationVO>? = null

	/**
	 * Set true only in onCreate and false in onPause, so onResume refetches only when it follows a
	 * pause, not on the first resume after creation.
	 */
	private var isActive: Boolean = false

	/**
	 * These three are copied from the session list by loadNotificationList; onLoadMore requests
	 * pagingNo + 1.
	 */
	private var itemsPerPage: Int = 0

	private var pagingNo: Int = 0

	private var loadMoreAvailable: Boolean = false

	private var pullEndlessFragment: PullEndlessRecyclerFragment? = null

	private var bottomNavigation: BottomNavigationView? = null
	private var mainFrame: FrameLayout? = null

	/**
	 * Passed to PullEndlessRecyclerFragment.newInstance; fetchPage asks the server for 20 items
	 * per page regardless.
	 */
	private val pageSize = 3

	/**
	 * Held only between onAttach and onDetach.
	 */
	private var listener: NotificationFragmentListener? = null

	interface NotificationFragmentListener {
	}

	private val viewCache: MutableMap<Int, View> = LinkedHashMap()

	override fun clearViews() {
		viewCache.clear()
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// Attaching to a host that does not implement the listener fails with a RuntimeException.
		if (context is NotificationFragmentListener) {
			listener = context
		} else {
			throw RuntimeException("$context must implement NotificationFragmentListener")
		}
	}

	/**
	 * The adapter is built before any fetch, so it starts with whatever list the session already
	 * holds.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		initAdapter()
		isActive = true

		// With a cached list, a fetch runs whenever the current time is past the stored latest
		// time, and the badge count is reset to zero.
		if (SessionState.getInstance().notificationList != null) {
			refreshIfNewer(System.currentTimeMillis())
			UserSession.instance.setBadgeCount(0)
		}

		// Shows the cached list or the empty state, then fetches again if the session has no
		// entries.
		checkAndRefresh(SessionState.getInstance().notificationList, SSPullEndlessActionType.OnPullRefresh)
	}

	/**
	 * Grouping also refreshes the paging fields and may store a newer latest time as a side
	 * effect.
	 */
	private fun initAdapter() {
		val notificationGroupSet: Map<String, List<NotificationVO>>? = groupNotificationsByDate()
		adapter = NotificationAdapter(notificationGroupSet)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		super.prepareView()
		val mView = inflater.inflate(R.layout.fragment_notification, container, false)

		bindViews(mView)


		// The child list fragment is created only when the layout contains notification_layout;
		// otherwise every later pullEndlessFragment?. call does nothing.
		if (mView.findViewById<RelativeLayout>(ViewIds.notification_layout) != null) {
			pullEndlessFragment = PullEndlessRecyclerFragment.newInstance(pageSize)
			pullEndlessFragment?.setEndlessScrollListener(object : PullEndlessRecyclerFragment.EndlessScrollListener {
				override fun onResumeLoad() {
					if (pullEndlessFragment != null) {
						// adapter is non-null here because onCreate ran initAdapter before the
						// view was created.
						pullEndlessFragment!!.setAdapter(adapter!!)
					}
				}

				override fun onRefresh() {
					// A pull always reloads page 1, which then replaces the session list.
					val pagingNo = 1
					fetchPage(pagingNo, SSPullEndlessActionType.OnPullRefresh, false)
				}

				override fun onLoadMore() {
					// Example: if the session holds page 2, this requests page 3, whose reply is
					// appended to the stored entries.
					fetchPage(pagingNo + 1, SSPullEndlessActionType.OnLoadMore, false)
				}

				override fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int) {}
			})

			val fragmentTransaction = childFragmentManager.beginTransaction()
			// commitAllowingStateLoss lets the add go through even after state has been saved.
			fragmentTransaction.add(R.id.ssPullEndless_fragment_container, pullEndlessFragment!!).commitAllowingStateLoss()
		}

		return mView
	}

	override fun onDestroyView() {
		super.onDestroyView()
		clearViews()
	}

	override fun onDetach() {
		super.onDetach()
		listener = null
	}

	override fun onPause() {
		super.onPause()
		isActive = false
	}

	override fun onResume() {
		super.onResume()
		// Stops any refresh spinner and reattaches the current adapter data before deciding
		// whether to refetch.
		resetList()
		if (!isActive) {
			val currentTime = System.currentTimeMillis()
			refreshIfNewer(currentTime)
		}
	}

	/**
	 * findViewById yields null for ids absent from this layout, which the nullable fields allow.
	 */
	private fun bindViews(view: View) {
		pullEndlessContainer = view.findViewById(R.id.ssPullEndless_fragment_container)
		emptyContainer = view.findViewById(R.id.notification_empty_fragment_container)
		mainFrame = view.findViewById(R.id.main_frame)
		bottomNavigation = view.findViewById(R.id.main_nav)
	}

	private fun checkAndRefresh(notificationListVO: NotificationListVO?, actionType: SSPullEndlessActionType) {
		updateList(notificationListVO, actionType)

		// Refetches only when the session holds no list, or an empty one.
		if (SessionState.getInstance().notificationList == null || SessionState.getInstance().notificationList?.notificationList == null
				|| SessionState.getInstance().notificationList?.notificationList?.isEmpty() == true) {
			refreshIfNewer(System.currentTimeMillis())
		}
	}

	/**
	 * Clears the adapter sections first, so the empty state never shows stale rows.
	 */
	private fun updateList(notificationListVO: NotificationListVO?, actionType: SSPullEndlessActionType) {
		adapter?.clearSections()
		if (notificationListVO?.notificationList.isNullOrEmpty()) {
			showEmptyState()
		} else {
			// Grouping reads SessionState, not the argument; FetchCallback stores the reply in the
			// session before calling here, so the two match.
			postNotifications(groupNotificationsByDate())
			if (pullEndlessFragment != null) {
				when (actionType) {
					// A refresh ends with the animated finish, a load-more with the plain one.
					SSPullEndlessActionType.OnPullRefresh -> pullEndlessFragment?.onLoadFinishedAnimated(false)
					SSPullEndlessActionType.OnLoadMore -> pullEndlessFragment?.onLoadFinished(false)
				}
			}
			emptyContainer?.visibility = View.GONE
			pullEndlessContainer?.visibility = View.VISIBLE
		}
	}

	/**
	 * Leaves the paging fields unchanged when the session has no list.
	 */
	private fun loadNotificationList(): List<NotificationVO>? {
		val notificationListVO = SessionState.getInstance().notificationList
		var notificationList: List<NotificationVO>? = null
		if (notificationListVO != null) {
			itemsPerPage = notificationListVO.itemsPerPage
			pagingNo = notificationListVO.pagingNo
			loadMoreAvailable = notificationListVO.isLoadMoreAvailable
			notificationList = notificationListVO.notificationList
		}
		return notificationList
	}

	/**
	 * Returns null when there is no session list. Sections are keyed by the formatted date, and
	 * mutableMapOf keeps insertion order, so sections follow the newest-first sort. Example: with
	 * a stored time of 1000 and entries at 1500 and 1200, both are marked new and 1500 is stored.
	 */
	private fun groupNotificationsByDate(): Map<String, List<NotificationVO>>? {

		val storageLatestTime = getStoredLatestTime()
		val notificationList: List<NotificationVO>? = loadNotificationList()

		if (notificationList != null) {
			val notificationGroupSet: MutableMap<String, MutableList<NotificationVO>> = mutableMapOf()
			// Sorts the session's own list in place, so later readers see it newest first.
			Collections.sort(notificationList) { lhs, rhs -> compareByDateDesc(lhs, rhs) }

			var latestUpdatedTime: Long = 0
			var newNotificationReceived = false
			for (notificationVO in notificationList) {
				try {
					// Entries whose dates format to the same string share one section.
					val sectionName = LongStringUtil.formatDate(notificationVO.notificationDateTime!!.toLong(), AppInitializer.configuration2.dateFormat)
					var notifications = notificationGroupSet[sectionName]
					if (notifications == null) {
						notifications = ArrayList()
					}
					// The copy carries only the time-formatted string in its date-time slot, and
					// its isNew flag is set just below.
					val notification = NotificationVO(
							notificationVO.notificationType!!.id, LongStringUtil.formatDate(notificationVO.notificationDateTime!!.toLong(), AppInitializer.configuration2.timeFormat),
							notificationVO.notificationTitle!!, notificationVO.notificationMessage!!, notificationVO.data!!)
					AppInitializer.logger2.info("XXXX - storageLatestTime - $storageLatestTime")
					if (notificationVO.notificationDateTime!!.toLong() > storageLatestTime) {
						newNotificationReceived = true
						if (notificationVO.notificationDateTime!!.toLong() > latestUpdatedTime) {
							latestUpdatedTime = notificationVO.notificationDateTime!!.toLong()
						}
						notification.isNew = true
						AppInitializer.logger2.info("XXXX - notificationVO.setNew(true);")
					}

					// Never null here, since a new list is created above when the section is
					// absent.
					notifications!!.add(notification)
					notificationGroupSet[sectionName] = notifications
				} catch (e: Exception) {
					AppInitializer.logger2.info("notification sorting exception - " + e.message)
				}

			}

			// latestUpdatedTime is the largest time above the stored one, so the stored value only
			// ever moves forward.
			if (newNotificationReceived) {
				storeLatestTime(latestUpdatedTime.toString())
			}

			return notificationGroupSet
		} else {
			return null
		}
	}

	/**
	 * replace rather than add, so repeated calls keep a single empty fragment.
	 */
	private fun showEmptyState() {
		// If the list is empty, show the empty state and hide pull-to-refresh
		childFragmentManager.beginTransaction().replace(R.id.notification_empty_fragment_container, NotificationEmptyFragment.create()).commitAllowingStateLoss()
		emptyContainer?.visibility = View.VISIBLE
		pullEndlessContainer?.visibility = View.GONE
	}

	/**
	 * A loading dialog shown here is dismissed by FetchCallback on both success and error.
	 */
	private fun fetchPage(pagingNo: Int, actionType: SSPullEndlessActionType, isShowLoading: Boolean) {
		val parameter = NotificationListVO()
		parameter.itemsPerPage = 20
		parameter.pagingNo = pagingNo

		if (isShowLoading) {
			LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
		}

		MainThreadRunner.runOnMainThread(Runnable { NotificationListManager.instance.fetchNotifications(SSMPOSApp.getActiveContext(), parameter, FetchCallback(actionType, isShowLoading)) })
	}

	private fun compareByDateDesc(lhs: NotificationVO, rhs: NotificationVO): Int {
		try {
			// A missing or non-numeric time counts as 0 (the epoch), so such entries sort last.
			val lhsDate = Date(lhs.notificationDateTime?.toLongOrNull() ?: 0L)
			val rhsDate = Date(rhs.notificationDateTime?.toLongOrNull() ?: 0L)
			// Negated for descending order.
			return lhsDate.compareTo(rhsDate) * -1
		} catch (e: NumberFormatException) {
			return 0
		}

	}

	/**
	 * Does nothing when the child fragment or its recycler view is missing; otherwise it defers
	 * applying until the view's message queue runs the runnable.
	 */
	private fun postNotifications(notificationGroupSet: Map<String, List<NotificationVO>>?) {
		val view = pullEndlessFragment?.getRecyclerView()
		view?.post(Runnable { applyNotifications(notificationGroupSet) })
	}

	/**
	 * With null, the current data is kept but still redrawn and the adapter reattached; each call
	 * also clears all of this app's status-bar notifications.
	 */
	private fun applyNotifications(notificationGroupSet: Map<String, List<NotificationVO>>?) {
		if (notificationGroupSet != null) {
			adapter?.setData(notificationGroupSet)
		}
		adapter?.notifyDataSetChanged()

		pullEndlessFragment?.getRecyclerView()?.adapter = adapter

		(context?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
	}

	/**
	 * Example: with nothing stored the stored time reads as 0, so any current time triggers a
	 * fetch; it is skipped only when the stored time is not earlier than now.
	 */
	private fun refreshIfNewer(currentTime: Long) {
		if (currentTime > getStoredLatestTime()) {
			fetchPage(1, SSPullEndlessActionType.OnPullRefresh, true)
		}
	}

	private fun getStoredLatestTime(): Long {
		return try {
			// A missing value counts as 0, and a ReaderException also yields 0.
			val storedLatestTime = UserSession.instance.latestNotificationTime
			storedLatestTime?.toLong() ?: 0
		} catch (e: ReaderException) {
			0
		}

	}

	private fun storeLatestTime(latestUpdatedTime: String) {
		// A failure to store the time is ignored
		try {
			UserSession.instance.latestNotificationTime = latestUpdatedTime
		} catch (e: ReaderException) {
		}
	}

	/**
	 * Stopping refresh first keeps the spinner from running after the data is redrawn.
	 */
	private fun resetList() {
		pullEndlessFragment?.stopRefreshing()
		postNotifications(null)
	}

	/**
	 * Remembers which action started the fetch and whether a loading dialog is open and must be
	 * dismissed.
	 */
	private inner class FetchCallback(private val actionType: SSPullEndlessActionType, private val isShowLoading: Boolean) : ServiceErrorHandler.ServiceListener {

		override fun onServiceError(serviceType: ServiceType, error: ReaderException) {

			// Only business errors are shown to the user; every error resets the list.
			if (error.errorType == ErrorType.SSErrorTypeBusiness) {
				AlertDialogManager.show3(SSMPOSApp.getActiveContext(), null, AlertDialogType.AlertDialogTypeNoAction, 0, resources.getString(R.string.app_name), error.message, resources.getString(R.string.ALERT_BTN_OK), null)
			}

			resetList()

			if (isShowLoading) {
				LoadingViewDialog.dismiss()
			}
		}

		override fun onServiceResult(serviceType: ServiceType, responseObject: Any) {
			val notificationListVO = responseObject as NotificationListVO

			// A further page adds to the ones already listed.
			if (actionType == SSPullEndlessActionType.OnLoadMore) {
				// Earlier entries go in front of the new page; if the reply has no list, they are
				// not carried over.
				SessionState.getInstance().notificationList?.notificationList?.let { notificationListVO.notificationList?.addAll(0, it) }
			}
			SessionState.getInstance().notificationList = notificationListVO

			updateList(notificationListVO, actionType)

			if (isShowLoading) {
				LoadingViewDialog.dismiss()
			}
		}
	}

	/**
	 * Maps view type 0 to a notification row, 1 to a date header and 2 to an empty row; any other
	 * type gets no holder. Clicks, long clicks and selection changes are ignored.
	 */
	class NotificationAdapter(notifications: Map<String, List<NotificationVO>>?) : RowAdapter<NotificationVO>(notifications, false) {

		override fun createRowViewHolder(parentView: ViewGroup, type: Int): RowViewHolder<*>? {
			when (type) {
				0 -> return NotificationRowHolder(this, parentView, true)
				1 -> return DateHeaderHolder(this, parentView, false)
				2 -> return EmptyRowHolder(this, parentView, false)
			}
			return null
		}

		override fun onRowClicked(item: NotificationVO) {

		}

		override fun onRowSelectionChanged(item: NotificationVO, isSelected: Boolean) {

		}

		override fun onRowLongClicked(item: NotificationVO) {

		}

	}
}
