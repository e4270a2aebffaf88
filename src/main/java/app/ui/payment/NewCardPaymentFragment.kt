/*
 * Shows the card payment tab: a main card button that starts a one-time card payment, a list or
 * grid of other card payment modes taken from the app's payment method list, and optional card
 * scheme icons. onCreateView binds the views and wires the clicks, onViewCreated builds the mode
 * list and picks a layout manager, and onResume may open a tutorial or the reader connection. The
 * main button and each mode entry both write a fresh PaymentSelection into SessionState, then call
 * navigateByResultCode to open the login, reader, reference-number or payment screen. Screens
 * started through resultLauncher report back to onActivityResult, which maps their result code to
 * the next step.
 */
package app.ui.payment

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attestation.AttestationDialogs
import app.attestation.PaymentState
import app.auth2.SessionState
import app.base.BaseFragment
import app.config2.UserSession
import app.decoration.GridSpacingDecoration
import elnozo.ELNOZOSuggestedAction
import cardreader.BaseDeviceManager
import app.pelrefen.setOnSafeClickListener
import com.baiduri.tap2pay.R.id as ViewIds
import app.loadingview.LoadingViewDialog
import app.navigation.ThirdPartyIntegrationManager
import app.navigation.ViewControlManager
import app.payment.EnterReferenceNoFragment
import app.setup.AppInitializer
import app.setup.PaymentSelection
import app.ui.dialog.AlertDialogManager
import app.ui.dialog.AlertDialogType
import com.baiduri.tap2pay.R
import valbeno.wrapper.SdkManager
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentMethodType
import my.com.elnefen.SSMobileMPOSCore.common.SSMobileCoreEnumType.PaymentModeType
import my.com.elnefen.SSMobileThirdPartyEngine.shared.ThirdPartyEnum.ActionType
import my.com.elnefen.mpos.SSMPOSApp
import my.com.elnefen.mpos.common.Enums.AppFeature
import my.com.elnefen.mpos.common.Enums.ApplicationIdentifier
import my.com.elnefen.mpos.common.Enums.LayoutFeature
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton
import my.com.elnefen.mpos.model.vo.CardPaymentMoreOptionSelectionVO
import my.com.elnefen.mpos.model.vo.PaymentMethodVO
import my.com.elnefen.mpos.model.vo.PaymentModeVO
import my.com.elnefen.mpos.ui.base.AppBaseActivity
import my.com.elnefen.mpos.ui.landing.TabBaseManagerActivity
import my.com.elnefen.mpos.ui.bluetooth.ConnectBluetoothActivity
import my.com.elnefen.mpos.ui.login.LoginActivity
import my.com.elnefen.mpos.ui.settings.SettingsMenuActivity
import my.com.elnefen.mpos.ui.payment.EnterReferenceNoActivity
import my.com.elnefen.mpos.ui.payment.PaymentMainActivity
import payment.CardType

class NewCardPaymentFragment : BaseFragment() {
    /**
     * Set in onViewCreated from the inflated view. onConfigurationChanged only swaps its layout
     * manager through safe calls, so nothing happens before it is set.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Holds a MoreOptionAdapter once onViewCreated has run, and stays null until then.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Holds the manager chosen in onViewCreated. onConfigurationChanged assigns to recyclerView
     * directly, so this field can lag behind the manager actually in use.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * cardView and titleView both start a one-time payment when tapped; see setupViewActions.
     */
    private var cardView: CardView? = null
    private var titleView: TextView? = null
    private var constraintLayout: ConstraintLayout? = null
    /**
     * The single generic card icon. It is hidden when scheme icons are shown in linearLayout
     * instead.
     */
    private var imageView: ImageView? = null
    /**
     * Container that receives the rows of scheme icons built in setupViewActions.
     */
    private var linearLayout: LinearLayout? = null
    /**
     * Read once when the fragment is constructed. A later change of the session's payment methods
     * is not seen by this fragment.
     */
    private val paymentMethods: List<PaymentMethodVO>? =
        SSMPOSApp.getPaymentMethodList()
    /**
     * Set to true only on tablets with more than 8 payment modes, and never reset.
     * onConfigurationChanged reads it to choose between a grid and a single horizontal row after
     * rotation.
     */
    private var useGridLayout = false

