/*
 * A frameless, translucent dialog that cannot be cancelled by the user. It shows a title, an
 * animation and a confirm button whose clicks go to an InstructionListener. The title is passed
 * through newInstance and kept in a plain field, and retainInstance keeps that instance across
 * configuration changes. The caller must set the listener with setInstructionListener and decide
 * what confirming does, since the dialog never dismisses itself.
 */
package app.pelrefen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import com.baiduri.tap2pay.R.id as ViewIds
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import my.com.elnefen.SSMobileUIComponent.animation.SSLottieView

class InstructionDialogFragment : DialogFragment() {
    private var viewCache: MutableMap<Int, View?> = mutableMapOf()
    private var confirmButton: Button? = null
    private var listener: InstructionListener? = null
    private var animationView: SSLottieView? = null
    private var title:String? = null
    private var titleView: TextView? = null
    private var cardView: View? = null

    interface InstructionListener {
        fun onConfirm()
    }

    fun setInstructionListener(del: InstructionListener) {
        listener = del
    }


    companion object {
        /**
         * The title goes into a field, not the arguments Bundle, so it lives only as long as this
         * fragment instance.
         */
        fun newInstance(lblTitle: String): InstructionDialogFragment {
            val f = InstructionDialogFragment()
            f.title = lblTitle
            return f
        }
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.retainInstance = true
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar)
        // Back presses and touches outside the dialog do not dismiss it; only code can.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return createInstructionView(inflater, container)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set here because the dialog and its window exist by this point in the lifecycle.
        dialog?.window?.attributes?.windowAnimations = R.style.Animation_Fade_In

    }

    fun createInstructionView(inflater: LayoutInflater, container: ViewGroup?): View {

        val view = inflater.inflate(R.layout.view_popup_instruction, container, false )
        // A click only notifies the listener. With no listener set, the button does nothing.
        confirmButton = (view.findViewById<MaterialButton>(ViewIds.confirmButton))?.apply {
            setOnClickListener {
                listener?.onConfirm()

            }
        }
        titleView = (view.findViewById<TextView>(ViewIds.titleLabel))
        titleView?.text = title
        cardView = (view.findViewById<CardView>(ViewIds.cardView))

        animationView = view.findViewById<SSLottieView>(ViewIds.animationView)
        // The animation is loaded and started again each time the view is created.
        animationView?.loadAndPlay(
            "anim_tap_on_phone.json",
            true,
            true
        )

        return view
    }





}
