// Stands in for the view properties that the Kotlin Android Extensions plugin (kotlinx.android.synthetic,
// not available to Kotlin 2.x) generated for layout activity_support_custom: each finds its view by id in the
// activity.
package kotlinx.android.synthetic.main.activity_support_custom

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.baiduri.tap2pay.R

val Activity.brandIcon: ImageView? get() = findViewById(R.id.brandIcon)
val Activity.emailText: TextView get() = findViewById(R.id.emailText)
val Activity.phoneRow: LinearLayout get() = findViewById(R.id.phoneRow)
val Activity.phoneText: TextView get() = findViewById(R.id.phoneText)
val Activity.tidRow: LinearLayout get() = findViewById(R.id.tidRow)
val Activity.midRow: LinearLayout get() = findViewById(R.id.midRow)
val Activity.websiteRow: LinearLayout get() = findViewById(R.id.websiteRow)
val Activity.statusRow: LinearLayout get() = findViewById(R.id.statusRow)
