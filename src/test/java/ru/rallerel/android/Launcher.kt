package ru.rallerel.android

import android.app.Activity
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * Starts the app for a user under Robolectric: opens MainActivity, carries out the steps of the file
 * named by `-Dsteps=FILE` and prints the screen's visible texts after each step. The plain test
 * command leaves it out; run it with `mvn -B -q test -Dtest=Launcher -Dsteps=FILE`.
 *
 * One step a line, `#` starts a comment line:
 * - `type <hint> = <text>` types into the field with that hint;
 * - `click <text>` clicks the view with that text (`click <text> @2`: the second such view);
 * - `pick <spinner prompt or number from 1> = <item>` picks a spinner item;
 * - `wait` runs the app until the screen stops changing (at most 60 s);
 * - `back` closes the current screen; `show` prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val screens = ArrayList<ActivityController<out Activity>>()
    private val current: Activity get() = screens.last().get()

    @Test
    fun run() {
        val file = File(System.getProperty("steps") ?: error("Name the steps file: -Dsteps=FILE"))
        screens.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        settle()
        show("start")
        var failed = 0
        for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            try {
                step(line)
            } catch (e: Exception) {
                failed++
                println("!! $line: ${e.message}")
            }
            if (screens.isEmpty()) {
                println("== the app is closed")
                break
            }
            show(line)
        }
        check(failed == 0) { "$failed step(s) failed" }
    }

    private fun step(line: String) {
        val command = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val key = rest.substringBefore('=').trim()
        val value = rest.substringAfter('=', "").trim()
        when (command) {
            "type" -> find<EditText>(key) { it.hint }.run { requestFocus(); setText(value) }
            "click" -> {
                val text = rest.substringBeforeLast(" @").trim()
                val n = rest.substringAfterLast(" @", "1").toIntOrNull() ?: 1
                val view = find<TextView>(text, n) { v -> v.text.takeIf { v.isClickable } }
                check(view.isEnabled) { "\"$text\" is disabled" }
                view.performClick()
            }
            "pick" -> pick(key, value)
            "wait" -> settle()
            "back" -> close()
            "show" -> Unit
            else -> error("unknown step")
        }
        if (screens.isEmpty()) return
        idle()
        follow()
    }

    /** Picks [item] in the spinner numbered [key] (from 1) or with that prompt, or holding that item. */
    private fun pick(key: String, item: String) {
        val spinners = views().filterIsInstance<Spinner>()
        fun items(s: Spinner) = (0 until s.count).map { s.getItemAtPosition(it).toString() }
        val spinner = key.toIntOrNull()?.let { spinners.getOrNull(it - 1) }
            ?: spinners.firstOrNull { it.prompt?.toString() == key || it.contentDescription?.toString() == key }
            ?: spinners.firstOrNull { item in items(it) }
            ?: error("no spinner \"$key\"")
        val index = items(spinner).indexOf(item)
        check(index >= 0) { "no item \"$item\" in ${items(spinner)}" }
        spinner.setSelection(index)
    }

    /** Opens the screen a click started, or closes the current one when it finished. */
    private fun follow() {
        val intent = shadowOf(current).nextStartedActivity
        val name = intent?.component?.className
        if (intent != null && name == null) println("-> outside the app: $intent")
        if (name != null) {
            screens.last().pause().stop()
            screens.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup())
            idle()
        } else if (current.isFinishing) close()
    }

    private fun close() {
        screens.removeAt(screens.lastIndex).pause().stop().destroy()
        screens.lastOrNull()?.restart()?.resume()
        if (screens.isNotEmpty()) idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Runs the app until the visible texts stay the same for 1.5 s, at most 60 s. */
    private fun settle() {
        val end = System.currentTimeMillis() + 60_000
        var last = screen()
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(100)
            val now = screen()
            if (now != last) {
                last = now
                since = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - since >= 1500) return
        }
        println("!! the screen kept changing for 60 s")
    }

    private fun show(title: String) {
        println("== $title [${current.javaClass.simpleName}]")
        screen().forEach { println("  $it") }
    }

    /** One line a view; a row (horizontal layout, table row) gives one line of its cells. */
    private fun screen(): List<String> = views().filter { !isRow(it.parent) }.mapNotNull { describe(it) }

    private fun isRow(v: Any?) = v is LinearLayout && v.orientation == LinearLayout.HORIZONTAL

    private fun describe(v: View): String? = when {
        isRow(v) -> (0 until (v as ViewGroup).childCount).map { v.getChildAt(it) }
            .filter { it.visibility == View.VISIBLE }.mapNotNull { describe(it) }.joinToString(" | ").ifEmpty { null }
        else -> describeView(v)
    }

    private fun describeView(v: View): String? = when (v) {
        is EditText -> "[${v.hint ?: ""}: ${if (isSecret(v)) "•".repeat(v.length()) else v.text}]"
        is CompoundButton -> (if (v.isChecked) "[x] " else "[ ] ") + v.text
        is Button -> "(${v.text})" + if (v.isEnabled) "" else " disabled"
        is TextView -> v.text.toString().takeIf { it.isNotBlank() }
        is Spinner -> "<${v.selectedItem ?: ""}>"
        else -> null
    }

    private fun isSecret(v: EditText) =
        v.inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD

    /** The visible views of the current screen. */
    private fun views(): List<View> = walk(current.window.decorView)

    private fun walk(v: View): List<View> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup && v !is Spinner -> listOf(v) + (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> listOf(v)
    }

    /** The [n]-th visible view whose [key] is [text], or else contains it. */
    private inline fun <reified T : View> find(text: String, n: Int = 1, key: (T) -> CharSequence?): T {
        val all = views().filterIsInstance<T>()
        val exact = all.filter { key(it)?.toString()?.trim() == text }
        val hits = exact.ifEmpty { all.filter { key(it)?.toString()?.contains(text, ignoreCase = true) == true } }
        return hits.getOrNull(n - 1) ?: error("no view \"$text\"" + if (n > 1) " @$n" else "")
    }
}
