package kotlinx.android.synthetic.main.fragment_transaction_history_bottom_sheet_dialog.view

/*
 * Stands in for the Kotlin Android Extensions synthetic properties of
 * R.layout.fragment_transaction_history_bottom_sheet_dialog (the plugin does not run with Kotlin 2.x):
 * each property finds its view by id below the view it is read on.
 */

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.baiduri.tap2pay.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

val View.mtvTransactionStatusText: TextView get() = findViewById(R.id.mtvTransactionStatusText)

val View.mtvTotalLabel: TextView get() = findViewById(R.id.mtvTotalLabel)

val View.mtvTotalAmount: TextView get() = findViewById(R.id.mtvTotalAmount)

val View.mclCardLayout: ConstraintLayout get() = findViewById(R.id.mclCardLayout)

val View.mtvCardPayment: TextView get() = findViewById(R.id.mtvCardPayment)

val View.mrlQrContainer: RelativeLayout get() = findViewById(R.id.mrlQrContainer)

val View.mllOptionsContainer: LinearLayout get() = findViewById(R.id.mllOptionsContainer)

val View.mllRefund: LinearLayout get() = findViewById(R.id.mllRefund)

val View.mllPrintReceipt: LinearLayout get() = findViewById(R.id.mllPrintReceipt)

val View.fabRefund: FloatingActionButton get() = findViewById(R.id.fabRefund)

val View.fabVoid: FloatingActionButton get() = findViewById(R.id.fabVoid)

val View.fabResend: FloatingActionButton get() = findViewById(R.id.fabResend)

val View.mclBottomLayout: ConstraintLayout get() = findViewById(R.id.mclBottomLayout)
