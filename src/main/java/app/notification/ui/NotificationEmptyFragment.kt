/*
 * Shows a fixed empty-notifications layout with no logic of its own; its view cache is cleared
 * when the view is destroyed, and instances come from the companion factory.
 */
package app.notification.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.baiduri.tap2pay.R
import app.base.BaseFragment

class NotificationEmptyFragment : BaseFragment() {
	private val viewCache: MutableMap<Int, View> = LinkedHashMap()

	override fun clearViews() {
		viewCache.clear()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_notification_empty, container, false)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		clearViews()
	}

	companion object Factory {
		fun create() : NotificationEmptyFragment {
			return NotificationEmptyFragment()
		}
	}
}