    /**
     * Registered as a property initializer, so it is in place before the fragment is created, as
     * the Activity Result API requires. Every screen launched through it returns its result code
     * to onActivityResult.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onActivityResult(result)
        }

    /**
     * Inner class so that item clicks can reach the fragment's handlePaymentModeSelected and read
     * its state.
     */
    inner class MoreOptionAdapter(
        private val dataset: Array<CardPaymentMoreOptionSelectionVO>
    ) : RecyclerView.Adapter<MoreOptionAdapter.OptionViewHolder>() {

        inner class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val root = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_more_option_selection, parent, false)
            return OptionViewHolder(root)
        }

        /**
         * The click handler captures dataset[position] at bind time. Each item therefore opens the
         * payment mode it displays, as long as the dataset does not change.
         */
        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.more_option_lbl).text = dataset[position].rowTitle
            // When this feature is on, labels shrink to 10sp, the same feature that gives refund
            // entries the QR icon in buildMoreOptions.
            if (AppFeature.MatchRefundNonCardPresent.isSupported()) {
                holder.itemView.findViewById<TextView>(R.id.more_option_lbl).textSize = 10F
            }
            holder.itemView.findViewById<ImageView>(R.id.more_option_icon)
                .setImageResource(dataset[position].iconID)
            holder.itemView.setOnSafeClickListener {
                // Clears session fields before handlePaymentModeSelected replaces paymentSession
                // with a new selection for this item.
                SessionState.resetFields()
                handlePaymentModeSelected(dataset[position].paymentMode)
            }
        }

        override fun getItemCount(): Int {
            return dataset.size
        }
    }

    /**
     * Acts only on tablets. It applies the host activity's orientation and then picks a layout
     * manager that matches the new orientation and useGridLayout. Phones keep the grid built in
     * onViewCreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only checks layout manager when tablet
        if (resources.getBoolean(R.bool.is_tablet)) {
            (requireActivity() as? AppBaseActivity)?.let { activity ->
                activity.applyOrientation()
            }

            // Reuses the current manager when it is a LinearLayoutManager and forces it
            // horizontal. The when block below then assigns the final manager.
            recyclerView?.layoutManager = createLayoutManager(newConfig.orientation)
            when (newConfig.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    if (useGridLayout) {
                        // Column count is the screen width in pixels divided by 220 with integer
                        // division; for example, a width of 1600 gives 7 columns. A width under
                        // 220 gives 0, which GridLayoutManager rejects with an exception.
                        recyclerView?.layoutManager = GridLayoutManager(context,
                            context?.resources?.displayMetrics?.widthPixels!! / 220, GridLayoutManager.VERTICAL, false)
                    } else {
                        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    }
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    if (useGridLayout) {
                        // In landscape the grid is two rows that scroll horizontally, matching the
                        // tablet setup in onViewCreated.
                        recyclerView?.layoutManager =
                            GridLayoutManager(context, 2, LinearLayoutManager.HORIZONTAL, false)
                    } else {
                        recyclerView?.layoutManager =
                            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // bindViews and setupViewActions run here, before onViewCreated. That order matters
        // because buildMoreOptions, called from onViewCreated, reads constraintLayout.
        val view = inflater.inflate(R.layout.fragment_new_card_payment, container, false)
        bindViews(view)
        setupViewActions()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * At most one branch runs per resume. Each branch sets its SessionState flag before showing
     * anything, so the tutorial or the reader prompt is not offered again on later resumes, even
     * when the host is not a TabBaseManagerActivity and nothing is shown.
     */
    override fun onResume() {
        super.onResume()
        // The tutorial branch takes priority. The reader branch needs Bluetooth on, the device
        // manager not paused, the reader not yet marked ready, and reader setup not skipped.
        if ((SessionState.getInstance().isPinSet.not() && !AppFeature.HideTutorial.isSupported())) {
            SessionState.getInstance().isPinSet = true
            (context as? TabBaseManagerActivity)?.showTutorial()
        } else if (BaseDeviceManager.getInstance().isBluetoothEnabled && !BaseDeviceManager.getInstance().isPaused && SessionState.getInstance().isCardReaderReady.not() && AppInitializer.configuration2.isReaderSetupSkipped
                .not()) {
            SessionState.getInstance().isCardReaderReady = true
            SessionState.getInstance().isProcessing = true
            (context as? TabBaseManagerActivity)?.showReaderConnection()
        }

    }

    /**
     * Builds the more-options list. The layout manager depends on the device class (the is_tablet
     * flag) and on whether there are more than 8 modes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rv = view.findViewById<RecyclerView>(R.id.fragment_new_payment_card_more_option_recycler_view)
        // Takes the first payment method whose value equals the card payment type name and drops
        // its one-time mode, since the main card button covers that mode. If no method matches,
        // get(0) throws on the empty list. A null method list or a null mode list gives null, and
        // the !! below then throws.
        val paymentModes = paymentMethods
            ?.filter {
                it.paymentMethodValue.equals(
                    PaymentMethodType.PaymentMethodTypeCardPayment.typeName
                )
            }
            ?.get(0)?.paymentModeList
            ?.filter {
                it.paymentModeId != PaymentModeType.PaymentModeTypeCardOneTimePayment.modeId
            }
        // Change to more options layout horizontal scroll
        if (rv.resources.getBoolean(R.bool.is_tablet)) {
            // On tablets, more than 8 modes switch to a grid and set useGridLayout. Eight or fewer
            // stay in a single horizontal row.
            if (paymentModes!!.size > 8) {
                useGridLayout = true
                // Landscape uses two horizontally scrolling rows. Portrait uses a vertical grid
                // whose column count comes from the screen width, as in onConfigurationChanged.
                layoutManager = if (rv.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    GridLayoutManager(rv.context, 2, LinearLayoutManager.HORIZONTAL, false)
                } else {
                    GridLayoutManager(rv.context,
                        rv.context.resources.displayMetrics.widthPixels / 220, GridLayoutManager.VERTICAL, false)
                }
            }  else {
                layoutManager = LinearLayoutManager(rv.context, LinearLayoutManager.HORIZONTAL, false)
            }
            // buildMoreOptions also stores the filtered modes in SessionState and sets the
            // visibility of the more-options container.
            adapter = MoreOptionAdapter(buildMoreOptions())

            // Set up recycler view
            recyclerView = rv.apply {
                layoutManager = this@NewCardPaymentFragment.layoutManager
                adapter = this@NewCardPaymentFragment.adapter
                itemAnimator = DefaultItemAnimator()
                // Declares that item changes do not change the RecyclerView's own size.
                setHasFixedSize(true)
            }
        } else {
            // Calculate spacing to set from landing_screen_rv_horizontal_margin or landing_screen_rv_horizontal_margin_list based on number o rows
            val spacing = rv.resources.getDimensionPixelSize(
                if (paymentModes!!.size > 8) R.dimen.landing_screen_rv_horizontal_margin_list
                else R.dimen.landing_screen_rv_horizontal_margin
            )
            // Create recycler view layout manager
            layoutManager = if (paymentModes.size > 8) {
                // More than 8 modes gives two rows that scroll horizontally; for example, 10 modes
                // fill 5 columns. This layout also gets GridSpacingDecoration in addition to the
                // spacing decoration.
                GridLayoutManager(rv.context, 2, GridLayoutManager.HORIZONTAL, false).also {
                    rv.addItemDecoration(GridSpacingDecoration())
                    rv.addItemDecoration(SpacingDecoration(spacing))
                }
            } else {
                // Eight or fewer modes use a fixed 4-column vertical grid; for example, 6 modes
                // give a row of 4 and a row of 2.
                GridLayoutManager(rv.context, 4, GridLayoutManager.VERTICAL, false).also {
                    // Add spacing decoration
                    rv.addItemDecoration(SpacingDecoration(spacing))
                }
            }
            adapter = MoreOptionAdapter(buildMoreOptions())

            // Set up recycler view
            recyclerView = rv.apply {
                layoutManager = this@NewCardPaymentFragment.layoutManager
                adapter = this@NewCardPaymentFragment.adapter
                itemAnimator = DefaultItemAnimator()
                setHasFixedSize(true)
            }
        }
    }

    /**
     * A null view leaves every bound field null. Later uses go through safe calls, so they then do
     * nothing.
     */
    private fun bindViews(view: View?) {
        cardView = view?.findViewById(ViewIds.cardPaymentButton)
        titleView = view?.findViewById(ViewIds.cardPaymentLabel)
        imageView = view?.findViewById(ViewIds.cardPaymentIcon)
        linearLayout = view?.findViewById(ViewIds.schemeIconsLayout)
        constraintLayout = view?.findViewById(ViewIds.moreOptionsLayout)
    }

    /**
     * Wires the two entry points to a one-time payment and fills the scheme icon area. It runs
     * once for each new view from onCreateView, so icon rows are added to a freshly inflated,
     * empty container.
     */
    private fun setupViewActions() {

        cardView?.setOnSafeClickListener {
            startPayment()
        }

        titleView?.setOnSafeClickListener {
            startPayment()
        }

        // When the feature is on, per-scheme icons replace the single generic card icon. Otherwise
        // the generic icon is shown and the scheme container is hidden.
        if (LayoutFeature.PaymentTabSupportSchemesIcon.isSupported()) {
            linearLayout?.visibility = View.VISIBLE
            imageView?.visibility = View.GONE

            var maInsertViews = ArrayList<Drawable?>()
            val visaMasterViews = ArrayList<Drawable?>()
            var cardSchemes  = mutableListOf<Int>()

            // Scheme codes from the login response take precedence. The app config schemes are
            // used only when that string is null or empty.
            if (SessionState.getInstance().loginInfo?.supportedCardSchemes?.isNotEmpty() == true) {
                // Login Response supported card schemes
                SessionState.getInstance().loginInfo?.supportedCardSchemes?.let {
                    // Splits a string such as "1|4" into the codes 1 and 4. Any part that is not
                    // an integer, including an empty part from "1||4", makes toInt throw
                    // NumberFormatException.
                    it.split("|").forEach { cardScheme ->
                        cardSchemes.add(cardScheme.toInt())
                    }
                }
            }
            else {
                // Check app config supported channel schemes
                cardSchemes = getCardSchemeTypes()
            }

            // Mada icons go to their own list so they get separate rows above the others. Every
            // other mapped scheme shares one list, and codes with no branch are skipped. The
            // Meldedex code can only come from the login string, since getCardSchemeTypes never
            // produces it.
            cardSchemes.forEach { scheme ->
                if (scheme == CardType.CardTypeVisa.code) {
                    // getDrawable returning null for a resource skips that icon rather than adding
                    // an empty slot.
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_scheme_visa)?.let { drawable ->
                        visaMasterViews.add(drawable)
                    }
                } else if (scheme == CardType.CardTypeMaster.code) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_scheme_master)?.let { drawable ->
                        visaMasterViews.add(drawable)
                    }
                } else if (scheme == CardType.CardTypeAmex.code) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_scheme_amex)?.let { drawable ->
                        visaMasterViews.add(drawable)
                    }
                } else if (scheme == CardType.CardTypeJcb.code) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_scheme_jcb)?.let { drawable ->
                        visaMasterViews.add(drawable)
                    }
                } else if (scheme == CardType.CardTypeUnionPay.code) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_scheme_unionpay)?.let { drawable ->
                        visaMasterViews.add(drawable)
                    }
                } else if (scheme == CardType.CardTypeMccs.code) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_scheme_mccs)?.let { drawable ->
                        visaMasterViews.add(drawable)
                    }
                } else if (scheme == CardType.CardTypeVccs.code) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_scheme_vccs)?.let { drawable ->
                        visaMasterViews.add(drawable)
                    }
                } else if (scheme == CardType.CardTypeDiscover.code) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_scheme_discover)?.let { drawable ->
                        visaMasterViews.add(drawable)
                    }
                }  else if (scheme == CardType.CardTypeMada.code) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_scheme_mada)?.let { drawable ->
                        maInsertViews.add(drawable)
                    }
                } else if (scheme == CardType.CardTypeMeldedex.code) {
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_scheme_meldedex)?.let { drawable ->
                        visaMasterViews.add(drawable)
                    }
                }
            }

            // One shared parameter object with width 0 and weight 1, so the icons in a row split
            // its width equally: two icons in a full-width row get half each.
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.weight = 1.0F

            // Mada icons are laid out first, at most 4 per row; for example, 6 codes give rows of
            // 4 and 2.
            maInsertViews.chunked(4).forEach {
                val horizontalLayout = LinearLayout(activity)
                val insertMadaPadding = if (maInsertViews.isNotEmpty()) {
                    LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    LinearLayout.LayoutParams.MATCH_PARENT
                }
                val insertViewsParams = LinearLayout.LayoutParams(insertMadaPadding, LinearLayout.LayoutParams.WRAP_CONTENT)
                // Each icon row gets a bottom margin of 45 pixels, so rows are spaced apart.
                insertViewsParams.bottomMargin = 45

                horizontalLayout.layoutParams = insertViewsParams
                horizontalLayout.orientation = LinearLayout.HORIZONTAL
                horizontalLayout.gravity =
                    if (maInsertViews.isNotEmpty()) Gravity.START else Gravity.START

                it.forEach {
                    val imageView = ImageView(activity)
                    imageView.layoutParams = params
                    imageView.setImageDrawable(it)
                    horizontalLayout.addView(imageView)
                }
                linearLayout?.addView(horizontalLayout)
            }

            // The other scheme icons follow, also at most 4 per row. If any Mada icon exists,
            // these rows wrap their content and align to the start. Otherwise they fill the width
            // and center their icons.
            visaMasterViews.chunked(4).forEach {
                val horizontalLayout = LinearLayout(activity)
                val visaMasterViewsParams = LinearLayout.LayoutParams(if (maInsertViews.isNotEmpty()) {
                    LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    LinearLayout.LayoutParams.MATCH_PARENT
                }, LinearLayout.LayoutParams.WRAP_CONTENT)
                visaMasterViewsParams.bottomMargin = 45

                horizontalLayout.layoutParams = visaMasterViewsParams
                horizontalLayout.orientation = LinearLayout.HORIZONTAL
                horizontalLayout.gravity =
                    if (maInsertViews.isNotEmpty()) Gravity.START else Gravity.CENTER

                it.forEach {
                    val imageView = ImageView(activity)
                    imageView.layoutParams = params
                    imageView.setImageDrawable(it)
                    horizontalLayout.addView(imageView)
                }
                linearLayout?.addView(horizontalLayout)
            }
        } else {
            linearLayout?.visibility = View.GONE
            imageView?.visibility = View.VISIBLE
        }
    }

    /**
     * Converts the SDK's supported card schemes into CardType codes in the SDK's order, so the
     * result uses the same codes as the login string. Schemes with no branch are dropped, and
     * duplicates are kept.
     */
    private fun getCardSchemeTypes(): MutableList<Int> {
        val cardSchemes = mutableListOf<Int>()
        val supportedCardSchemes = SdkManager.getInstance().supportedCardSchemes

        supportedCardSchemes.forEach { scheme ->
            when(scheme) {
                SdkManager.CardScheme.WrapperCardSchemeVisa -> {
                    cardSchemes.add(CardType.CardTypeVisa.code)
                }

                SdkManager.CardScheme.WrapperCardSchemeMaster -> {
                    cardSchemes.add(CardType.CardTypeMaster.code)
                }

                SdkManager.CardScheme.WrapperCardSchemeAmex -> {
                    cardSchemes.add(CardType.CardTypeAmex.code)
                }

                SdkManager.CardScheme.WrapperCardSchemeJcb -> {
                    cardSchemes.add(CardType.CardTypeJcb.code)
                }

                SdkManager.CardScheme.WrapperCardSchemeCup -> {
                    cardSchemes.add(CardType.CardTypeUnionPay.code)
                }

                SdkManager.CardScheme.WrapperCardSchemeMccs -> {
                    cardSchemes.add(CardType.CardTypeMccs.code)
                }

                SdkManager.CardScheme.WrapperCardSchemeVccs -> {
                    cardSchemes.add(CardType.CardTypeVccs.code)
                }

                SdkManager.CardScheme.WrapperCardSchemeDiscover -> {
                    cardSchemes.add(CardType.CardTypeDiscover.code)
                }

                SdkManager.CardScheme.WrapperCardSchemeMada -> {
                    cardSchemes.add(CardType.CardTypeMada.code)
                }

                else -> Unit
            }
        }

        return cardSchemes
    }

    /**
     * Requires paymentMethods to be non-null and to contain at least one card payment method;
     * otherwise the !! or the [0] index throws. Stores the filtered mode list in
     * SessionState.paymentModes, shows or hides the more-options container, and returns one row
     * for each mode that passes the filters below.
     */
    private fun buildMoreOptions(): Array<CardPaymentMoreOptionSelectionVO> {
        val moreOptionArrayList = ArrayList<CardPaymentMoreOptionSelectionVO>()
        val cardPayment = paymentMethods!!
            .filter {
                it.paymentMethodValue.equals(
                    PaymentMethodType.PaymentMethodTypeCardPayment.typeName
                )
            }

        // Only the first matching card payment method is used, and its one-time mode is removed,
        // as in onViewCreated.
        SessionState.getInstance().paymentModes =
            cardPayment[0].paymentModeList
                ?.filter {
                    it.paymentModeId != PaymentModeType.PaymentModeTypeCardOneTimePayment.modeId
                }

        // SHOW/HIDE More Option
        constraintLayout?.let {
            // A null list gives null == false, which is false, so the container is hidden for both
            // a null and an empty list.
            it.visibility =
                if (SessionState.getInstance().paymentModes?.isNullOrEmpty() == false) View.VISIBLE
                else View.GONE
        }

        // Throws when SessionState.getInstance().paymentModes is null.
        for (pmVO: PaymentModeVO in SessionState.getInstance().paymentModes!!) {
            // The loop only runs when the list has items, so pm_id is the mode's own id here.
            val pm_id = if (SessionState.getInstance().paymentModes.isNullOrEmpty()
                    .not()
            ) pmVO.paymentModeId else ""
            val paymentMode = PaymentModeType.fromModeId(pm_id)
            // Modes with no listed icon get 0, which the FassBayar check below uses to drop them.
            var pm_icon: Int = when (paymentMode) {
                PaymentModeType.PaymentModeTypeCardRecurringPayment -> R.drawable.ic_card_recurring_payment
                PaymentModeType.PaymentModeTypeCardRefundPayment -> R.drawable.ic_card_refund_payment
                PaymentModeType.PaymentModeTypeCardVoidPayment -> R.drawable.ic_card_void_payment
                PaymentModeType.PaymentModeTypeCardInstallmentPayment -> R.drawable.ic_card_installment_payment
                PaymentModeType.PaymentModeTypeCardCashOut -> R.drawable.ic_card_cash_out
                PaymentModeType.PaymentModeTypeCardQuickChip -> R.drawable.ic_card_quick_chip
                else -> 0
            }

            if (AppFeature.MatchRefundNonCardPresent.isSupported() && PaymentModeType.fromModeId(pm_id) == PaymentModeType.PaymentModeTypeCardRefundPayment) {
                pm_icon = R.drawable.ic_qr_pay
            }

            // A recurring-payment mode is listed only when the user session has tags. Every other
            // mode passes this check.
            if (PaymentModeType.fromModeId(pm_id) != PaymentModeType.PaymentModeTypeCardRecurringPayment || UserSession.getInstance().userTags != null) {
                // The condition is true only when the application identifier is FassBayar and the
                // mode has no icon (pm_icon is 0), so only such modes are skipped. Other
                // applications list modes even with icon 0.
                if (AppInitializer.configuration2.applicationIdentifier == ApplicationIdentifier.FassBayar.value && (AppInitializer.configuration2.applicationIdentifier !=  ApplicationIdentifier.FassBayar.value || pm_icon == 0)) continue
                // The label comes from SSMPOSApp.getPaymentTypeLabel using the mode id and the
                // mode's own value.
                moreOptionArrayList.add(
                    CardPaymentMoreOptionSelectionVO(
                        true,
                        RecyclerViewSelectionRowButton.RightArrowButton,
                        pmVO,
                        SSMPOSApp.getPaymentTypeLabel(pm_id, pmVO.paymentModeValue),
                        null,
                        pm_icon,
                        false
                    )
                )
            }
        }

        return moreOptionArrayList.toTypedArray()
    }

    /**
     * Refuses to start when fast tap is unsupported and mPOS cannot be used, either because it is
     * unsupported or because neither Bluetooth is enabled nor the device manager reports support.
     * In that case it shows an alert. Otherwise it sets up a one-time card payment, shows a
     * loading view, and continues only if attestation reports true.
     */
    private fun startPayment() {
        if (!UserSession.getInstance().isFastTapSupported && !(UserSession.getInstance().isMposSupported && (BaseDeviceManager.getInstance().isBluetoothEnabled || BaseDeviceManager.getInstance().isSupported))) {
            // Dismissing the alert reports the error to a pending third-party request, if any.
            AlertDialogManager.show3(SSMPOSApp.getActiveContext(),
                { buttonType, buttonIndex -> showNotSupportedError(buttonIndex) },
                AlertDialogType.AlertDialogTypeSingleAction,
                1032,
                getString(R.string.app_name),
                getString(R.string.ALERT_PAYMENT_ERROR_NOT_SUPPORTED),
                getString(R.string.ALERT_BTN_OK),
                null)

        } else {
            // Session fields are cleared and a new one-time selection is set up before
            // attestation, so the callback's navigation works on this payment.
            SessionState.resetFields()
            setupOneTimePaymentMode()
            LoadingViewDialog.show(
                (SSMPOSApp.getActiveContext()), R.style.Animation_Fade_In
            )
            AttestationDialogs.attest2(SSMPOSApp.getActiveContext() as Activity,
                { result: Boolean?, code: Int, msg: String?, highlight: List<ELNOZOSuggestedAction>? ->
                    LoadingViewDialog.dismiss()
                    // A false or null attestation result only dismisses the loading view. No
                    // navigation follows.
                    if (result == true) {
                        // With the reader not paused and Bluetooth or device support available,
                        // the reader connection screen opens first, and its result returns through
                        // onActivityResult.
                        if (BaseDeviceManager.getInstance().isPaused.not() && (BaseDeviceManager.getInstance().isBluetoothEnabled || BaseDeviceManager.getInstance().isSupported)) {
                            navigateByResultCode(5036)
                        } else if (AppFeature.PreCheckReaderBattery.isSupported() && BaseDeviceManager.getInstance().isPaused && BaseDeviceManager.getInstance().batteryLevel != -1) {
                            val alertDialog = buildLowBatteryDialog("btnAcceptCardPaymentOnClicked")
                            alertDialog?.create()?.show() ?: navigateByResultCode(
                                5016
                            )
                        } else {
                            navigateByResultCode(
                                5016
                            )
                        }
                    }
                }, false, AppFeature.BackgroundAttestation.isSupported().not()
            )
        }
    }

    /**
     * buttonIndex is unused. A status of "0" with the not-supported message goes to the
     * third-party caller only when a request is pending.
     */
    private fun showNotSupportedError(buttonIndex: Int) {
        if (SessionState.getInstance().thirdPartyRequest != null) {
            ThirdPartyIntegrationManager.sendStatus(
                "0", getString(R.string.ALERT_PAYMENT_ERROR_NOT_SUPPORTED)
            )
        }
    }

    /**
     * Replaces any previous selection with a card one-time payment and mirrors the method and
     * request id into PaymentState.
     */
    private fun setupOneTimePaymentMode() {
        SessionState.getInstance().paymentSession = PaymentSelection()

        SessionState.getInstance().paymentSession?.apply {
            paymentMethodType = PaymentMethodType.PaymentMethodTypeCardPayment
            paymentModeType = PaymentModeType.PaymentModeTypeCardOneTimePayment
            reference = PaymentModeType.PaymentModeTypeCardOneTimePayment.modeId
        }

        // Set payment method & operation mode
        PaymentState.getInstance().setPaymentMethod(PaymentMethodType.PaymentMethodTypeCardPayment)
        PaymentState.getInstance()
            .setRequestId(PaymentModeType.PaymentModeTypeCardOneTimePayment.modeId)

        // The paymentModeType was just set to one-time, so a pending third-party request gets
        // ActionTypePayment here. The other branches map the remaining modes.
        if (ThirdPartyIntegrationManager.hasRequest()) {
            val request = SessionState.getInstance().thirdPartyRequest
            request?.actionType = when (SessionState.getInstance().paymentSession?.paymentModeType) {
                PaymentModeType.PaymentModeTypeCardOneTimePayment -> ActionType.ActionTypePayment
                PaymentModeType.PaymentModeTypeCardRecurringPayment -> ActionType.ActionTypeRecurringPayment
                PaymentModeType.PaymentModeTypeCardInstallmentPayment -> ActionType.ActionTypeInstallmentPayment
                PaymentModeType.PaymentModeTypeCardRefundPayment -> ActionType.ActionTypeRefund
                else -> null
            }
        }
    }

    /**
     * Maps a returned result code to the next screen. Codes other than 5001, 5036 and 5016 are
     * ignored, including the platform's OK and cancelled results.
     */
    private fun onActivityResult(result: ActivityResult) {
        // A returned 5001 reopens the login screen through navigateByResultCode.
        if (result.resultCode == 5001) {
            navigateByResultCode(result.resultCode)
        } else if (result.resultCode == 5036) {
            // After the reader screen returns 5036, nothing happens unless the device manager is
            // paused. A refund then goes to the login screen, and any other mode clears the
            // session and opens the payment screen.
            if (BaseDeviceManager.getInstance().isPaused) {
               val isShowAdminDialog =  SessionState.getInstance()
               if (isShowAdminDialog.paymentSession?.paymentModeType != PaymentModeType.PaymentModeTypeCardRefundPayment) {
                  SessionState.resetFields()
                  navigateByResultCode(5016)
              } else {
                  navigateByResultCode(5001)
              }
            }
        } else if (result.resultCode == 5016) {
            // With a match-refund feature on and a refund selected, the reference-number screen
            // opens instead and the session is kept. Every other case clears the session and opens
            // the payment screen.
            if (AppFeature.MatchRefund.isSupported() || AppFeature.MatchRefundNonCardPresent.isSupported()) {
                val isMatchedRefund =  SessionState.getInstance()
                if(isMatchedRefund.paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardRefundPayment) {
                    navigateByResultCode(5046)
                    return
                }
            }
            SessionState.resetFields()
            navigateByResultCode(5016)
        }
    }

    /**
     * Returns a builder only below 25%: levels under 10 get the low-battery theme and message 1,
     * and 10 to 24 get the default theme and message 2. For example, 5 gives message 1, 15 gives
     * message 2, and 30 gives null. The level is formatted into the message. Neither dialog can be
     * cancelled, so the dismiss button is the only way to close it.
     */
    private fun buildLowBatteryDialog(checkAt: String): AlertDialog.Builder? {
        val battery = BaseDeviceManager.getInstance().batteryLevel
        var dialogBuilder: AlertDialog.Builder? = null
        if (battery < 10) {
            dialogBuilder = AlertDialog.Builder(activity, R.style.AlertDialogThemeLowBattery)
                .setTitle(getString(R.string.ALERT_READER_LOW_BATTERY_TITLE_1))
                .setMessage(getString(R.string.ALERT_READER_LOW_BATTERY_MSG_1, battery))
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.ALERT_BTN_DISMISS)
                ) { dialog, which ->
                    onLowBatteryCardDismiss(
                        checkAt,
                        dialog,
                        which
                    )
                }
        } else if (battery in 10..24) {
            dialogBuilder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.ALERT_READER_LOW_BATTERY_TITLE_1))
                .setMessage(getString(R.string.ALERT_READER_LOW_BATTERY_MSG_2, battery))
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.ALERT_BTN_DISMISS)
                ) { dialog, which -> onLowBatteryDismiss(checkAt, dialog, which) }
        }
        return dialogBuilder
    }

    /**
     * For the checkAt value passed from startPayment, dismissing continues to the payment screen.
     * Any other value only closes the dialog.
     */
    private fun onLowBatteryDismiss(checkAt: String?, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        when (checkAt) {
            "btnAcceptCardPaymentOnClicked" -> navigateByResultCode(
                5016
            )
        }
    }

    /**
     * Same behavior as onLowBatteryDismiss; this handler serves the dialog shown below 10%.
     */
    private fun onLowBatteryCardDismiss(checkAt: String?, dialog: DialogInterface, which: Int) {
        dialog.dismiss()

        when (checkAt) {
            "btnAcceptCardPaymentOnClicked" ->
                navigateByResultCode(
                    5016
                )
        }
    }

    /**
     * Codes not listed here do nothing. The login, reader and reference-number screens are launched for a
     * result so they return to onActivityResult.
     */
    private fun navigateByResultCode(resultCode: Int) {
        // All target intents are built from SSMPOSApp.getActiveContext() rather than from this
        // fragment's context.
        when (resultCode) {
            // Opens a LoginActivity of type LoginActivityTypeLoginLevel2, with 5013 passed as the
            // calling-activity code.
            5001 -> {
                val intent = Intent(SSMPOSApp.getActiveContext(), LoginActivity::class.java)
                intent.putExtra(
                    "Login_Activity_Type",
                    LoginActivity.LoginActivityType.LoginActivityTypeLoginLevel2
                )
                intent.putExtra(
                    "From_Activity_Code",
                    5013
                )
                resultLauncher.launch(intent)
            }
            // Opens the Bluetooth connection screen in its reader state, with the notification
            // option set to false.
            5036 -> {
                // The reader screen answers 5036 once a reader is connected.
                val intent = Intent(SSMPOSApp.getActiveContext(), ConnectBluetoothActivity::class.java)
                intent.putExtra(
                    "Settings_Menu_Activity_State",
                    SettingsMenuActivity.SettingsMenuState.SettingsMenuReader
                )
                intent.putExtra("Connect_Bluetooth_Is_Show_Notification", false)
                resultLauncher.launch(intent)
            }
            5046 -> {
                // Match Refund
                val intent =
                    Intent(SSMPOSApp.getActiveContext(), EnterReferenceNoActivity::class.java)
                intent.putExtra(
                    "MATCHED_REFUND",
                    EnterReferenceNoFragment.FragmentType.EnterReferenceNoFragmentFragmentTypeRefund
                )
                resultLauncher.launch(intent)
            }
            5016 -> {
                val intent =
                    Intent(SSMPOSApp.getActiveContext(), PaymentMainActivity::class.java)
                // Started from SSMPOSApp.getActiveContext() rather than through resultLauncher, so no
                // result reaches onActivityResult.
                SSMPOSApp.getActiveContext().startActivity(intent)
            }
            // Switches the main tabs to transaction history instead of starting an activity.
            5017 -> {
                ViewControlManager.openTab(ViewControlManager.TabType.SSMPOSTabTypeTransactionHistory)
            }
        }
    }

    /**
     * Replaces the session selection with the tapped mode; a null item gives a null reference and
     * whatever fromModeId returns for null. The payment method is always set to card, so the outer
     * check always passes. The branch order decides the route: reader connection when the device
     * manager is not paused, then refund, then void, then everything else.
     */
    private fun handlePaymentModeSelected(selectedItem: PaymentModeVO?) {
        SessionState.getInstance().paymentSession = PaymentSelection()

        SessionState.getInstance().paymentSession?.apply {
            paymentMethodType = PaymentMethodType.PaymentMethodTypeCardPayment
            paymentModeType = PaymentModeType.fromModeId(selectedItem?.paymentModeId)
            reference = selectedItem?.paymentModeId
        }
        if (SessionState.getInstance().paymentSession?.paymentMethodType
            == PaymentMethodType.PaymentMethodTypeCardPayment
        ) {
            if (BaseDeviceManager.getInstance().isPaused.not()) {
                // The selection is kept, so onActivityResult can read the mode when the reader
                // screen returns 5036.
                navigateByResultCode(5036)
            } else if (SessionState.getInstance().paymentSession?.paymentModeType
                    == PaymentModeType.PaymentModeTypeCardRefundPayment) {
                // A refund keeps its selection and goes either straight to the payment screen or
                // first to login, depending on RefundWithLoginAdmin.
                if (AppFeature.RefundWithLoginAdmin.isSupported()) navigateByResultCode(
                    5016
                )
                else navigateByResultCode(5001)
            } else if (SessionState.getInstance().paymentSession?.paymentModeType == PaymentModeType.PaymentModeTypeCardVoidPayment) {
                // A void clears the session and goes to the transaction history tab.
                SessionState.resetFields()
                navigateByResultCode(5017)
            } else {
                SessionState.resetFields()
                navigateByResultCode(5016)
            }
        }
    }

    /**
     * A GridLayoutManager is also a LinearLayoutManager, so the current grid is reused and
     * switched to horizontal. A new manager is created only when none is set or the current one is
     * of another type.
     */
    private fun createLayoutManager(orientation: Int): LinearLayoutManager {
        val manager = recyclerView?.layoutManager as? LinearLayoutManager ?: LinearLayoutManager(
                SSMPOSApp.getActiveContext())

        manager.orientation = LinearLayoutManager.HORIZONTAL

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            manager.orientation = LinearLayoutManager.HORIZONTAL
        }

        return manager
    }
}
