/*
 * Shows a splash layout and, 2000 ms after its view is created, calls onFinished on the Callback
 * passed to newInstance, on the main thread. onDestroyView removes the pending post, so leaving
 * before the delay means onFinished is never called.
 */
package app.pin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseFragment
import com.baiduri.tap2pay.R

class CustomSplashFragment : BaseFragment() {
    interface Callback {
        fun onFinished()
    }

    private var callback: Callback? = null
    private val delayMillis = 2000L
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each call queues another delayed call, and onCreateView calls it once per view creation.
     */
    fun scheduleCallback() {
        handler.postDelayed({
            callback?.onFinished()
        }, delayMillis)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_custom_splash, container, false)
        scheduleCallback()
        return view
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    companion object {
        fun newInstance(delegate: Callback) = CustomSplashFragment().apply {
            callback = delegate
        }
    }
}
