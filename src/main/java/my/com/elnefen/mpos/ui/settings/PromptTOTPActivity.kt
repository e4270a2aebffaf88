/*
 * Shows the current time-based token with a countdown bar, a numbered list of validation steps
 * built at runtime, and a button that opens the SDK's verification URL. The token is fetched in
 * onResume and again whenever the timer bar fires its event. Each fetch restarts the countdown to
 * the end of the current 30-second window. The timer is cancelled in onStop and restarted by the
 * next onResume, so it only runs while the screen is visible. Long-pressing the token copies it to
 * the clipboard.
 */
package my.com.elnefen.mpos.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import valbeno.wrapper.SdkManager
import my.com.elnefen.SSMobileUIComponent.widget.progressBar.TimerProgressBar
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import java.util.Date

class PromptTOTPActivity: MPOSAppBaseActivity() {
  private var containerLayout: ConstraintLayout? = null
  private var startValidateButton: MaterialButton? = null
  private var tokenTimerBar: TimerProgressBar? = null
  private var tokenView: TextView? = null

  private fun copyTokenToClipboard() {
    // If the clipboard service is unavailable, nothing is copied, but the snackbar is still shown.
    val clipboard : ClipboardManager? = getSystemService(ClipboardManager::class.java)
    val clip = ClipData.newPlainText("totp", this.tokenView?.text)
    clipboard?.setPrimaryClip(clip)
    Snackbar.make(findViewById(android.R.id.content), R.string.SETTINGS_TOKEN_COPIED_MSG, Snackbar.LENGTH_SHORT).show()
  }

  private fun bindViews() {
    this.containerLayout = findViewById(R.id.layout_validate_app_container)
    this.startValidateButton = findViewById(R.id.btn_start_validate_app)
    this.tokenTimerBar = findViewById(R.id.prgb_token_validity_bar)
    this.tokenView = findViewById(R.id.tv_token)
  }

  /**
   * Adds one text view per string, with a 1-pixel grey separator below every step except the last,
   * so six steps get five separators. Each step is pinned below the previous separator.
   */
  private fun addValidationSteps() {
    val lineIds = mutableListOf<Int>()
    val stringResourceIds = listOf(
      R.string.SETTINGS_VALIDATE_APP_GENUINE,
      R.string.SETTINGS_VALIDATE_APP_HTTPS,
      R.string.SETTINGS_VALIDATE_APP_CERT,
      R.string.SETTINGS_VALIDATE_APP_TOKEN_PROMPT,
      R.string.SETTINGS_VALIDATE_APP_STATUS_PROMPT,
      R.string.SETTINGS_LONG_PRESS_COPY_PROMPT,
    )
    stringResourceIds.forEachIndexed { index, resourceId ->
      val tv = TextView(this)
      tv.id = View.generateViewId()
      tv.setTextAppearance(R.style.TextStyle_General_Dark_Grey)
      // Each string is formatted with its 1-based position, so the third entry receives 3.
      tv.text = this.resources.getString(resourceId, index + 1)
      tv.setPadding(20, 35, 20, 35)
      tv.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
      this.containerLayout?.addView(tv)

      var line: LinearLayout? = null
      // A separator is added for every step except the last, so lineIds[index - 1] exists for
      // every index above 0.
      if ((index < stringResourceIds.lastIndex)) {
        line = LinearLayout(this)
        line.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        line.setBackgroundColor(ContextCompat.getColor(this, R.color.general_grey_border))
        line.orientation = LinearLayout.VERTICAL
        line.id = View.generateViewId()
        lineIds.add(line.id)
        this.containerLayout?.addView(line)
      }

      val constraintSet = ConstraintSet()
      // Cloning the current layout keeps the constraints applied in earlier iterations when this
      // set is applied.
      constraintSet.clone(this.containerLayout)
      constraintSet.connect(tv.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
      constraintSet.connect(tv.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)

      // Each step sits below the separator line of the previous step
      if (index > 0) {
        constraintSet.connect(tv.id, ConstraintSet.TOP, lineIds[index - 1], ConstraintSet.BOTTOM)
      }
      else {
        constraintSet.connect(tv.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
      }

      line?.let {
        constraintSet.connect(it.id, ConstraintSet.TOP, tv.id, ConstraintSet.BOTTOM)
        constraintSet.connect(it.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(it.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
      }

      constraintSet.applyTo(this.containerLayout)
    }
  }

  private fun setupListeners() {
    this.addValidationSteps()
    // refreshToken restarts the countdown, so each timer event starts the next cycle.
    this.tokenTimerBar?.setTimerProgressBarEvent { this.refreshToken() }
    this.tokenView?.setOnLongClickListener {
      this.copyTokenToClipboard()
      // Returning true consumes the long press.
      true
    }
  }

  private fun setStartButtonListener() {
    this.startValidateButton?.setOnClickListener {
      val intent = Intent(Intent.ACTION_VIEW)
      // NO_HISTORY keeps the opened page off the back stack, and NEW_TASK starts it in its own
      // task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      intent.data = Uri.parse(SdkManager.getInstance().pinCallback.verifyTOTPURL)
      startActivity(intent)
    }
  }

  /**
   * Worked example: 12,345 ms into the current window, the countdown is set to 30000 - 12345 =
   * 17655 ms, so it ends when the token changes.
   */
  private fun refreshToken() {
    val currentToken = SdkManager.getInstance().pinCallback.getCurrentTOTP(this)
    this.tokenView?.text = currentToken
    // Count down to the end of the current 30-second token window
    this.tokenTimerBar?.startCountDown((30 * 1000) - (Date().time % (30 * 1000)).toInt())
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    this.setContentView(R.layout.activity_prompt_totp)
    this.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)

    this.bindViews()
    this.setupListeners()
    this.setStartButtonListener()
  }

  override fun onResume() {
    super.onResume()
    // Fetching on every resume restarts the timer cancelled in onStop and shows a current token
    // after returning from the verification page.
    this.refreshToken()
  }

  override fun onStop() {
    super.onStop()
    // Stops timer events while the screen is not visible.
    this.tokenTimerBar?.cancelTimer()
  }
}
