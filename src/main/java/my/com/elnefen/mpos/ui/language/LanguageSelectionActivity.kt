/*
 * Shows one row for each language in the configuration's comma-separated supported list, with each
 * row labelled by the language's name in that language. Tapping a row stores the language code as
 * the session locale. The activity then goes to login if the session had no locale when the
 * activity was created, and to the payment tab otherwise. In both cases the activity then
 * finishes.
 */
package my.com.elnefen.mpos.ui.language

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config2.UserSession
import app.pelrefen.setOnSafeClickListener
import app.navigation.ViewControlManager
import app.setup.AppInitializer
import com.baiduri.tap2pay.R
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton
import my.com.elnefen.mpos.model.vo.modelVo.LanguageSelectionRowModelVO
import my.com.elnefen.mpos.ui.base.MPOSAppBaseActivity
import my.com.elnefen.mpos.ui.login.LoginActivity
import java.util.Locale

class LanguageSelectionActivity : MPOSAppBaseActivity() {

    private var languageRecyclerView: RecyclerView? = null
    private var languageSelectionRecyclerViewAdapter: RecyclerView.Adapter<*>? = null
    private var languageSelectionRecyclerViewManager: RecyclerView.LayoutManager? = null

    /**
     * Evaluated once, when the activity instance is built. confirmLanguage sets the locale before
     * reading this flag, but the flag still reflects the state at creation.
     */
    private val loginRequired = UserSession.getInstance().locale == null

    inner class LanguageAdapter(private val rows: Array<LanguageSelectionRowModelVO>) :
        RecyclerView.Adapter<LanguageAdapter.RowViewHolder>() {

        /**
         * Both branches make a tap on the row select that row's language. NoButton additionally
         * hides the right arrow.
         */
        @Override
        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val tvRowName = holder.view.findViewById<TextView>(R.id.lbl_row_name)
            tvRowName!!.text = rows[position].rowTitle

            val rightButton = rows[position].rightButton
            when (rightButton) {

                RecyclerViewSelectionRowButton.NoButton -> {
                    val buttonArrowRight= holder.view.findViewById<ImageView>(R.id.image_arrow_right)
                    buttonArrowRight!!.visibility = View.GONE

                    holder.view.setOnSafeClickListener() {
                        selectLanguage(this@LanguageSelectionActivity, rows[position].language)
                    }

                }

                else -> {
                    holder.view.setOnSafeClickListener() {
                        selectLanguage(this@LanguageSelectionActivity, rows[position].language)
                    }

                }
            }
        }

        @Override
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val view: View = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.viewholder_language_selection_row, parent, false)
            return RowViewHolder(view)
        }

        @Override
        override fun getItemCount(): Int {
            return rows.size
        }

        inner class RowViewHolder(val view : View) : RecyclerView.ViewHolder(view)
    }

    /**
     * Builds rows in the order the codes appear in the configuration, and every row gets a
     * right-arrow button.
     */
    private fun buildLanguageRows(): Array<LanguageSelectionRowModelVO> {
        val availableLanguages = AppInitializer.configuration2.supportedLanguages.split(",")
        val languageRows = mutableListOf<LanguageSelectionRowModelVO>()

        for (eachLanguage in availableLanguages) {
            // A leading, trailing or doubled comma yields an empty entry, which is skipped here
            // rather than becoming a blank row.
            if (eachLanguage.isEmpty()) {
                continue
            }

            val language= eachLanguage
            val rowTitle: String // language full name

            // Naming the locale in its own language gives, for example, "français" for "fr"
            // whatever the device language is.
            val locale = Locale(language)
            var displayLanguage: String? = locale.getDisplayLanguage(locale)

            rowTitle = displayLanguage.toString()

            languageRows.add(LanguageSelectionRowModelVO(language, rowTitle, RecyclerViewSelectionRowButton.RightArrowButton))
        }

        return languageRows.toTypedArray()
    }

    private fun selectLanguage(activity: LanguageSelectionActivity, language: String) {
        activity.confirmLanguage(language)
    }

    /**
     * The locale is stored first, so the next screen already sees the chosen language.
     */
    private fun confirmLanguage(language: String) {
        UserSession.getInstance().locale = language

        if (loginRequired) {
            ViewControlManager.rootModuleType = ViewControlManager.RootModuleType.SSMPOSRootModuleTypeLogin
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // This branch runs only when loginRequired is true, so the extra is always true here.
            intent.putExtra("Login_Prompt_Fingerprint", loginRequired)
            startActivityForResult(intent, 5001)
        } else {
            ViewControlManager.openPaymentTab()
        }

        // Runs on both paths, so this screen never stays in the back stack after a choice.
        finish()
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_language_selection);

        // With no prior locale, no back button is shown.
        setAppBarLeftButton(if (loginRequired) MPOSAppBaseActivity.AppBarLeftButton.HIDE else MPOSAppBaseActivity.AppBarLeftButton.BACK)

        val languageRows = buildLanguageRows()
        // An empty language list leaves no adapter attached and hides the list.
        if (languageRows.isNotEmpty()) {
            languageSelectionRecyclerViewAdapter = LanguageAdapter(languageRows)
            languageSelectionRecyclerViewManager = LinearLayoutManager(this)
            languageRecyclerView = findViewById<RecyclerView>(R.id.language_list_recycler_view)
            languageRecyclerView!!.setHasFixedSize(true)
            languageRecyclerView!!.layoutManager = languageSelectionRecyclerViewManager
            languageRecyclerView!!.adapter = languageSelectionRecyclerViewAdapter
        } else {
            findViewById<RecyclerView>(R.id.language_list_recycler_view).visibility = View.GONE
        }

    }
}
