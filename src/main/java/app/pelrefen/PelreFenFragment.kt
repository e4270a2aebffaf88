/*
 * Shows a payment instruction screen. It inflates one of two layouts, binds one of two view-id
 * sets chosen by feature flags, then picks a title, optional subtitle, animation, amount text and
 * visible panels from the fragment type and the payment session in SessionState. Card scheme logos
 * become rows of ImageViews, built from a '|'-separated scheme list in the login info, or from the
 * SDK's schemes when that list is empty; cash-out sessions keep only the Mccs scheme. The type,
 * message and reTap flag must be set through a factory or configure before onCreateView, which
 * binds views, renders and then wires the buttons, in that order; onHiddenChanged renders again
 * each time the fragment is shown. The retry and primary buttons may disconnect a paused reader,
 * then after a delay either request the camera permission or open the reader connection activity,
 * whose result is passed on to the host activity.
 */
package app.pelrefen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import util.DisplayUtils
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import util.ConnectivityChecker
import app.device.PermissionUtil
import app.base.BaseFragment
import cardreader.BaseDeviceManager
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import app.setup.AppInitializer
import app.auth2.SessionState
import app.config2.UserSession
import app.attestation.CoreUtil
import payment.CardType
import payment.ReaderHandlerType
import valbeno.wrapper.SdkManager
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum.NFCType
import my.com.elnefen.SSMobileUIComponent.animation.SSLottieView
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import my.com.elnefen.mpos.ui.settings.SettingsMenuActivity

/**
 * This fragment shows card, reader and PIN instructions for the current payment session. The host
 * must implement PelreFenFragmentListener, and a type must be set before the view is
 * created.
 */
class PelreFenFragment : BaseFragment() {
    /**
     * Chooses the branch in showInstructionForType and, separately, the panel setup at the end of
     * showInstruction. onCreateView dereferences it with !!, so it must be non-null by then.
     */
    private var fragmentType: PelreFenFragmentType? = null
    /**
     * Passed to showInstruction as its amount argument by every type except cash-out Valbeno. In
     * the fallback branch there, a non-null value is what turns on the amount and passcode panels.
     */
    private var extraMessage: String? = null
    /**
     * Set in onAttach from the host context. It receives onReaderReset when a retry disconnects a
     * paused reader, and onHelpRequested from the help button.
     */
    private var listener: PelreFenFragmentListener? = null
    /**
     * Read only by updateTapInstructionTitle and the Valbeno title chain, where true outranks
     * every other title choice.
     */
    private var reTap = false
    /**
     * Fixed once by the init block below. When true, both scheme sources are filtered down to the
     * Mccs scheme alone.
     */
    private var isCashOut: Boolean = false

    /**
     * View references filled by bindViews from either the revamp or the plain id set. All are
     * nullable and every use goes through ?., so a view absent from the inflated layout is simply
     * skipped.
     */
    private var headerLayout: ConstraintLayout? = null
    private var statusBarView: TextView? = null
    private var logoLayout: ConstraintLayout? = null
    private var contentLayout: ConstraintLayout? = null
    private var titleText: TextView? = null
    private var subtitleText: TextView? = null
    private var mainContentLayout: ConstraintLayout? = null
    private var firstLabel: TextView? = null
    private var merchantText: TextView? = null
    private var secondaryAmountText: TextView? = null
    private var amountText: TextView? = null
    private var pinLayout: ConstraintLayout? = null
    private var thirdLabel: TextView? = null
    private var detailOneText: TextView? = null
    private var pinDotsLayout: ConstraintLayout? = null
    private var fourthLabel: TextView? = null
    private var detailTwoText: TextView? = null
    private var pinInfoLayout: ConstraintLayout? = null
    private var fifthLabel: TextView? = null
    private var detailThreeText: TextView? = null
    private var passcodeLayout: ConstraintLayout? = null
    private var sixthLabel: TextView? = null
    private var cardRowsLayout: LinearLayout? = null
    private var lottieView: SSLottieView? = null
    private var retryButton: Button? = null
    private var primaryButton: Button? = null
    private var secondaryButton: MaterialButton? = null
    private var cardLogoLayout: LinearLayout? = null
    private var copyrightImage: ImageView? = null
    /**
     * Copied into detailOneText, detailTwoText and detailThreeText by the amount step at the end
     * of showInstruction.
     */
    private var firstDetail: String? = null
    private var secondDetail: String? = null
    private var thirdDetail: String? = null


    /**
     * Runs when the object is constructed, before onAttach. The session's payment mode at that
     * moment therefore decides isCashOut for the life of this instance, and a later mode change is
     * not seen.
     */
    init {
        isCashOut = SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardCashOut
    }

    /**
     * helpButton and popupLayout are bound only in the non-revamp branch of bindViews. With the
     * revamp id set they stay null, so the visibility changes and click wiring on them are
     * skipped. helpButton is found in the host activity's view tree, not in this fragment's view.
     */
    private var helpButton: Button? = null
    private var hostActivity: PaymentMainActivity? = null
    private var popupLayout: RelativeLayout? = null
    /**
     * Receives the device manager's systemVersion when the fallback branch of showInstruction
     * shows the passcode panel.
     */
    private var statusText: TextView? = null

    /**
     * Each value selects one branch of showInstructionForType, which supplies a title, an optional
     * subtitle and an animation name. In showInstruction only InsertReader, EnterPIN and Valbeno
     * have their own panel setup; every other value shares the branch that depends on whether an
     * amount was given.
     */
    enum class PelreFenFragmentType {
        PelreFenFragmentTypeInsertReader,
        PelreFenFragmentTypeInsertCard,
        PelreFenFragmentTypeSwipeCard,
        PelreFenFragmentTypeInsertOrSwipeCard,
        PelreFenFragmentTypeInsertSwipeOrTapCard,
        PelreFenFragmentTypeInsertOrTapCard,
        PelreFenFragmentTypeTapCard,
        PelreFenFragmentTypeReTapCard,
        PelreFenFragmentTypeValbeno,
        PelreFenFragmentTypeEnterPIN
    }

    /**
     * Both factories set the fields directly on a new instance. newInstanceWithReTap differs only
     * in also setting reTap, which otherwise starts false.
     */
    companion object {
        fun newInstance(type: PelreFenFragmentType?, extraMessage: String?): PelreFenFragment {
            val fragment = PelreFenFragment()
            fragment.fragmentType = type
            fragment.extraMessage = extraMessage
            return fragment
        }

        fun newInstanceWithReTap(type: PelreFenFragmentType?, extraMessage: String?, reTap: Boolean): PelreFenFragment {
            val fragment = PelreFenFragment()
            fragment.fragmentType = type
            fragment.extraMessage = extraMessage
            fragment.reTap = reTap
            return fragment
        }
    }

    /**
     * The host context must implement this, or onAttach throws. onReaderReset follows the
     * disconnect of a paused reader during a retry, and onHelpRequested follows a help button
     * click.
     */
    interface PelreFenFragmentListener {
        fun onReaderReset()
        fun onHelpRequested()
    }

