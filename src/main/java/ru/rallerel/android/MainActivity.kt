/*
 * Builds the whole screen in code and wires each section to the shared application composition:
 * article search with an offers table, a cart grouped by supplier, supplier credentials, access
 * and licence actions, e-mail recovery, developer sign-in and feedback. The view helpers add each
 * view to their receiver as they create it, so sections appear in call order. Long calls run as
 * coroutines in activityScope on the main dispatcher, switch to IO for network work and come back
 * for view updates. Search runs are numbered by searchGeneration so that only the newest run
 * writes the status line, and the cart section is rebuilt from scratch after every change.
 */
package ru.rallerel.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.rallerel.core.application.SupplierSearchResult
import ru.rallerel.core.license.LicenseAccessState
import ru.rallerel.core.license.LicenseApiResult
import ru.rallerel.core.license.PurchaseChannel
import ru.rallerel.core.license.SupplierContactResponse
import ru.rallerel.core.offers.SupplierOffer
import ru.rallerel.core.suppliers.SupplierCredentialField

class MainActivity : Activity() {
    /**
     * SupervisorJob keeps one failed action from cancelling the scope for the others.
     */
    private val activityScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** A test may replace it after onCreate to begin behind the licence check. */
    internal lateinit var applicationComposition: AndroidApplicationComposition
    /**
     * The single status line of the search section, shared by search and by the search result
     * updates.
     */
    internal lateinit var statusView: TextView
    /**
     * Rebuilt for each search result; its buttons add offers to the cart.
     */
    internal lateinit var resultsView: OffersTable

    /** A new run id per search; updates of an older run are dropped. */
    internal var searchGeneration = 0L

    /** Shows the waiting text while a search has no answer yet; showSearchResult cancels it. */
    internal var waitingJob: Job? = null

