/*
 * Shows a six-digit code as a row of six equally wide boxed cells, one digit per cell. setCode is
 * the only writer of code. It validates the input, fills the cells, and rebuilds the view's
 * enabled state and its accessibility description. That description is read for the whole row,
 * since the cells themselves are hidden from accessibility.
 */
package app.pilot

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.app.Activity
import java.util.regex.Pattern
import kotlin.math.roundToInt

internal class PinCodeView(activity: Activity, textColor: Int, fillColor: Int, strokeColor: Int) : LinearLayout(activity) {
    private val density: Float
    private var code: String

    init {
        setOrientation(LinearLayout.HORIZONTAL)
        code = ""
        density = getResources().getDisplayMetrics().density
        // Saving state and autofill are off for the view and its children, so the code is neither
        // restored after recreation nor offered to autofill.
        setSaveEnabled(false)
        setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        setPadding(0, dp(8), 0, dp(8))
        var index = 0
        while (index < 6) {
            val textView = TextView(activity)
            textView.setText("")
            textView.setTextColor(textColor)
            textView.setGravity(Gravity.CENTER)
            textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
            // Text size is 22 dp scaled by the user's font scale and set in pixels, so density 2
            // and font scale 1.3 give 57.2 px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22.0f * density * textView.getResources().getConfiguration().fontScale)
            textView.setIncludeFontPadding(false)
            textView.setSingleLine(true)
            textView.setSaveEnabled(false)
            textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
            textView.setMinHeight(dp(56))
            textView.setPadding(0, dp(8), 0, dp(8))
            val cellBackground = GradientDrawable()
            cellBackground.setColor(fillColor)
            cellBackground.setCornerRadius(dp(12).toFloat())
            val stroke: Int = dp(1)
            val strokeWidth: Int
            // A minimum 1 px stroke keeps the border visible when density is below 0.5, where
            // dp(1) rounds to 0.
            strokeWidth = if (stroke < 1) 1 else stroke
            cellBackground.setStroke(strokeWidth, strokeColor)
            textView.setBackground(cellBackground)
            // A width of 0 with weight 1 shares the row equally among the six cells.
            val cellParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            if (index < 5) {
                cellParams.rightMargin = dp(6)
            }
            addView(textView, cellParams)
            index++
        }
        setCode(null)
    }

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel, so 8 dp at density 2.625 gives
     * 21.
     */
    fun dp(value: Int): Int = (value * density).roundToInt()

    fun getCode(): String {
        return code
    }

    fun setCode(newCode: String?) {
        // Anything other than exactly six ASCII digits, including null, becomes the empty string,
        // which clears all cells.
        val digits: String = newCode?.takeIf { s -> Pattern.matches("^[0-9]{6}$", s) } ?: ""
        // Cells are rewritten only when the code changed. An empty code blanks every cell, and
        // otherwise cell i shows digit i.
        if (!(code == digits)) {
            code = digits
            for (i in 0 until 6) {
                (getChildAt(i) as TextView).setText(if (digits.length == 0) "" else digits[i].toString())
            }
        }
        setEnabled(digits.length > 0)
        // Digits are joined with spaces, so 123456 becomes "1 2 3 4 5 6" and screen readers speak
        // each digit separately.
        val description: String = if (digits.length == 0) ". \u041a\u043e\u0434 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0438\u0439" else ": " + digits.toList().joinToString(" ")
        setContentDescription("\u041a\u043e\u0434 \u0434\u043b\u044f \u0440\u0443\u0447\u043d\u043e\u0433\u043e \u0432\u0432\u0435\u0434\u0435\u043d\u043d\u044f" + description)
    }
}