    /**
     * Rebuilds the card logo rows inside cardLogoLayout; it is called for InsertOrTapCard when the
     * card-logo feature is on. Scheme codes come from the login info or getDefaultCardSchemes.
     * Each known code adds one drawable to one of two lists. The lists then become horizontal rows
     * of at most maxItemsPerRow images: rows from the separate list first, then rows of scaled
     * bitmaps from the main list.
     */
    private fun buildCardSchemeIcons() {
        // Clearing first means a second call, for example after onHiddenChanged, replaces the rows
        // instead of stacking another set.
        cardLogoLayout?.removeAllViews()
        val drawableList = ArrayList<Drawable>()
        val drawableListAmex = ArrayList<Drawable>()
        val cardSchemeList = ArrayList<Int>()

        // isNullOrEmpty treats a missing loginInfo, a missing field and an empty string alike; all
        // three fall through to the SDK's scheme list.
        if (!SessionState.getInstance().loginInfo?.supportedCardSchemes.isNullOrEmpty()) {
            // Each piece is later parsed with toInt, which throws NumberFormatException for any
            // piece that is not a plain integer. That includes the empty piece produced by a
            // doubled or trailing '|'.
            var supportedTypes = SessionState.getInstance().loginInfo?.supportedCardSchemes?.split("|")
            if (isCashOut) {
                // Compares against the decimal string of the Mccs code. With cash-out, a login
                // list that lacks that code yields no logos at all, rather than falling back to
                // the defaults.
                supportedTypes = supportedTypes?.filter { it == CardType.CardTypeMccs.code.toString() }
            }

            supportedTypes?.forEach { cardSchemeList.add(it.toInt()) }

            // When DISCOVER comes before DINERS, move both to the end with DINERS first
            val indexDiscover = cardSchemeList.indexOf(CardType.CardTypeDiscover.code)
            // Example: [Visa, Discover, Master, Diners] has Discover at 1 and Diners at 3, so the
            // block gives [Visa, Master, Diners, Discover]. indexOf finds only the first
            // occurrence of each code, and nothing changes when Diners already comes first.
            val indexDinners = cardSchemeList.indexOf(CardType.CardTypeDiners.code)
            if (indexDiscover != -1 && indexDinners != -1 && indexDiscover < indexDinners) {
                // Diners is removed first because it sits at the higher index. Removing Discover
                // first would shift Diners down one place, and indexDinners would then point at
                // the wrong entry.
                val dinersCode = cardSchemeList.removeAt(indexDinners)
                val discoverCode = cardSchemeList.removeAt(indexDiscover)
                cardSchemeList.add(dinersCode)
                cardSchemeList.add(discoverCode)
            }
        } else {
            // The default list keeps the SDK's order and is not reordered.
            cardSchemeList.addAll(getDefaultCardSchemes())
        }

        // Codes with no branch are ignored, and a code listed twice adds its drawable twice. Every
        // branch appends to drawableList except the Mada branch, which appends to
        // drawableListAmex, so that scheme is laid out in its own rows above the rest. A null
        // drawable adds nothing.
        cardSchemeList.forEach { code ->
            when (code) {
                CardType.CardTypeVisa.code -> {
                    if (ContextCompat.getDrawable(requireContext(), 2131230945) != null) {
                        ContextCompat.getDrawable(requireContext(), 2131230945)!!.let {
                            drawableList.add(it)
                        }
                    }
                }

                CardType.CardTypeMaster.code -> {
                    if (ContextCompat.getDrawable(requireContext(), 2131230941) != null) {
                        ContextCompat.getDrawable(requireContext(), 2131230941)!!.let {
                            drawableList.add(it)
                        }
                    }
                }

                CardType.CardTypeAmex.code -> {
                    if (ContextCompat.getDrawable(requireContext(), 2131230935) != null) {
                        ContextCompat.getDrawable(requireContext(), 2131230935)!!.let {
                            drawableList.add(it)
                        }
                    }
                }

                CardType.CardTypeJcb.code -> {
                    if (ContextCompat.getDrawable(requireContext(), 2131230939) != null) {
                        ContextCompat.getDrawable(requireContext(), 2131230939)!!.let {
                            drawableList.add(it)
                        }
                    }
                }

                CardType.CardTypeUnionPay.code -> {
                    if (ContextCompat.getDrawable(requireContext(), 2131230944) != null) {
                        ContextCompat.getDrawable(requireContext(), 2131230944)!!.let {
                            drawableList.add(it)
                        }
                    }
                }

                CardType.CardTypeMccs.code -> {
                    if (ContextCompat.getDrawable(requireContext(), 2131230942) != null) {
                        ContextCompat.getDrawable(requireContext(), 2131230942)!!.let {
                            drawableList.add(it)
                        }
                    }
                }

                CardType.CardTypeVccs.code -> {
                    if (ContextCompat.getDrawable(requireContext(), 2131230943) != null) {
                        ContextCompat.getDrawable(requireContext(), 2131230943)!!.let {
                            drawableList.add(it)
                        }
                    }
                }

                CardType.CardTypeDiners.code -> {
                    if (ContextCompat.getDrawable(requireContext(), 2131230936) != null) {
                        ContextCompat.getDrawable(requireContext(), 2131230936)!!.let {
                            drawableList.add(it)
                        }
                    }
                }

                CardType.CardTypeDiscover.code -> {
                    if (ContextCompat.getDrawable(requireContext(), 2131230937) != null) {
                        ContextCompat.getDrawable(requireContext(), 2131230937)!!.let {
                            drawableList.add(it)
                        }
                    }

                }

                CardType.CardTypeMada.code -> {
                    if (ContextCompat.getDrawable(requireContext(), 2131230940) != null) {
                        ContextCompat.getDrawable(requireContext(), 2131230940)!!.let {
                            drawableListAmex.add(it)
                        }
                    }
                }

                CardType.CardTypeMeldedex.code -> {
                    if (ContextCompat.getDrawable(requireContext(), 2131230938) != null) {
                        ContextCompat.getDrawable(requireContext(), 2131230938)!!.let {
                            drawableList.add(it)
                        }
                    }
                }
            }
        }

        // With the card-logo feature on, the main list is cut to its first 8 drawables, and the
        // row size depends on the count. 5 or 6 logos go 3 per row (3 + 2 or 3 + 3); any other
        // count goes 4 per row (7 gives 4 + 3, 8 gives 4 + 4). The separate list is not capped.
        val supportsCardLogo = Enums.LayoutFeature.PelreFenCardLogo.isSupported()
        val maxItemsPerRow = if (supportsCardLogo) {
            val updatedDrawableList = drawableList.take(8).toMutableList()
            drawableList.clear()
            drawableList.addAll(updatedDrawableList)

            if (drawableList.size in 5..6) 3 else 4
        } else {
            4
        }
        val rowLayoutParams: LinearLayout.LayoutParams
        val bottomMargin: Int

        // With the feature on, each image wraps its width, takes the pixel height of 32 dp, and
        // rows get a 16 dp bottom margin. With it off, images share the row width equally through
        // zero width and weight 1, and rows get a fixed 45-pixel margin.
        if (supportsCardLogo) {
            val widthDp = 32f
            val widthPx = DisplayUtils.dpToPx(activity, widthDp).toInt()
            val paddingPx = DisplayUtils.dpToPx(activity, 16f).toInt()
            rowLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, widthPx)
            bottomMargin = paddingPx
        } else {
            rowLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
            rowLayoutParams.weight = 1f
            bottomMargin = 45
        }