    /**
     * Emptied and refilled by renderCart after every cart change.
     */
    private lateinit var cartContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The composition must exist before the content view is built, because building reads its
        // preferences, suppliers, credential store and cart.
        applicationComposition = AndroidApplicationComposition.create(this)
        setContentView(createContentView())
    }

    override fun onDestroy() {
        // The scope is cancelled before the composition is closed, so no pending call outlives
        // its transport.
        activityScope.cancel()
        applicationComposition.close()
        super.onDestroy()
    }

    private fun createContentView(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpSize(20), dpSize(20), dpSize(20), dpSize(20))
        }
        root.addView(TextView(this).apply { text = "RalleRel"; textSize = 24f })
        statusView = root.status().apply { text = "Введите артикул и нажмите «Найти»." }

        // Поиск.
        val articleField = root.field("Артикул")
        root.button("Найти") { search(articleField.text.toString()) }
        // Each "В корзину" press stores the offer with the current wall-clock time and then
        // redraws the cart.
        resultsView = OffersTable(this) { offer ->
            applicationComposition.cart.add(offer, System.currentTimeMillis())
            renderCart()
        }
        root.addView(HorizontalScrollView(this).apply { addView(resultsView) })

        // Корзина.
        root.heading("Корзина")
        cartContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(cartContainer)
        renderCart()

        // Поставщики.
        root.heading("Поставщики")
        val preferences = applicationComposition.preferences
        // One block of credential fields, a search switch and a save button for each supplier
        // descriptor, in the composition's order.
        for (descriptor in applicationComposition.suppliers.map { it.descriptor }) {
            root.addView(TextView(this).apply { text = descriptor.displayName; textSize = 16f })
            // Each field stays paired with its credential so that saving writes it back under that
            // credential's key; Secret fields get password input.
            val fields = descriptor.credentialFields.map { credential ->
                credential to root.field(credential.title, credential.kind == SupplierCredentialField.Kind.Secret).apply {
                    // A key never written reads as null and shows as an empty field.
                    setText(applicationComposition.credentialStore.read(credential.credentialKey).orEmpty())
                }
            }
            val enabled = Switch(this).apply {
                text = "Искать у этого поставщика"
                // The checked state is set before the listener is attached, so loading it does not
                // write the preference back.
                isChecked = preferences.isEnabled(descriptor.id)
                // Only ids with a branch here change a preference; for any other id the switch has
                // no effect.
                setOnCheckedChangeListener { _, on ->
                    when (descriptor.id) {
                        "autoeuro" -> applicationComposition.preferences.autoEuroEnabled = on
                        "autopiter" -> applicationComposition.preferences.autopiterEnabled = on
                        "autoliga" -> applicationComposition.preferences.autoligaEnabled = on
                    }
                }
            }
            root.addView(enabled)
            val status = root.status()
            // Every field is saved trimmed first, so the check that follows reads the new values;
            // an id with no branch only saves.
            root.action("Сохранить и проверить", status) {
                fields.forEach { (credential, field) ->
                    applicationComposition.credentialStore.write(credential.credentialKey, field.text.toString().trim())
                }
                when (descriptor.id) {
                    "autoeuro" -> checkAutoEuroKey(status)
                    "autopiter" -> checkAutopiter(status)
                    "autoliga" -> checkAutoliga(enabled, status)
                }
            }
        }

        // Доступ.
        root.heading("Доступ к поиску")
        val accessStatus = root.status()
        // Clicked once here, so the state is checked at start as well as on demand.
        root.action("Проверить доступ", accessStatus) {
            // The access check runs on IO; the text is set back on the main dispatcher, where the
            // action's coroutine runs.
            accessStatus.text = licenseAccessStatus(withContext(Dispatchers.IO) { checkAccessResult() })
        }.performClick()

        // Лицензия.
        root.heading("Лицензия")
        val channel = root.spinner(PurchaseChannel.entries.map { it.name })
        val paymentField = root.field("Номер платежа")
        val purchaseField = root.field("Номер покупки")
        // The same list backs the spinner labels and the form lookup, so a spinner position
        // indexes it directly.
        val supplierIds = listOf("autoeuro", "autopiter")
        val supplier = root.spinner(supplierIds)
        val sourceDevice = root.field("Устройство, с которого переносится лицензия")
        val emailField = root.field("E-mail для покупки на сайте")
        val licensingStatus = root.status()
        // Called inside each action, so it reads the fields when the button is pressed; a position
        // of -1 (nothing selected) is clamped to the first entry.
        fun form() = LicenseForm(
            PurchaseChannel.entries[channel.selectedItemPosition.coerceAtLeast(0)],
            paymentField.text.toString().trim(),
            purchaseField.text.toString().trim(),
            supplierIds[supplier.selectedItemPosition.coerceAtLeast(0)],
            sourceDevice.text.toString().trim(),
        )
        // A refusal that names the device holding the licence fills the source device field.
        suspend fun deviceShown(result: LicenseApiResult<SupplierContactResponse>): String {
            // Only a refusal that carries a device id fills the source device field; the status
            // text is returned in every case.
            if (result is LicenseApiResult.Rejected && result.currentDeviceId != null) {
                withContext(Dispatchers.Main) { showCurrentDeviceAction(sourceDevice, result) }
            }
            return licenseAccessStatus(result)
        }
        // On success the purchase field is handed to showPurchaseIdAction together with the
        // result, so a following activation can use it.
        root.action("Подтвердить покупку", licensingStatus) { button ->
            runLicenseAction(licensingStatus, button, { input ->
                when (val result = applicationComposition.licenseManagement.confirm(input.channel, input.paymentId)) {
                    is LicenseApiResult.Success -> {
                        withContext(Dispatchers.Main) { showPurchaseIdAction(purchaseField, result) }
                        "Покупка подтверждена: ${result.value.purchaseId} (${result.value.verificationState})."
                    }
                    is LicenseApiResult.Rejected -> licenseAccessStatus(result)
                    is LicenseApiResult.CheckFailed -> licenseAccessStatus(result)
                }
            }, form())
        }
        root.action("Активировать", licensingStatus) { button ->
            runLicenseAction(licensingStatus, button, { input -> deviceShown(applicationComposition.licenseManagement.activate(input.purchaseId)) }, form())
        }
        root.action("Восстановить", licensingStatus) { button ->
            runLicenseAction(licensingStatus, button, { input ->
                val digest = applicationComposition.recoveryDigest(input.supplierId)
                // Restoring sends a digest built by the composition for the chosen supplier along
                // with the channel and payment number.
                deviceShown(applicationComposition.licenseManagement.restore(input.channel, input.paymentId, input.supplierId, digest))
            }, form())
        }
        root.action("Перенести на это устройство", licensingStatus) { transferLicenseStatus(licensingStatus, form()) }
        // The form input is ignored here; only the untrimmed e-mail text is sent.
        root.action("Купить на сайте", licensingStatus) { button ->
            runLicenseAction(licensingStatus, button, { _ ->
                when (val result = applicationComposition.licenseManagement.checkoutWebsite(emailField.text.toString())) {
                    is LicenseApiResult.Success -> {
                        // The transaction id goes to the payment field, where the status check reads it.
                        withContext(Dispatchers.Main) {
                            // The spinner holds PurchaseChannel.entries in order, so the enum
                            // ordinal is also its position.
                            channel.setSelection(PurchaseChannel.WEBSITE.ordinal)
                            paymentField.setText(result.value.transactionId)
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.value.paymentUrl)))
                        }
                        "Открыта страница оплаты. Номер платежа: ${result.value.transactionId}."
                    }
                    is LicenseApiResult.Rejected -> licenseAccessStatus(result)
                    is LicenseApiResult.CheckFailed -> licenseAccessStatus(result)
                }
            }, form())
        }
        // Reads the payment number field, which a website checkout fills with its transaction id.
        root.action("Статус оплаты", licensingStatus) { button ->
            runLicenseAction(licensingStatus, button, { input ->
                when (val result = applicationComposition.licenseManagement.websitePaymentStatus(input.paymentId)) {
                    is LicenseApiResult.Success -> "Платёж ${result.value.transactionId}: ${result.value.status}."
                    is LicenseApiResult.Rejected -> licenseAccessStatus(result)
                    is LicenseApiResult.CheckFailed -> licenseAccessStatus(result)
                }
            }, form())
        }

        // Восстановление по e-mail.
        root.heading("Восстановление по e-mail")
        val buyerEmail = root.field("E-mail покупателя")
        val buyerCode = root.field("Код из письма")
        val buyerStatus = root.status()
        // The e-mail text is passed as typed, without trimming.
        root.action("Отправить код", buyerStatus) { button ->
            sendEmailCodeAction(buyerStatus, button, buyerEmail.text.toString())
        }
        root.action("Восстановить по коду", buyerStatus) { button ->
            recoverByEmailAction(buyerStatus, buyerCode, button, buyerEmail.text.toString(), buyerCode.text.toString())
        }

        // Вход разработчика.
        root.heading("Вход разработчика")
        val developerEmail = root.field("E-mail разработчика")
        val developerCode = root.field("Код")
        val developerStatus = root.status()
        root.action("Запросить код", developerStatus) { button ->
            requestDeveloperCode(developerStatus, button, developerEmail.text.toString())
        }
        root.action("Подтвердить код", developerStatus) { button ->
            confirmDeveloperCode(developerCode, developerStatus, button, developerEmail.text.toString(), developerCode.text.toString())
        }

        root.heading("Обратная связь")
        root.button("Написать разработчику") { startActivity(Intent(this, FeedbackActivity::class.java)) }

        // Styling walks the finished tree once; cart views created later are styled again by
        // renderCart.
        return ScrollView(this).apply { addView(root) }.also { RalleRelMacStyle.applyToTree(it) }
    }

    private fun search(article: String) {
        // Pre-increment, so the first search is run 1 and any newer run makes older run ids stale.
        val runId = ++searchGeneration
        val startedAt = SystemClock.elapsedRealtime()
        // A waiting timer from an earlier search must not overwrite this search's text.
        waitingJob?.cancel()
        statusView.text = "Поиск…"
        waitingJob = activityScope.launch {
            // If no result has cancelled the timer within 1.5 s, the waiting text replaces
            // "Поиск…".
            delay(1_500)
            statusView.text = "Ждём ответа поставщиков…"
        }
        activityScope.launch {
            try {
                // The callback switches back to the main dispatcher for every update.
                withContext(Dispatchers.IO) { performSearchRequest(article, runId, startedAt) }
            } catch (error: CancellationException) {
                // Cancellation, for example from onDestroy, is rethrown so it is never shown as a
                // search error.
                throw error
            } catch (error: Exception) {
                // Search refused by the licence check (or failed before any supplier answered).
                if (runId != searchGeneration) return@launch
                // Stops the timer so the error text is not overwritten by the waiting text.
                waitingJob?.cancel()
                statusView.text = "Поиск недоступен: ${error.message ?: "доступ не подтверждён."}"
            }
        }
    }

    /**
     * Rebuilds the whole cart section from the cart's current groups; each control calls it again
     * after changing the cart.
     */
    private fun renderCart() {
        val cart = applicationComposition.cart
        cartContainer.removeAllViews()
        // An empty cart shows one line and no groups.
        if (cart.groups.isEmpty()) cartContainer.addView(TextView(this).apply { text = "Корзина пуста." })
        for (group in cart.groups) {
            cartContainer.addView(TextView(this).apply {
                // The group total is labelled with the first item's currency and printed with two
                // decimals, e.g. 1234.5 becomes 1234.50 plus the locale's decimal mark.
                text = "${group.supplierName}: ${group.itemCount} шт. на ${"%.2f".format(group.total)} ${group.items.first().currency}"
                textSize = 16f
            })
            for (item in group.items) {
                cartContainer.addView(TextView(this).apply {
                    text = "${item.brand} ${item.article} ${item.name}: ${item.quantity} × ${item.unitPrice} ${item.currency}"
                })
                val controls = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                // Each of these buttons changes the cart by item id and then redraws everything.
                controls.button("−") { cart.decrement(item.id); renderCart() }
                controls.button("+") { cart.increment(item.id); renderCart() }
                controls.button("Удалить") { cart.remove(item.id); renderCart() }
                cartContainer.addView(controls)
            }
            val status = cartContainer.status()
            // The lambda captures this group, so each status line belongs to one supplier's check.
            cartContainer.action("Проверить актуальность", status) { button -> updateCartStatus(status, button, group) }
            cartContainer.button("Удалить поставщика из корзины") { cart.removeSupplier(group.supplierID); renderCart() }
        }
        // Newly created cart views need the style applied again.
        RalleRelMacStyle.applyToTree(cartContainer)
    }

    /**
     * Rounds to the nearest pixel, as RalleRelMacStyle does.
     */
    internal fun dpSize(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Status after a supplier contact, which starts the trial on the server.
     */
    internal fun licenseContactStatus(result: LicenseApiResult<SupplierContactResponse>): String =
        if (result is LicenseApiResult.Success) "Поставщик подключён. ${licenseAccessStatus(result)}" else licenseAccessStatus(result)

    /**
     * Turns any licence result into status text; the access states and both failure kinds each map
     * to one message.
     */
    internal fun licenseAccessStatus(result: LicenseApiResult<SupplierContactResponse>): String = when (result) {
        is LicenseApiResult.Success -> when (result.value.accessState) {
            LicenseAccessState.NO_TRIAL -> "Пробный период не начат: подключите поставщика."
            LicenseAccessState.TRIAL_ACTIVE -> "Пробный период действует до ${result.value.trialExpiresAt}."
            LicenseAccessState.ACCESS_REQUIRED -> "Пробный период закончился ${result.value.trialExpiresAt}. Нужна лицензия."
            LicenseAccessState.LICENSE_ACTIVE -> "Лицензия активна."
        }
        is LicenseApiResult.Rejected -> "Сервер лицензий отказал (${result.statusCode}): ${result.error ?: "без пояснения"}."
        is LicenseApiResult.CheckFailed -> "Не удалось проверить доступ. Проверьте соединение."
    }

    private fun LinearLayout.heading(title: String) {
        addView(TextView(context).apply { text = title; textSize = 20f; setPadding(0, dpSize(16), 0, dpSize(4)) })
    }

    /**
     * Returns the added TextView so callers can write status text into it later.
     */
    private fun LinearLayout.status(): TextView =
        TextView(context).apply { setPadding(0, dpSize(4), 0, dpSize(8)) }.also { addView(it) }

    private fun LinearLayout.field(hint: String, secret: Boolean = false): EditText = EditText(context).apply {
        this.hint = hint
        maxLines = 1
        // 0 adds no variation, so a non-secret field stays plain text.
        inputType = InputType.TYPE_CLASS_TEXT or if (secret) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
    }.also { addView(it) }

    private fun LinearLayout.spinner(items: List<String>): Spinner = Spinner(context).apply {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items)
    }.also { addView(it) }

    /**
     * The button passes itself to the handler so the handler can disable it.
     */
    private fun LinearLayout.button(title: String, onClick: (Button) -> Unit): Button =
        Button(context).apply { text = title; setOnClickListener { onClick(this) } }.also { addView(it) }

    /**
     * A button whose job runs in the activity scope; it stays disabled until the job ends.
     */
    private fun LinearLayout.action(title: String, status: TextView, job: suspend (Button) -> Unit): Button =
        button(title) { button ->
            button.isEnabled = false
            // Shown at once; the job replaces it with its own result text.
            status.text = "Выполняется…"
            activityScope.launch {
                // The button is enabled again even when the job fails or is cancelled.
                try { job(button) } finally { button.isEnabled = true }
            }
        }
}

