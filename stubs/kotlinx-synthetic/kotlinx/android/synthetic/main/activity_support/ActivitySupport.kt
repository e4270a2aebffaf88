// Stands in for the view properties that the Kotlin Android Extensions plugin (kotlinx.android.synthetic,
// not available to Kotlin 2.x) generated for layout activity_support: each finds its view by id in the activity.
package kotlinx.android.synthetic.main.activity_support

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.baiduri.tap2pay.R

/**
 * Each of these getters calls findViewById on every access, unlike the Kotlin Android Extensions
 * plugin, whose synthetic properties keep looked-up views in a per-activity cache.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.versionLabel: TextView get() = findViewById(R.id.versionLabel)
val Activity.tidMidLayout: LinearLayout get() = findViewById(R.id.tidMidLayout)
val Activity.tidLayout: LinearLayout get() = findViewById(R.id.tidLayout)
val Activity.tidLabel: TextView get() = findViewById(R.id.tidLabel)
val Activity.tidText: TextView get() = findViewById(R.id.tidText)
val Activity.midText: TextView get() = findViewById(R.id.midText)
val Activity.instructionLayout: LinearLayout get() = findViewById(R.id.instructionLayout)
val Activity.instructionText: TextView get() = findViewById(R.id.instructionText)
val Activity.noticeLabel: TextView get() = findViewById(R.id.noticeLabel)
val Activity.sectionDivider: View get() = findViewById(R.id.sectionDivider)
val Activity.transactionLayout: LinearLayout get() = findViewById(R.id.transactionLayout)
val Activity.transactionDescription: TextView get() = findViewById(R.id.transactionDescription)
val Activity.transactionDivider: View get() = findViewById(R.id.transactionDivider)
val Activity.userManualRow: LinearLayout get() = findViewById(R.id.userManualRow)
val Activity.userManualButton: Button? get() = findViewById(R.id.userManualButton)
