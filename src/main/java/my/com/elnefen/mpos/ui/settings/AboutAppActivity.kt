/*
 * Shows the app name and version and, when the configuration allows it, the backend service name
 * and version taken from ELNOZOService. The verify button opens PromptTOTPActivity. onCreate binds
 * the views before filling them and wiring the button, because both steps reach the views through
 * nullable fields and would silently do nothing if the views were not bound.
 */
package my.com.elnefen.mpos.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.setup.AppInitializer
import com.baiduri.tap2pay.R
import com.google.android.material.button.MaterialButton
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import elnozo.ELNOZOService

class AboutAppActivity : MPOSAppBaseActivity() {
  private var verifyButton: MaterialButton? = null
  private var appNameView: TextView? = null
  private var appVersionView: TextView? = null
  private var backendNameView: TextView? = null
  private var backendVersionView: TextView? = null

  // MARK: Binders
  private fun bindViews() {
    this.appNameView = this@AboutAppActivity.findViewById(R.id.lbl_app_name_value)
    this.appVersionView = this@AboutAppActivity.findViewById(R.id.lbl_app_version_value)
    this.backendNameView = this@AboutAppActivity.findViewById(R.id.lbl_backend_name_value)
    this.backendVersionView = this@AboutAppActivity.findViewById(R.id.lbl_backend_version_value)
    this.verifyButton = this@AboutAppActivity.findViewById(R.id.btn_verify_app)
  }

  // Populate all views
  private fun populateInfo() {
    // Populate app information
    this.appVersionView?.text = resources.getString(R.string.SETTINGS_INFORMATION_APP_VERSION_VALUE, "1.0.6.48")
    this.appNameView?.text = resources.getString(R.string.app_name)

    // The backend section is made visible and filled only when this flag is on; otherwise the
    // views keep whatever the layout gives them.
    if (AppInitializer.configuration2.isBackendInfoEnabled) {
      val layout: LinearLayout = findViewById(R.id.layout_backend_information)
      layout.visibility = View.VISIBLE
      this.backendNameView?.text = ELNOZOService.getInstance().serviceAppName
      this.backendVersionView?.text = ELNOZOService.getInstance().serviceAppVersion
    }

    // The verify button is shown on every visit, whatever the configuration flag is.
    this.verifyButton?.visibility = View.VISIBLE
  }

  private fun setupVerifyButton() {
    this.verifyButton?.setOnClickListener {
      // Starts the token screen without extras; this activity stays on the back stack underneath
      // it.
      val intent = Intent(this@AboutAppActivity, PromptTOTPActivity::class.java)
      this.startActivity(intent)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    this.setContentView(R.layout.activity_about_app)
    this.setAppBarLeftButton(MPOSAppBaseActivity.AppBarLeftButton.BACK)

    this.bindViews()
    this.populateInfo()
    this.setupVerifyButton()
  }

}