        // Rows from the separate list are added first so they sit above the main rows. Each of
        // them always gets the bottom margin and start gravity.
        val rows = drawableListAmex.chunked(maxItemsPerRow)
        rows.forEach { rowItems ->
            val rowLayout = LinearLayout(requireActivity())
            // The row wraps its width when any separate-list drawable exists and otherwise fills
            // its parent. The main rows below use the same test.
            val linearParams = LinearLayout.LayoutParams(
                if (drawableListAmex.size > 0) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            linearParams.bottomMargin = bottomMargin
            rowLayout.layoutParams = linearParams
            rowLayout.orientation = LinearLayout.HORIZONTAL
            rowLayout.gravity = Gravity.START

            rowItems.forEach { drawable ->
                val imageView = ImageView(requireActivity())
                // The one rowLayoutParams instance is assigned to every ImageView in every row, so
                // all images share a single params object.
                val layoutParams = rowLayoutParams
                imageView.layoutParams = layoutParams
                imageView.setImageDrawable(drawable)
                rowLayout.addView(imageView)
            }
            cardLogoLayout?.addView(rowLayout)
        }

        val finalRows = drawableList.chunked(maxItemsPerRow)
        finalRows.forEach { rowItems ->
            val rowLayout = LinearLayout(requireActivity())
            val linearParams = LinearLayout.LayoutParams(
                if (drawableListAmex.size > 0) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // A single main row gets no bottom margin. With two or more rows, every row, the last
            // one included, gets the margin chosen above.
            linearParams.bottomMargin = if (finalRows.size > 1) bottomMargin else 0
            rowLayout.layoutParams = linearParams
            rowLayout.orientation = LinearLayout.HORIZONTAL
            // Main rows are centred only when there is no separate-list row to align with;
            // otherwise they start-align like it.
            rowLayout.gravity = if (drawableListAmex.size > 0) Gravity.START else Gravity.CENTER

            rowItems.forEachIndexed { index, drawable ->
                val imageView = ImageView(requireActivity())
                val imageResource = DisplayUtils.drawableToBitmap(drawable)
                val imageHeightDp = 32f
                val imageHeightPx = DisplayUtils.dpToPx(activity, imageHeightDp).toInt()
                // Keeps the bitmap's aspect ratio at the fixed height. Example: if 32 dp comes to
                // 96 pixels and the bitmap is 200 by 100, the width is 96 * 2.0 = 192.
                val imageWidthPx = (imageHeightPx * (imageResource.width.toFloat() / imageResource.height)).toInt()
                // The final true asks for filtered scaling, which smooths the downscaled logo.
                val scaledBitmap = Bitmap.createScaledBitmap(imageResource, imageWidthPx, imageHeightPx, true)
                val layoutParams = rowLayoutParams
                imageView.layoutParams = layoutParams
                imageView.setImageBitmap(scaledBitmap)

                if (supportsCardLogo) {
                    // Gaps are added only with the card-logo feature. A row of fewer than 4 items
                    // gets 28 dp of end padding per image, otherwise 18 dp. The last image in the
                    // row gets none, so the padding only separates neighbours.
                    val paddingEndInPixels = if (rowItems.size < 4) {
                        DisplayUtils.dpToPx(activity, 28f).toInt()
                    } else {
                        DisplayUtils.dpToPx(activity, 18f).toInt()
                    }
                    if (index < rowItems.size - 1) {
                        imageView.setPadding(0, 0, paddingEndInPixels, 0)
                    }
                }
                rowLayout.addView(imageView)
            }
            cardLogoLayout?.addView(rowLayout)
        }
    }

    /**
     * Acts only when the context is a PaymentMainActivity; with any other host the secondary
     * button click does nothing.
     */
    private fun goBackToPaymentMain() {
        (context as? PaymentMainActivity)?.let {
            val hostActivity = it
            hostActivity.handleBackNavigation()
        }
    }

    /**
     * Shared by the retry and primary buttons. It shows a loading dialog, resets a paused reader,
     * and after 500 ms hands over to requestCameraAndOpenReader, which dismisses that dialog.
     */
    private fun onRetryClicked(v: View) {
        LoadingViewDialog.show(SSMPOSApp.getActiveContext(), R.style.Animation_Fade_In)
        // For a paused reader the order is: disconnect, notify the listener, then, when
        // printerInfo equals the NFC reader handler type, ask the device manager to check
        // permissions with the active context.
        if (BaseDeviceManager.getInstance().isPaused) {
            BaseDeviceManager.getInstance().disconnect()
            listener?.onReaderReset()
            if (BaseDeviceManager.getInstance().printerInfo == ReaderHandlerType.ReaderHandlerTypeNFCReader) {
                BaseDeviceManager.getInstance().checkPermission(SSMPOSApp.getActiveContext())
            }
        }
        // Delay navigation for half a second
        v.postDelayed({
            // isPaused is read again inside this call after the delay, so the state left by the
            // disconnect above decides whether the retry button goes on.
            requestCameraAndOpenReader(v)

        }, 500) // 500 milliseconds = 0.5 seconds
    }

    /**
     * Goes on only for the primary button, or for any button once the reader is not paused.
     * Without camera permission it sets the host's routeBackPrompted and requests CAMERA with
     * request code 10005. With the permission it opens ConnectBluetoothActivity with the
     * SettingsMenuReader state as an extra and request code 5036.
     */
    private fun requestCameraAndOpenReader(v: View) {
        LoadingViewDialog.dismiss()
        if (v == primaryButton || !BaseDeviceManager.getInstance().isPaused) {
            // Check if the camera permission is already available.
            if (!PermissionUtil.hasPermission(SSMPOSApp.getActiveContext(), Manifest.permission.CAMERA)) {
                (activity as? PaymentMainActivity)?.routeBackPrompted = true
                // This is the fragment's own requestPermissions, so the answer is delivered to the
                // fragment rather than straight to the activity.
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 10005)
            } else {
                // Open a new activity
                val openMobileDevice = Intent(SSMPOSApp.getActiveContext(), ConnectBluetoothActivity::class.java)
                openMobileDevice.putExtra("Settings_Menu_Activity_State", SettingsMenuActivity.SettingsMenuState.SettingsMenuReader)
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult below.
                startActivityForResult(openMobileDevice, 5036)
            }
        }
    }

