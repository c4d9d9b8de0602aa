/*
 * Checks cart freshness for one supplier group on the IO dispatcher, then renders each row into a
 * status view as a colored, bold line. Rendering and the button reset run in the caller's context,
 * and they touch views, so the caller must be on the main thread.
 */
package ru.rallerel.android

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.rallerel.core.cart.SupplierCartGroup

internal suspend fun MainActivity.updateCartStatus(status: TextView, button: Button, group: SupplierCartGroup) {
    try {
        // If loading fails, the error message goes to the status view and the result is null, so
        // rendering is skipped; a null message falls back to a generic connection-error text.
        val rows = try { withContext(Dispatchers.IO) { loadCartRows(group) } } catch (exception: Exception) {
            status.text = "Не удалось проверить актуальность: ${exception.message ?: "ошибка соединения"}"; null
        }
        rows?.let {
            try { renderCartRows(status, it) } catch (exception: Exception) {
                status.text = "Не удалось проверить актуальность: ${exception.message ?: "ошибка соединения"}"
            }
        }
    } finally {
        // This is in finally, so the button is re-enabled and relabeled for a retry even after a
        // failure or a coroutine cancellation.
        button.isEnabled = true
        button.text = "Повторить проверку актуальности"
    }
}

private fun renderCartRows(status: TextView, rows: List<AndroidApplicationComposition.CartFreshness>) {
    val text = SpannableStringBuilder()
    rows.forEachIndexed { index, row ->
        if (index > 0) text.append("\n")
        // start marks where this row begins, so the spans below cover only this row's text,
        // including its joined change list.
        val start = text.length; text.append("${row.article}: ${row.state}")
        if (row.changes.isNotEmpty()) text.append(" (${row.changes.joinToString("; ")})")
        // State strings that match no branch fall back to dark gray.
        val color = when (row.state) {
            "Актуально" -> Color.rgb(46, 125, 50); "Недоступно" -> Color.rgb(183, 28, 28)
            "Изменилось" -> Color.rgb(138, 103, 71); else -> Color.DKGRAY
        }
        text.setSpan(ForegroundColorSpan(color), start, text.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(StyleSpan(android.graphics.Typeface.BOLD), start, text.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // An empty row list leaves the builder empty, so a fallback message is shown instead.
    status.text = if (text.isEmpty()) "Нет предложений для проверки." else text
}
