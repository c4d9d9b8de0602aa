/*
 * Builds a feedback form in code, checks what the user entered and sends it as a FeedbackDraft
 * through the application composition's feedback transport. A category spinner switches between a
 * general area (subject, message, contact) and a supplier area, and shows one area at a time. On
 * submit, the fields are read and validated, then the draft is built with the app and OS versions
 * attached. A coroutine on the main thread sends it and updates the button and status text from
 * the result. The composition is created in onCreate and closed in onDestroy, after the coroutine
 * scope is cancelled.
 */
package ru.rallerel.android

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.os.Build
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.rallerel.core.feedback.FeedbackCategory
import ru.rallerel.core.feedback.FeedbackDraft
import ru.rallerel.core.feedback.SupplierCandidateFeedback

class FeedbackActivity : Activity() {
    /**
     * The SupervisorJob keeps the scope usable if one launched child fails. Dispatchers.Main lets
     * the coroutine body change views directly.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var applicationComposition: AndroidApplicationComposition

    // Общая зона — тема, сообщение, контакт.
    private lateinit var subjectField: EditText
    private lateinit var messageField: EditText
    private lateinit var contactField: EditText

    // Зона поставщика — название, сайт, регион, API.
    private lateinit var supplierNameField: EditText
    private lateinit var supplierWebsiteField: EditText
    private lateinit var supplierRegionField: EditText
    private lateinit var supplierHasAccount: CheckBox
    private lateinit var supplierIntegrationInfoField: EditText
    private lateinit var supplierDocumentationURLField: EditText
    private lateinit var supplierIntegrationContactField: EditText

    private lateinit var generalContainer: LinearLayout
    private lateinit var supplierContainer: LinearLayout
    private lateinit var categorySpinner: Spinner
    private lateinit var submitButton: Button
    private lateinit var statusView: TextView
    /**
     * Becomes true only after a successful send. After that, submitFeedback returns at once, so
     * the same form cannot be sent twice.
     */
    private var submitted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applicationComposition = AndroidApplicationComposition.create(this)
        setContentView(createContentView())
    }

    override fun onDestroy() {
        // The scope is cancelled before the composition is closed, so a pending send is cancelled
        // before the transport it uses goes away.
        activityScope.cancel()
        applicationComposition.close()
        super.onDestroy()
    }

    private fun createContentView(): View {
        // Multiplies dp values into pixels through dp(). At density 2.0, the 20 dp padding becomes
        // 40 px.
        val density = resources.displayMetrics.density

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 20), dp(density, 20), dp(density, 20), dp(density, 20))
        }

        root.addView(TextView(this).apply {
            text = "Обратная связь"
            textSize = 24f
        })
        root.addView(TextView(this).apply {
            text = "Предложения и сообщения помогают развивать RalleRel."
            setPadding(0, dp(density, 8), 0, dp(density, 12))
        })

        // Переключатель категории.
        categorySpinner = Spinner(this).apply {
            // The items are the category titles in declaration order, so a spinner position maps
            // straight back to FeedbackCategory.entries[position]. Both the selection listener and
            // the submit button depend on this.
            adapter = ArrayAdapter(
                this@FeedbackActivity,
                android.R.layout.simple_spinner_dropdown_item,
                FeedbackCategory.entries.map { it.title },
            )
        }
        root.addView(categorySpinner)

        // Общая зона.
        subjectField = EditText(this).apply { hint = "Тема"; maxLines = 1 }
        messageField = EditText(this).apply { hint = "Сообщение"; minLines = 5; gravity = Gravity.TOP }
        contactField = EditText(this).apply { hint = "Контакт для ответа — необязательно"; maxLines = 1 }
        generalContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(subjectField)
            addView(messageField)
            addView(contactField)
        }

        // Зона поставщика.
        supplierNameField = EditText(this).apply { hint = "Название поставщика"; maxLines = 1 }
        supplierWebsiteField = EditText(this).apply {
            hint = "Официальный сайт"; maxLines = 1
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        supplierRegionField = EditText(this).apply { hint = "Страна / регион"; maxLines = 1 }
        supplierHasAccount = CheckBox(this).apply {
            text = "У меня есть аккаунт этого поставщика"
        }
        supplierIntegrationInfoField = EditText(this).apply {
            hint = "Что известно об API или интеграции"; maxLines = 1
        }
        supplierDocumentationURLField = EditText(this).apply {
            hint = "Ссылка на документацию API — если известна"; maxLines = 1
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        supplierIntegrationContactField = EditText(this).apply {
            hint = "Контакт отдела интеграции — если известен"; maxLines = 1
        }
        supplierContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Starts hidden. From then on, only the spinner listener decides which area is
            // visible.
            visibility = View.GONE
            addView(supplierNameField)
            addView(supplierWebsiteField)
            addView(supplierRegionField)
            addView(supplierHasAccount)
            addView(supplierIntegrationInfoField)
            addView(supplierDocumentationURLField)
            addView(supplierIntegrationContactField)
        }

        root.addView(generalContainer)
        root.addView(supplierContainer)

        root.addView(TextView(this).apply {
            text = "RalleRel не добавляет к обращению API-ключи, пароли, содержимое защищённого хранилища, корзину или историю поиска."
            setPadding(0, dp(density, 12), 0, dp(density, 8))
        })

        statusView = TextView(this).apply { setPadding(0, dp(density, 8), 0, dp(density, 8)) }
        root.addView(statusView)

        submitButton = Button(this).apply {
            text = "Отправить обращение"
            // The category is read when the button is clicked, not when the view is built, so it
            // always matches the spinner at that moment.
            setOnClickListener { submitFeedback(FeedbackCategory.entries[selectedCategoryIndex()]) }
        }
        root.addView(submitButton)

        root.addView(Button(this).apply {
            text = "Закрыть"
            setOnClickListener { finish() }
        })

        // Registered only after both containers exist, because the callback switches their
        // visibility.
        categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val isSupplier = FeedbackCategory.entries[position] == FeedbackCategory.Supplier
                generalContainer.visibility = if (isSupplier) View.GONE else View.VISIBLE
                supplierContainer.visibility = if (isSupplier) View.VISIBLE else View.GONE
            }
            // If nothing is selected, the current visibility stays as it is.
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }

        return ScrollView(this).apply { addView(root) }
    }

    /**
     * selectedItemPosition is -1 when nothing is selected. Clamping it to 0 makes the first
     * category the fallback, so the entries lookup cannot go out of range.
     */
    private fun selectedCategoryIndex(): Int = categorySpinner.selectedItemPosition.coerceAtLeast(0)

    private fun submitFeedback(category: FeedbackCategory) {
        if (submitted) return

        var supplierDraft: SupplierCandidateFeedback? = null
        val message = messageField.text.toString().trim()

        // Only the supplier name is required and trimmed. The other supplier fields are passed as
        // typed and may be empty.
        if (category == FeedbackCategory.Supplier) {
            val name = supplierNameField.text.toString().trim()
            if (name.isEmpty()) {
                statusView.text = "Укажите название поставщика."
                return
            }
            supplierDraft = SupplierCandidateFeedback(
                supplierName = name,
                website = supplierWebsiteField.text.toString(),
                region = supplierRegionField.text.toString(),
                hasAccount = supplierHasAccount.isChecked,
                integrationInfo = supplierIntegrationInfoField.text.toString(),
                documentationURL = supplierDocumentationURLField.text.toString(),
                integrationContact = supplierIntegrationContactField.text.toString(),
            )
        }

        // In the supplier category a supplierDraft always exists at this point, so an empty
        // message is allowed. Example: Supplier with name "X" and no message passes, but a general
        // message of "   " trims to empty and is rejected. The general fields are still read in
        // supplier mode even though they are hidden.
        if (message.isEmpty() && supplierDraft == null) {
            statusView.text = "Введите сообщение."
            return
        }

        val draft = FeedbackDraft(
            category = category,
            subject = subjectField.text.toString().trim(),
            message = message,
            contact = contactField.text.toString().trim().takeIf { it.isNotEmpty() },
            supplierCandidate = supplierDraft,
            appVersion = appVersion(),
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        )

        // The button is disabled before the launch so a second tap cannot start a parallel send.
        // The submitted flag only guards against resending after a success.
        submitButton.isEnabled = false
        submitButton.text = "Отправка…"
        statusView.text = "Отправка обращения…"
        activityScope.launch {
            try {
                // On success the button stays disabled and its text changes. The status shows the
                // receipt id.
                val receipt = applicationComposition.feedbackTransport.submit(draft)
                submitted = true
                statusView.text = "Обращение отправлено. № ${receipt.id}"
                submitButton.text = "Обращение отправлено"
            } catch (error: Exception) {
                // On failure the error message is shown, or the exception's string if it has no
                // message. The button is enabled again for a retry, and submitted stays false.
                statusView.text = error.message ?: error.toString()
                submitButton.isEnabled = true
                submitButton.text = "Отправить обращение"
            }
        }
    }

    private fun appVersion(): String {
        val info = packageManager.getPackageInfo(packageName, 0)
        // A null versionName is shown as a dash. Example output: "1.2 (12)".
        return "${info.versionName ?: "—"} (${info.versionCode})"
    }

    /**
     * toInt truncates toward zero. At density 1.5, 8 dp gives 12 px, and at 1.75, 1 dp gives 1 px.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).toInt()
}