    /**
     * Two id sets exist. The revamp set is used only when RevampPaymentTab is on and
     * PelreFenWithMainLogo is off. This is the same condition showInstruction uses to
     * pick the content layout, so the two must stay in step.
     */
    private fun bindViews(view: View) {
        // These four views are found by the same ids whichever set is chosen below.
        headerLayout = view.findViewById<ConstraintLayout>(ViewIds.headerLayout)
        statusBarView = view.findViewById<TextView>(ViewIds.statusBarView)
        logoLayout = view.findViewById<ConstraintLayout>(ViewIds.logoLayout)
        contentLayout = view.findViewById<ConstraintLayout>(ViewIds.contentLayout)

        val isRevampPaymentTabEnabled = Enums.AppFeature.RevampPaymentTab.isSupported()
        val shouldUseMinimalAnimation = !Enums.LayoutFeature.PelreFenWithMainLogo.isSupported()

        if (isRevampPaymentTabEnabled && shouldUseMinimalAnimation) {
            mainContentLayout = view.findViewById<ConstraintLayout>(ViewIds.revampMainContentLayout)
            firstLabel = view.findViewById<TextView>(ViewIds.revampFirstLabel)
            merchantText = view.findViewById<TextView>(ViewIds.revampMerchantText)
            secondaryAmountText = view.findViewById<TextView>(ViewIds.revampSecondaryAmountText)
            amountText = view.findViewById<TextView>(ViewIds.revampAmountText)
            pinLayout = view.findViewById<ConstraintLayout>(ViewIds.revampPinLayout)
            thirdLabel = view.findViewById<TextView>(ViewIds.revampThirdLabel)
            detailOneText = view.findViewById<TextView>(ViewIds.revampDetailOneText)
            pinDotsLayout = view.findViewById<ConstraintLayout>(ViewIds.revampPinDotsLayout)
            fourthLabel = view.findViewById<TextView>(ViewIds.revampFourthLabel)
            detailTwoText = view.findViewById<TextView>(ViewIds.revampDetailTwoText)
            pinInfoLayout = view.findViewById<ConstraintLayout>(ViewIds.revampPinInfoLayout)
            fifthLabel = view.findViewById<TextView>(ViewIds.revampFifthLabel)
            detailThreeText = view.findViewById<TextView>(ViewIds.revampDetailThreeText)
            passcodeLayout = view.findViewById<ConstraintLayout>(ViewIds.revampPasscodeLayout)
            sixthLabel = view.findViewById<TextView>(ViewIds.revampSixthLabel)
            statusText = view.findViewById<TextView>(ViewIds.revampStatusText)
            lottieView = view.findViewById<SSLottieView>(ViewIds.revampLottieView)
            // Only the revamp animation view is given a hardware layer.
            lottieView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            titleText = view.findViewById<TextView>(ViewIds.revampTitleText)
            subtitleText = view.findViewById<TextView>(ViewIds.revampSubtitleText)
            cardRowsLayout = view.findViewById<LinearLayout>(ViewIds.revampCardRowsLayout)
            retryButton = view.findViewById<Button>(ViewIds.revampRetryButton)
            primaryButton = view.findViewById<MaterialButton>(ViewIds.revampPrimaryButton)
            // secondaryButton uses the same id in both sets.
            secondaryButton = view.findViewById<MaterialButton>(ViewIds.secondaryButton)
            cardLogoLayout = view.findViewById<LinearLayout>(ViewIds.revampCardLogoLayout)
            copyrightImage = view.findViewById<ImageView>(ViewIds.revampCopyrightImage)
        } else {
            mainContentLayout = view.findViewById<ConstraintLayout>(ViewIds.mainContentLayout)
            firstLabel = view.findViewById<TextView>(ViewIds.firstLabel)
            merchantText = view.findViewById<TextView>(ViewIds.merchantText)
            secondaryAmountText = view.findViewById<TextView>(ViewIds.secondaryAmountText)
            amountText = view.findViewById<TextView>(ViewIds.amountText)
            pinLayout = view.findViewById<ConstraintLayout>(ViewIds.pinLayout)
            thirdLabel = view.findViewById<TextView>(ViewIds.thirdLabel)
            detailOneText = view.findViewById<TextView>(ViewIds.detailOneText)
            pinDotsLayout = view.findViewById<ConstraintLayout>(ViewIds.pinDotsLayout)
            fourthLabel = view.findViewById<TextView>(ViewIds.fourthLabel)
            detailTwoText = view.findViewById<TextView>(ViewIds.detailTwoText)
            pinInfoLayout = view.findViewById<ConstraintLayout>(ViewIds.pinInfoLayout)
            fifthLabel = view.findViewById<TextView>(ViewIds.fifthLabel)
            detailThreeText = view.findViewById<TextView>(ViewIds.detailThreeText)
            passcodeLayout = view.findViewById<ConstraintLayout>(ViewIds.passcodeLayout)
            sixthLabel = view.findViewById<TextView>(ViewIds.sixthLabel)
            statusText = view.findViewById<TextView>(ViewIds.statusText)
            lottieView = view.findViewById<SSLottieView>(ViewIds.lottieView)
            titleText = view.findViewById<TextView>(ViewIds.titleText)
            subtitleText = view.findViewById<TextView>(ViewIds.subtitleText)
            cardRowsLayout = view.findViewById<LinearLayout>(ViewIds.cardRowsLayout)
            retryButton = view.findViewById<Button>(ViewIds.retryButton)
            primaryButton = view.findViewById<MaterialButton>(ViewIds.primaryButton)
            secondaryButton = view.findViewById<MaterialButton>(ViewIds.secondaryButton)
            cardLogoLayout = view.findViewById<LinearLayout>(ViewIds.cardLogoLayout)
            copyrightImage = view.findViewById<ImageView>(ViewIds.copyrightImage)
            // The nullable cast yields null when no activity is attached, but throws
            // ClassCastException when the host is some other activity type.
            hostActivity = activity as PaymentMainActivity?
            helpButton = hostActivity?.findViewById<Button>(R.id.toolbar_btn_help)
            popupLayout = view.findViewById<RelativeLayout>(ViewIds.popupLayout)
        }
    }

    /**
     * Changes the type, message and optionally reTap on an existing instance and returns it for
     * chaining; a null reTap keeps the current value. Nothing is redrawn here. The new values take
     * effect at the next showInstructionForType, from onCreateView or when the fragment is shown
     * again.
     */
    fun configure(fragmentType: PelreFenFragmentType, extraMessage: String?, reTap: Boolean? = null): PelreFenFragment {
        this.fragmentType = fragmentType
        this.extraMessage = extraMessage
        reTap?.let { this.reTap = it }
        return this
    }

    /**
     * Title precedence is reTap, then FrontNFC, then the third-party nfcType, then tablet, then
     * refund, then void, then the default. The same chain is repeated in the
     * PelreFenFragmentTypeValbeno branch of showInstructionForType, so changes belong in
     * both places.
     */
    fun updateTapInstructionTitle() {
        // Example: with reTap false, FrontNFC off, a third-party nfcType of PhoneBack and a void
        // session, the result is the tap-to-void text. A void session with no third-party request
        // on a phone also reaches that text, but only after the tablet and refund checks fail.
        val strTitle: String = if (reTap) {
            resources.getString(R.string.DEVICE_INSTRUCTION_RE_TAP_CARD_CHARGE)
        } else if (Enums.AppFeature.FrontNFC.isSupported()) {
            resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE_FRONT)
        } else if (SessionState.getInstance().thirdPartyRequest?.nfcType != null) {
            when (SessionState.getInstance().thirdPartyRequest?.nfcType) {
                NFCType.NFCTypePhoneBack ->
                    if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardVoidPayment) {
                        resources.getString(R.string.DEVICE_INSTRUCTION_TAP_TO_VOID_PAYMENT)
                    } else {
                        resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE)
                    }

