/*
 * Restyles a view hierarchy with system sans-serif fonts, rounded bordered backgrounds, and a teal
 * ripple and focus accent. applyToTree walks the tree depth-first and chooses a style by view
 * type. Colors are fixed constants, and sizes are converted from dp using each view's display
 * density.
 */
package ru.rallerel.android

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

object RalleRelMacStyle {
    private val ink = Color.rgb(39, 45, 53)
    private val searchBorder = Color.rgb(209, 217, 224)
    private val white = Color.WHITE
    private val surface = Color.rgb(243, 246, 248)
    private val accent = Color.rgb(5, 151, 145)

    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, which truncates to 28
     * px.
     */
    private fun View.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    private fun View.rounded(fill: Int, stroke: Int, radius: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(radius).toFloat()
            setColor(fill)
            setStroke(dp(1), stroke)
        }
    }

    // Keeps the current bold style while switching to the system font family.
    private fun TextView.setSystemTypeface(medium: Boolean = false) {
        typeface = Typeface.create(if (medium) "sans-serif-medium" else "sans-serif", if (typeface?.isBold == true) Typeface.BOLD else Typeface.NORMAL)
        includeFontPadding = false
    }

    private fun Button.macStyle() {
        setSystemTypeface(medium = true)
        isAllCaps = false
        setTextColor(ink)
        // Clearing the tint lets the custom drawable show its own colors.
        backgroundTintList = null
        background = RippleDrawable(
            ColorStateList.valueOf(Color.argb(30, 5, 151, 145)),
            rounded(surface, searchBorder, 10),
            null,
        ).also { elevation = 0f }
    }

    private fun EditText.macStyle() {
        setSystemTypeface()
        setTextColor(ink)
        setHintTextColor(Color.rgb(124, 135, 146))
        backgroundTintList = null
        val focused = rounded(white, accent, 9)
        val normal = rounded(white, searchBorder, 9)
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            // The empty state set matches any state, so it must come after the focused entry,
            // because StateListDrawable uses the first match.
            addState(intArrayOf(), normal)
        }
        setPadding(dp(10), dp(9), dp(10), dp(9))
    }

    fun applyToTree(root: View) {
        // EditText and Button both extend TextView, so they must be tested before the TextView
        // branch.
        when (root) {
            is EditText -> root.macStyle()
            is Button -> root.macStyle()
            is TextView -> root.setSystemTypeface()
        }
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) applyToTree(root.getChildAt(index))
        }
    }
}