/**
 * The offers table: one row per offer, in the row's highlight colour, with a button that puts the
 * offer in the cart.
 */
internal class OffersTable(context: Context, private val addToCart: (SupplierOffer) -> Unit) : TableLayout(context) {
    /**
     * Clears the table, adds a header row and one row per offer, then styles it; any exception
     * while building is reported to done as false instead of thrown, and done gets true otherwise.
     */
    fun show(result: SupplierSearchResult, done: (Boolean) -> Unit) {
        val built = try {
            removeAllViews()
            addRow(listOf("Поставщик", "Бренд", "Артикул", "Название", "Цена", "Наличие", "Доставка"), null)
            for (offer in result.offers) {
                val row = addRow(
                    listOf(
                        offer.supplierName, offer.brand, offer.article, offer.name,
                        "${offer.price} ${offer.currency}", offer.availableQuantity?.toString() ?: "—",
                        listOfNotNull(offer.deliveryDescription, offer.warehouse).joinToString(", ").ifEmpty { "—" },
                    ),
                    offer.rowHighlightColor?.let(::cssColor),
                )
                // The button is appended after the text cells, so it is not under any header
                // column.
                row.addView(Button(context).apply { text = "В корзину"; setOnClickListener { addToCart(offer) } })
            }
            RalleRelMacStyle.applyToTree(this)
            true
        } catch (error: Exception) {
            false
        }
        done(built)
    }

    /**
     * A null background keeps the default row colour; padding is 6 dp, rounded as in dpSize.
     */
    private fun addRow(cells: List<String>, background: Int?): TableRow = TableRow(context).apply {
        background?.let(::setBackgroundColor)
        val padding = (6 * resources.displayMetrics.density + 0.5f).toInt()
        cells.forEach { cell -> addView(TextView(context).apply { text = cell; setPadding(padding, padding, padding, padding) }) }
    }.also { addView(it) }

    /**
     * The portal gives CSS colours (#RGB, #RRGGBB or #RRGGBBAA); Android reads #RRGGBB and
     * #AARRGGBB.
     */
    private fun cssColor(hex: String): Int {
        // Three digits are doubled one by one: "#F0A" becomes "FF00AA".
        val digits = hex.removePrefix("#").let { if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it }
        // Eight digits have alpha moved to the front: "11223344" becomes "#44112233"; six digits
        // pass through unchanged.
        return Color.parseColor("#" + if (digits.length == 8) digits.substring(6) + digits.substring(0, 6) else digits)
    }
}