                NFCType.NFCTypePhoneFront -> resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE_FRONT)
                NFCType.NFCTypeTabletBack -> resources.getString(R.string.DEVICE_INSTRUCTION_TAP_BACK_TABLET)
                NFCType.NFCTypeTabletFront -> resources.getString(R.string.DEVICE_INSTRUCTION_TAP_FRONT_TABLET)
                else -> resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE)
            }
        } else if (resources.getBoolean(R.bool.is_tablet)) {
            resources.getString(R.string.DEVICE_INSTRUCTION_TAP_FRONT_TABLET)
        } else if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment) {
            resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE_REFUND)
        } else if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardVoidPayment) {
            resources.getString(R.string.DEVICE_INSTRUCTION_TAP_TO_VOID_PAYMENT)
        } else {
            resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE)
        }
        // Writes straight into titleText, so a call before onCreateView has bound the views sets
        // nothing. resources also requires the fragment to be attached; otherwise it throws.
        setTitleText(strTitle)
    }

    /**
     * Builds scheme codes from the SDK's list, in the order it returns them; it is used only when
     * the login info has no scheme list. With cash-out, only Mccs entries are kept. Each SDK
     * scheme maps to one CardType code, and any scheme without a branch, null included, is
     * dropped, so no Diners code comes from this source.
     */
    private fun getDefaultCardSchemes(): MutableList<Int> {
        val cardSchemeList = mutableListOf<Int>()
        // filter builds a new list, so the SDK's own collection is not changed.
        val supportedCardSchemeList: Collection<SdkManager.CardScheme?> = if (isCashOut) {
            SdkManager.getInstance().supportedCardSchemes.filter {  it == SdkManager.CardScheme.WrapperCardSchemeMccs }
        } else {
            SdkManager.getInstance().supportedCardSchemes
        }
        for (cardSchemeSupported in supportedCardSchemeList) {
            when (cardSchemeSupported) {
                SdkManager.CardScheme.WrapperCardSchemeMccs -> cardSchemeList.add(CardType.CardTypeMccs.code)
                SdkManager.CardScheme.WrapperCardSchemeVisa -> cardSchemeList.add(CardType.CardTypeVisa.code)
                SdkManager.CardScheme.WrapperCardSchemeMaster -> cardSchemeList.add(CardType.CardTypeMaster.code)
                SdkManager.CardScheme.WrapperCardSchemeJcb -> cardSchemeList.add(CardType.CardTypeJcb.code)
                SdkManager.CardScheme.WrapperCardSchemeAmex -> cardSchemeList.add(CardType.CardTypeAmex.code)
                SdkManager.CardScheme.WrapperCardSchemeCup -> cardSchemeList.add(CardType.CardTypeUnionPay.code)
                SdkManager.CardScheme.WrapperCardSchemeVccs -> cardSchemeList.add(CardType.CardTypeVccs.code)
                SdkManager.CardScheme.WrapperCardSchemeDiscover -> cardSchemeList.add(CardType.CardTypeDiscover.code)
                SdkManager.CardScheme.WrapperCardSchemeMada -> cardSchemeList.add(CardType.CardTypeMada.code)
                SdkManager.CardScheme.WrapperCardSchemeMeldedex -> cardSchemeList.add(CardType.CardTypeMeldedex.code)
                else -> {}
            }
        }
        return cardSchemeList
    }

    /**
     * Delegates to SSMPOSApp with the asset file name. showInstruction calls it only when no
     * drawable resource with the animation's name exists.
     */
    private fun playLottieAnimation(lottieJson: String) {
        SSMPOSApp.playLottieAnimation(requireContext(), lottieJson, lottieView)
    }

    private fun setTitleText(title: String) {
        titleText?.text = title
    }

    /**
     * Maps the type to a title, subtitle and animation name, then calls showInstruction once. A
     * null subtitle hides the subtitle view, while an empty string shows it blank; InsertReader
     * and InsertOrTapCard pass the empty string.
     */
    private fun showInstructionForType(type: PelreFenFragmentType) {
        var jsonName: String
        when (type) {
            PelreFenFragmentType.PelreFenFragmentTypeInsertReader -> {
                val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_CONNECT_READER_HEADER)
                jsonName = "anim_reader_disconnected"
                showInstruction(strTitle, "", jsonName, extraMessage)
            }

            PelreFenFragmentType.PelreFenFragmentTypeInsertCard -> {
                // Refund and instalment sessions get their own wording, and only the instalment
                // case adds a subtitle.
                if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment) {
                    val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_INSERT_CARD_CHARGE_REFUND)
                    jsonName = "anim_insert_card"
                    showInstruction(strTitle, null, jsonName, extraMessage)
                } else if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardInstallmentPayment) {
                    val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_INSERT_CARD_CHARGE)
                    val subTitle = resources.getString(R.string.DEVICE_INSTRUCTION_IPP_MSG)
                    jsonName = "anim_insert_card"
                    showInstruction(strTitle, subTitle, jsonName, extraMessage)
                } else {
                    val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_INSERT_CARD_CHARGE)
                    jsonName = "anim_insert_card"
                    showInstruction(strTitle, null, jsonName, extraMessage)
                }
            }

            PelreFenFragmentType.PelreFenFragmentTypeSwipeCard -> {
                val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_SWIPE_CARD_CHARGE)
                jsonName = "anim_swipe_card"
                showInstruction(strTitle, null, jsonName, extraMessage)
            }

            PelreFenFragmentType.PelreFenFragmentTypeInsertOrSwipeCard -> {
                val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_INSERT_OR_SWIPE_CARD_CHARGE)
                jsonName = "anim_generic"
                showInstruction(strTitle, null, jsonName, extraMessage)
            }

            PelreFenFragmentType.PelreFenFragmentTypeInsertSwipeOrTapCard -> {
                val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_INSERT_SWIPE_OR_TAP_CARD_CHARGE)
                jsonName = "anim_generic"
                showInstruction(strTitle, null, jsonName, extraMessage)
            }

            PelreFenFragmentType.PelreFenFragmentTypeInsertOrTapCard -> {
                // This is the only type that builds logos through buildCardSchemeIcons, and only
                // with the card-logo feature. It does so before showInstruction runs. The Valbeno
                // type builds its own rows inside showInstruction.
                if (Enums.LayoutFeature.PelreFenCardLogo.isSupported()) {
                    buildCardSchemeIcons()
                }

                if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment) {
                    val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_INSERT_OR_TAP_CARD_REFUND)
                    jsonName = "anim_generic"
                    showInstruction(strTitle, "", jsonName, extraMessage)
                } else {
                    val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_INSERT_OR_TAP_CARD_CHARGE)
                    jsonName = "anim_generic"
                    showInstruction(strTitle, "", jsonName, extraMessage)
                }
            }

            PelreFenFragmentType.PelreFenFragmentTypeTapCard -> {
                val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_TAP_CARD_CHARGE)
                jsonName = "anim_tap_card"
                showInstruction(strTitle, null, jsonName, extraMessage)
            }

            PelreFenFragmentType.PelreFenFragmentTypeReTapCard ->{
                val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_RE_TAP_CARD_CHARGE)
                jsonName = "anim_tap_card"
                showInstruction(strTitle, null, jsonName, extraMessage)
            }

            PelreFenFragmentType.PelreFenFragmentTypeEnterPIN -> {
                val strTitle = resources.getString(R.string.DEVICE_INSTRUCTION_ENTER_PIN)
                val subTitle = resources.getString(R.string.DEVICE_INSTRUCTION_ENTER_PIN_MSG)
                jsonName = "anim_enter_pin"
                showInstruction(strTitle, subTitle, jsonName, extraMessage)
            }

            // The animation is chosen in this order: the revamp animation flag (front or standard
            // NFC variant), then the two device models compared below when that asset exists, then
            // the third-party nfcType, then the device form.
            PelreFenFragmentType.PelreFenFragmentTypeValbeno -> {

                // Determine JSON name based on NFC type
                jsonName = if (Enums.AppFeature.RevampValbenoAnimation.isSupported()) {
                    if (Enums.AppFeature.FrontNFC.isSupported()) {
                        "anim_tap_on_phone_front_nfc"
                    } else {
                        "anim_tap_on_phone_new"
                    }
                } else if ((Build.MODEL.equals("CS20") ||
                            Build.MODEL.equals("CS30")) && resources.assets.list("")?.contains("anim_tap_on_F30") == true
                ) {
                    "anim_tap_on_F30"
                } else if (SessionState.getInstance().thirdPartyRequest?.nfcType != null) {
                    // Any nfcType other than the two tablet values, including both phone values,
                    // ends on the phone animation.
                    when (SessionState.getInstance().thirdPartyRequest?.nfcType) {
                        NFCType.NFCTypeTabletFront -> "anim_tap_on_tablet_front"
                        NFCType.NFCTypeTabletBack -> "anim_tap_on_tablet_back"
                        NFCType.NFCTypePhoneFront, NFCType.NFCTypePhoneBack -> "anim_tap_on_phone"
                        else -> "anim_tap_on_phone"
                    }
                } else {
                    // A phone always gets the phone animation. A tablet also gets it when the
                    // application identifier matches the one compared below; any other tablet gets
                    // the tablet-front animation.
                    if (!resources.getBoolean(R.bool.is_tablet)) {
                        "anim_tap_on_phone"
                    } else if (AppInitializer.configuration2.applicationIdentifier == Enums.ApplicationIdentifier.Baiduri.value) {
                        "anim_tap_on_phone"
                    } else {
                        "anim_tap_on_tablet_front"
                    }
                }

                val strTitle: String = if (reTap) {
                    resources.getString(R.string.DEVICE_INSTRUCTION_RE_TAP_CARD_CHARGE)
                } else if (Enums.AppFeature.FrontNFC.isSupported()) {
                    resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE_FRONT)
                } else if (SessionState.getInstance().thirdPartyRequest?.nfcType != null) {
                    when (SessionState.getInstance().thirdPartyRequest?.nfcType) {
                        NFCType.NFCTypePhoneBack ->
                            if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardVoidPayment) {
                                resources.getString(R.string.DEVICE_INSTRUCTION_TAP_TO_VOID_PAYMENT)
                            } else {
                                resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE)
                            }

                        NFCType.NFCTypePhoneFront -> resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE_FRONT)
                        NFCType.NFCTypeTabletBack -> resources.getString(R.string.DEVICE_INSTRUCTION_TAP_BACK_TABLET)
                        NFCType.NFCTypeTabletFront -> resources.getString(R.string.DEVICE_INSTRUCTION_TAP_FRONT_TABLET)
                        else -> resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE)
                    }
                } else if (resources.getBoolean(R.bool.is_tablet)) {
                    resources.getString(R.string.DEVICE_INSTRUCTION_TAP_FRONT_TABLET)
                } else if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment) {
                    resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE_REFUND)
                } else if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardVoidPayment) {
                    resources.getString(R.string.DEVICE_INSTRUCTION_TAP_TO_VOID_PAYMENT)
                } else {
                    resources.getString(R.string.DEVICE_INSTRUCTION_TAP_ON_PHONE)
                }

                // Display instruction
                if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardCashOut) {
                    // For cash-out, the amount shown is computed here instead of taken from
                    // extraMessage. The session's mobileNumber and settleDate are parsed as Long
                    // and added. Example: "5000" and "150" give 5150, passed as "5150" to
                    // CoreUtil.formatAmount. A null settleDate leaves the first value unchanged,
                    // and a non-numeric string makes toLong throw.
                    var cashOutAmount = SessionState.getInstance().mobileNumber?.toLong()
                    val feeAmount = SessionState.getInstance().settleDate?.toLong()
                    if (feeAmount != null) {
                        cashOutAmount = cashOutAmount?.let { amount -> amount + feeAmount }
                    }
                    showInstruction(strTitle, null, jsonName, CoreUtil.formatAmount(cashOutAmount.toString()))
                } else {
                    showInstruction(strTitle, null, jsonName, extraMessage)
                }
            }
        }
    }

    /**
     * Renders one screen. It toggles the logo and content containers, sets the animation, title
     * and subtitle, applies the revamp-animation sizing, sets panels by the fragmentType field,
     * and fills the amount texts when strAmount is non-null. pinLayout, passcodeLayout,
     * retryButton and primaryButton are only ever made visible here, so a panel shown by an
     * earlier call stays shown after a later one.
     */
    private fun showInstruction(strTitle: String, strSubTitle: String?, jsonName: String, strAmount: String?) {
        // isRefundAmount is just another name for strAmount and is used for every payment mode,
        // not only refunds.
        val isRefundAmount = strAmount
        // Revamp tab on with the main-logo layout off shows the content container and the back
        // button; any other combination shows the logo container. This is the same test bindViews
        // used to pick the id set.
        if (Enums.AppFeature.RevampPaymentTab.isSupported() && !Enums.LayoutFeature.PelreFenWithMainLogo.isSupported()) {
            logoLayout?.visibility =  View.GONE
            contentLayout?.visibility =  View.VISIBLE
            secondaryButton?.visibility =  View.VISIBLE
        } else {
            logoLayout?.visibility =  View.VISIBLE
            contentLayout?.visibility =  View.GONE
            secondaryButton?.visibility =  View.GONE
        }

        // getIdentifier returns 0 when no drawable of that name exists in the package, and only
        // then is the name treated as a JSON asset. Example: "anim_generic" with no such drawable
        // plays "anim_generic.json".
        val animRes = resources.getIdentifier(jsonName, "drawable", context?.packageName)
        if (animRes != 0) {
            lottieView?.setImageResource(animRes)
        } else {
            playLottieAnimation("$jsonName.json")
        }

        setTitleText(strTitle)

        // The status bar view follows the ColorStatusBar flag on every render, in both directions.
        if (Enums.LayoutFeature.ColorStatusBar.isSupported()) {
            statusBarView?.visibility = View.VISIBLE
        } else {
            statusBarView?.visibility = View.GONE
        }

        strSubTitle?.let {
            subtitleText?.text = it
            subtitleText?.visibility = View.VISIBLE
        } ?: run {
            subtitleText?.visibility = View.GONE
        }

        if (Enums.AppFeature.RevampValbenoAnimation.isSupported()) {
            // Update lottie height to wrap_content
            val params1 = lottieView?.layoutParams
            // The animation height wraps its content only with RevampValbenoAnimation. Otherwise
            // the layout's own height stays.
            params1?.height = LinearLayout.LayoutParams.WRAP_CONTENT
            if (!Enums.AppFeature.FrontNFC.isSupported() && !resources.getBoolean(R.bool.is_tablet)) {
                // Update title height to 70dp
                titleText?.let { title ->
                    val paramsTitle = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // 70 dp is converted by display density and truncated: at density 2.75 this
                    // gives 192 pixels. The new LinearLayout params replace whatever params the
                    // title had, margins included.
                    paramsTitle.height = (70 * resources.displayMetrics.density).toInt()
                    title.layoutParams = paramsTitle
                }
            }
            // Center align title
            titleText?.gravity = Gravity.CENTER_HORIZONTAL
            // The same help-and-popup step runs again in the Valbeno branch below. Both only ever
            // show these views and never hide them.
            if (Enums.LayoutFeature.ShowPelreFenPopUp.isSupported()) {
                helpButton?.visibility =  View.VISIBLE
                popupLayout?.visibility =  View.VISIBLE
            }
        }

        // Keyed on the field, not on a parameter. Title and panels agree only if
        // showInstructionForType was called with the current fragmentType, which both callers in
        // this class do.
        when (fragmentType) {
            PelreFenFragmentType.PelreFenFragmentTypeInsertReader -> {
                mainContentLayout?.visibility =  View.VISIBLE
                primaryButton?.visibility =  View.VISIBLE
            }

            PelreFenFragmentType.PelreFenFragmentTypeEnterPIN -> {
                mainContentLayout?.visibility = View.VISIBLE
                pinLayout?.visibility = View.VISIBLE
                pinDotsLayout?.visibility = View.VISIBLE
                pinInfoLayout?.visibility = View.VISIBLE
            }

            PelreFenFragmentType.PelreFenFragmentTypeValbeno -> {
                mainContentLayout?.visibility =  View.VISIBLE

                // Show the card reader button when a reader can be used
                if (UserSession.instance.isMposSupported && BaseDeviceManager.getInstance().isBluetoothEnabled) {
                    primaryButton?.visibility =  View.VISIBLE
                    primaryButton?.text = resources.getString(R.string.DEVICE_INSTRUCTION_BTN_USE_READER)
                }

                // Initialize card scheme drawable(s)
                val drawableList = ArrayList<Drawable>()
                val drawableListAmex = ArrayList<Drawable>()
                val cardSchemeList = ArrayList<Int>()

                // Same scheme parsing as buildCardSchemeIcons, but without the Diners and Discover
                // reordering. Further down, images are set as drawables, without the bitmap
                // scaling and end padding used there.
                if (!SessionState.getInstance().loginInfo?.supportedCardSchemes.isNullOrEmpty()) {
                    var supportedTypes = SessionState.getInstance().loginInfo?.supportedCardSchemes?.split("|")
                    if (isCashOut) {
                        supportedTypes = supportedTypes?.filter { it == CardType.CardTypeMccs.code.toString() }
                    }
                    supportedTypes?.forEach { cardSchemeList.add(it.toInt()) }
                } else {
                    cardSchemeList.addAll(getDefaultCardSchemes())
                }

                // Update the Help button and related layout
                if (Enums.LayoutFeature.ShowPelreFenPopUp.isSupported()) {
                    helpButton?.visibility =  View.VISIBLE
                    popupLayout?.visibility =  View.VISIBLE
                }

                // Same code-to-drawable mapping as buildCardSchemeIcons: unknown codes are
                // ignored, and the Mada code goes to the separate list.
                cardSchemeList.forEach { code ->
                    when (code) {
                        CardType.CardTypeVisa.code -> {
                            if (ContextCompat.getDrawable(requireContext(), 2131230945) != null) {
                                ContextCompat.getDrawable(requireContext(), 2131230945)!!.let {
                                    drawableList.add(it)
                                }
                            }
                        }

                        CardType.CardTypeMaster.code -> {
                            if (ContextCompat.getDrawable(requireContext(), 2131230941) != null) {
                                ContextCompat.getDrawable(requireContext(), 2131230941)!!.let {
                                    drawableList.add(it)
                                }
                            }
                        }

                        CardType.CardTypeAmex.code -> {
                            if (ContextCompat.getDrawable(requireContext(), 2131230935) != null) {
                                ContextCompat.getDrawable(requireContext(), 2131230935)!!.let {
                                    drawableList.add(it)
                                }
                            }
                        }

                        CardType.CardTypeJcb.code -> {
                            if (ContextCompat.getDrawable(requireContext(), 2131230939) != null) {
                                ContextCompat.getDrawable(requireContext(), 2131230939)!!.let {
                                    drawableList.add(it)
                                }
                            }
                        }

                        CardType.CardTypeUnionPay.code -> {
                            if (ContextCompat.getDrawable(requireContext(), 2131230944) != null) {
                                ContextCompat.getDrawable(requireContext(), 2131230944)!!.let {
                                    drawableList.add(it)
                                }
                            }
                        }

                        CardType.CardTypeMccs.code -> {
                            if (ContextCompat.getDrawable(requireContext(), 2131230942) != null) {
                                ContextCompat.getDrawable(requireContext(), 2131230942)!!.let {
                                    drawableList.add(it)
                                }
                            }
                        }

                        CardType.CardTypeVccs.code -> {
                            if (ContextCompat.getDrawable(requireContext(), 2131230943) != null) {
                                ContextCompat.getDrawable(requireContext(), 2131230943)!!.let {
                                    drawableList.add(it)
                                }
                            }
                        }

                        CardType.CardTypeDiners.code -> {
                            if (ContextCompat.getDrawable(requireContext(), 2131230936) != null) {
                                ContextCompat.getDrawable(requireContext(), 2131230936)!!.let {
                                    drawableList.add(it)
                                }
                            }
                        }

                        CardType.CardTypeDiscover.code -> {
                            if (ContextCompat.getDrawable(requireContext(), 2131230937) != null) {
                                ContextCompat.getDrawable(requireContext(), 2131230937)!!.let {
                                    drawableList.add(it)
                                }
                            }

                        }

                        CardType.CardTypeMada.code -> {
                            if (ContextCompat.getDrawable(requireContext(), 2131230940) != null) {
                                ContextCompat.getDrawable(requireContext(), 2131230940)!!.let {
                                    drawableListAmex.add(it)
                                }
                            }
                        }

                        CardType.CardTypeMeldedex.code -> {
                            if (ContextCompat.getDrawable(requireContext(), 2131230938) != null) {
                                ContextCompat.getDrawable(requireContext(), 2131230938)!!.let {
                                    drawableList.add(it)
                                }
                            }
                        }
                    }
                }

                // The 8-item cap, row size, image params and margins follow the same rules as in
                // buildCardSchemeIcons.
                val supportsCardLogo = Enums.LayoutFeature.PelreFenCardLogo.isSupported()
                val maxItemsPerRow = if (supportsCardLogo) {
                    val updatedDrawableList = drawableList.take(8).toMutableList()
                    drawableList.clear()
                    drawableList.addAll(updatedDrawableList)

                    if (drawableList.size in 5..6) 3 else 4
                } else {
                    4
                }
                val rowLayoutParams: LinearLayout.LayoutParams
                val bottomMargin: Int

                if (supportsCardLogo) {
                    val widthDp = 32f
                    val widthPx = DisplayUtils.dpToPx(activity, widthDp).toInt()
                    val paddingPx = DisplayUtils.dpToPx(activity, 16f).toInt()
                    rowLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, widthPx)
                    bottomMargin = paddingPx
                } else {
                    rowLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
                    rowLayoutParams.weight = 1f
                    bottomMargin = 45
                }

                val rows = drawableListAmex.chunked(maxItemsPerRow)
                rows.forEach { rowItems ->
                    val rowLayout = LinearLayout(requireActivity())
                    val linearParams = LinearLayout.LayoutParams(
                        if (drawableListAmex.size > 0) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    linearParams.bottomMargin = bottomMargin
                    rowLayout.layoutParams = linearParams
                    rowLayout.orientation = LinearLayout.HORIZONTAL
                    rowLayout.gravity = Gravity.START
                    // cardLogoLayout is not cleared on this path. The tags let a later pass, such
                    // as a re-render from onHiddenChanged, find rows already added instead of
                    // adding them again.
                    rowLayout.tag = "VALBENO_CARD_SCHEME_SEPARATE_VIEW"

                    rowItems.forEach { drawable ->
                        val imageView = ImageView(requireActivity())
                        val layoutParams = rowLayoutParams
                        imageView.layoutParams = layoutParams
                        imageView.setImageDrawable(drawable)
                        rowLayout.addView(imageView)
                    }

                    // Checked before each row is added, so once a row with this tag is in the
                    // layout, no further separate rows are added by this call or later ones.
                    if (cardLogoLayout?.findViewWithTag<LinearLayout>("VALBENO_CARD_SCHEME_SEPARATE_VIEW") == null) {
                        cardLogoLayout?.addView(rowLayout)
                    }
                }

                val mainRowsPresent = cardLogoLayout?.findViewWithTag<LinearLayout>("VALBENO_CARD_SCHEME_VIEW") != null
                val finalRows = drawableList.chunked(maxItemsPerRow)
                finalRows.forEachIndexed { _, rowItems ->
                    val rowLayout = LinearLayout(requireActivity())
                    val linearParams = LinearLayout.LayoutParams(
                        if (drawableListAmex.size > 0) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Unlike buildCardSchemeIcons, every main row here gets the bottom margin, a
                    // single row included.
                    linearParams.bottomMargin = bottomMargin
                    rowLayout.layoutParams = linearParams
                    rowLayout.orientation = LinearLayout.HORIZONTAL
                    rowLayout.gravity = if (drawableListAmex.size > 0) Gravity.START else Gravity.CENTER
                    rowLayout.tag = "VALBENO_CARD_SCHEME_VIEW"

                    rowItems.forEach { drawable ->
                        val imageView = ImageView(requireActivity())
                        val layoutParams = rowLayoutParams
                        imageView.layoutParams = layoutParams
                        imageView.setImageDrawable(drawable)
                        rowLayout.addView(imageView)
                    }
                    // A tag guard for the main rows, checked once before they are built. Rows
                    // tagged VALBENO_CARD_SCHEME_VIEW present before this call block all additions.
                    if (!mainRowsPresent) {
                        cardLogoLayout?.addView(rowLayout)
                    }
                }
                if (Enums.LayoutFeature.Copyright.isSupported()) {
                    copyrightImage?.visibility = View.VISIBLE
                }
            }

            else -> {
                // Fallback for every other type. An amount string, even an empty one, shows the
                // passcode panel, the device manager's systemVersion in statusText, the amount
                // area and the retry button. A null amount hides the amount area and shows only
                // the primary button.
                if (strAmount != null) {
                    passcodeLayout?.visibility =  View.VISIBLE
                    statusText?.text = BaseDeviceManager.getInstance().systemVersion

                    mainContentLayout?.visibility =  View.VISIBLE
                    retryButton?.visibility =  View.VISIBLE
                } else {
                    mainContentLayout?.visibility =  View.GONE
                    primaryButton?.visibility =  View.VISIBLE
                }
            }
        }

        // Runs after the panel step and can override it: a QuickChip session hides the amount area
        // even when a branch above made it visible. For a null amount nothing here runs, and the
        // amount texts keep their previous values.
        strAmount?.let {
            when (SessionState.getInstance().paymentSession?.paymentModeType) {
                PaymentModeType.PaymentModeTypeCardQuickChip -> {
                    // Hide the amount section
                    mainContentLayout?.visibility = View.GONE
                }

                PaymentModeType.PaymentModeTypeCardRefundPayment -> {
                    if (Enums.LayoutFeature.ColorRefund.isSupported()) {
                        // Show the amount content in the primary color with a minus sign
                        merchantText?.text = "-${AppInitializer.configuration2.currencySymbol}"
                        merchantText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                        secondaryAmountText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                        amountText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                    } else {
                        merchantText?.text = AppInitializer.configuration2.currencySymbol
                    }

                    // Example: amount "12.50" shows as "-12.50" when the secondary amount text is
                    // visible, and as "12.50" when it is hidden or gone. With ColorRefund, the
                    // currency text itself also carries a leading minus.
                    amountText?.text = if (secondaryAmountText?.visibility == View.VISIBLE) {
                        "-$isRefundAmount"
                    } else {
                        // Display standalone refund amount without minus sign
                        isRefundAmount
                    }

                    detailOneText?.text = firstDetail
                    detailTwoText?.text = secondDetail
                    detailThreeText?.text = thirdDetail
                }

                else -> {
                    // Every mode other than QuickChip and refund shows the plain currency symbol
                    // and the amount as given, with the default text colours.
                    merchantText?.text = AppInitializer.configuration2.currencySymbol
                    amountText?.text = isRefundAmount
                    detailOneText?.text = firstDetail
                    detailTwoText?.text = secondDetail
                    detailThreeText?.text = thirdDetail
                }
            }
        }
    }

    /**
     * Must run after bindViews, because a button still null at this point never gets a listener.
     */
    private fun setClickListeners() {
        retryButton?.setOnClickListener { onRetryButtonClick(it) }

        primaryButton?.setOnClickListener { onPrimaryButtonClick(it) }
        secondaryButton?.setOnSafeClickListener {
            goBackToPaymentMain()
        }

        helpButton?.setOnClickListener { onHelpClick(it) }
    }

    /**
     * The retry and primary handlers share onRetryClicked; it tells them apart by comparing the
     * clicked view with primaryButton.
     */
    private fun onRetryButtonClick(v: View) {
        onRetryClicked(v)
    }

    private fun onPrimaryButtonClick(v: View) {
        onRetryClicked(v)
    }

    private fun onHelpClick(v: View) {
        listener?.onHelpRequested()
    }

    /**
     * Pauses or resumes the current animation in place. It neither restarts it nor changes which
     * animation is loaded.
     */
    fun toggleAnimation(startAnimation: Boolean) {
        if (startAnimation) {
            lottieView?.resumeAnimation()
        } else {
            lottieView?.pauseAnimation()
        }
    }

    /**
     * Throws RuntimeException when the host does not implement the listener, so a host without it
     * fails at attach time.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PelreFenFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement PelreFenFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout choice depends only on FrontNFC; bindViews then picks ids within that layout
        // from two other flags.
        val layoutResId = if (Enums.AppFeature.FrontNFC.isSupported()) {
            R.layout.fragment_device_instruction_front_nfc
        } else {
            R.layout.fragment_device_instruction
        }
        val view = inflater.inflate(layoutResId, container, false)
        bindViews(view)

        // Views must be bound before rendering, and rendering comes before the listeners are
        // attached. The !! throws NullPointerException if no type was set through a factory or
        // configure.
        showInstructionForType(fragmentType!!)
        setClickListeners()
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // The animation is cancelled only here; onPause below only pauses it.
        lottieView?.cancelAnimation()
    }

    /**
     * The reader screen answers 5036 once its reader is connected: that reaches the payment
     * screen, whose card step goes on (the reader's own event went to the reader screen in front).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 5036 && BaseDeviceManager.getInstance().isPaused) {
            (activity as? PaymentMainActivity)?.onReaderConnected()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Re-renders with the current type each time the fragment is shown. showInstruction
            // keeps earlier visible panels, buildCardSchemeIcons clears its rows first, and the
            // Valbeno rows are held back by their tags.
            fragmentType?.let { showInstructionForType(it) }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing keeps the current frame, and toggleAnimation(true) resumes from there.
        lottieView?.pauseAnimation()
    }
}
