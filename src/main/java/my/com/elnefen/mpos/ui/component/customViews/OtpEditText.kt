package my.com.elnefen.mpos.ui.component.customViews

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.baiduri.tap2pay.R

/**
 * Edit field that draws its own row of underlined boxes, one character per box. The background is
 * cleared in initStyle, so only these lines show.
 */
class OtpEditText : AppCompatEditText {

    private var linePaint: Paint? = null

    private var clickListener: OnClickListener? = null

    /**
     * Gap between two adjacent boxes, scaled by the screen density.
     * A negative value leaves one box width between adjacent boxes.
     */
    private var spacing = 24f

    /**
     * Number of boxes drawn, taken from maxLength.
     */
    private var boxCount = 6f

    /**
     * Gap between the drawn text and the line below it, scaled by the screen density.
     */
    private var textBottomOffset = 8f
    /**
     * Sets boxCount in initStyle. Characters past this count are never drawn, because onDraw only
     * loops over boxCount boxes.
     */
    private val maxLength = 6

    /**
     * Stroke width of the line under each box, scaled by the screen density.
     */
    private var strokeWidth = 0f

    /**
     * strokeWidth is set before initStyle because initStyle multiplies it by the screen density.
     */
    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs) {
        strokeWidth = 2f
        initStyle(context)
    }

    private fun initStyle(context: Context) {
        val multi = context.resources.displayMetrics.density
        strokeWidth *= multi
        linePaint = Paint(this.paint)
        linePaint!!.setStrokeWidth(strokeWidth)
        linePaint!!.setColor(ContextCompat.getColor(context, R.color.colorBlack))
        this.setBackgroundResource(0)

        //Spacing
        spacing *= multi
        //Bottom offset
        textBottomOffset *= multi
        //Box count
        boxCount = maxLength.toFloat()
        // Clicks go to the parent through handleClick, so the cursor moves to the end before any
        // caller listener runs.
        super.setOnClickListener { view -> handleClick(this, view) }
    }


    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {

        //Determine the width
        val availableWidth =
            (this.width - this.paddingRight - this.paddingLeft).toFloat()
        // Worked numbers: width 600 px with no padding and density 2 gives spacing 48, so boxes
        // are (600 - 48*5) / 6 = 60 px. A negative spacing would instead give 600 / 11, about 54.5
        // px.
        val boxWidth: Float = if (spacing < 0) {
            //There is a minimum of one space between each two adjacent characters
            availableWidth / (boxCount * 2 - 1)
        } else {
            (availableWidth - spacing * (boxCount - 1)) / boxCount
        }
        //Starting position of the draw
        var startX = this.paddingLeft
        //Vertical position of the draw
        val bottom = this.height - this.paddingBottom
        //Text value
        val text = this.text!!
        //textWidth
        val textWidths = FloatArray(text.length)
        this.paint.getTextWidths(this.text, 0, text.length, textWidths)

        //change color
        paint.color = ContextCompat.getColor(context, (R.color.colorPrimary))
        //Draw text
        var i = 0
        while (i < boxCount) {
            //Core：1> Draw the line;2>Draw text
            //1>Draw the line
            canvas.drawLine(
                startX.toFloat(),
                bottom.toFloat(),
                startX + boxWidth,
                bottom.toFloat(),
                linePaint!!
            )
            //2>Draw text
            if (getText()!!.length > i) { //Draw only when a key is pressed to prevent all from being drawn when the page initially loads
                // Draws only character i, centred in its box, textBottomOffset above the line.
                canvas.drawText(
                    text,
                    i,
                    i + 1,
                    startX + boxWidth / 2 - textWidths[i] / 2,
                    bottom - textBottomOffset,
                    this.paint
                )
            }
            //Starting position of each drawing
            startX += if (spacing < 0) {
                (2 * boxWidth).toInt()
            } else {
                (boxWidth + spacing).toInt()
            }
            i++
        }
    }

    /**
     * Keeps the caller's listener instead of passing it to the parent, so the internal handler set
     * in initStyle stays installed.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    companion object {
        /**
         * Puts the cursor after the last character, so typing always continues in the next empty
         * box.
         */
        private fun handleClick(otp: OtpEditText, view: View) {
            otp.setSelection(otp.text!!.length)
            if (otp.clickListener != null) {
                otp.clickListener!!.onClick(view)
            }
        }
    }
}
