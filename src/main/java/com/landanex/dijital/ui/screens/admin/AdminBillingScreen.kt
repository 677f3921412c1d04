/*
 * An admin form that fetches the payment and invoice settings, lets them be edited as nine text
 * fields, and sends them back. On first composition a one-time effect runs the load step, which
 * copies each setting into its own Compose state and then clears the loading flag. Until that flag
 * clears, only a spinner is shown. The save button builds a JSON body from the same nine states,
 * using the same keys the load step reads, then reports the result in a snackbar. A key renamed on
 * one side only would make that field stop round-tripping.
 */
package com.landanex.dijital.ui.screens.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landanex.dijital.state.AppState
import com.landanex.dijital.ui.components.LoadingCenter
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminBillingScreen(appState: AppState) {
    // Starts true so the first frame shows the spinner rather than an empty form.
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }

    // Every field starts as an empty string and keeps it unless a successful load overwrites it.
    var bankName by remember { mutableStateOf("") }
    var bankHolder by remember { mutableStateOf("") }
    var bankIban by remember { mutableStateOf("") }

    var invoiceCompany by remember { mutableStateOf("") }
    var invoiceTaxOffice by remember { mutableStateOf("") }
    var invoiceTaxNumber by remember { mutableStateOf("") }
    var invoiceAddress by remember { mutableStateOf("") }
    var invoiceEmail by remember { mutableStateOf("") }
    var invoiceFooter by remember { mutableStateOf("") }

    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on appState, so the suspend lambda is rebuilt only when appState changes. It writes
    // straight into the delegated states above, which recomposes the form.
    val load = remember(appState) {
        suspend {
            val res = appState.api.adminBillingSettings()
            // When "ok" is false or absent, no field is touched, so the form opens blank and no
            // message is shown.
            if (res.optBoolean("ok")) {
                val s = res.getJSONObject("settings")
                // optString yields an empty string for a missing key, so an unset setting shows as
                // an empty field.
                bankName = s.optString("bank_name")
                bankHolder = s.optString("bank_account_holder")
                bankIban = s.optString("bank_iban")
                invoiceCompany = s.optString("invoice_company_name")
                invoiceTaxOffice = s.optString("invoice_tax_office")
                invoiceTaxNumber = s.optString("invoice_tax_number")
                invoiceAddress = s.optString("invoice_address")
                invoiceEmail = s.optString("invoice_email")
                invoiceFooter = s.optString("invoice_footer_note")
            }
            // Runs on both paths, so the spinner is cleared even when the fetch reports failure.
            loading = false
        }
    }

    // The Unit key means the fetch runs once per entry into composition; later recompositions do
    // not refetch.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Ödeme & Fatura") }) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (loading) {
            LoadingCenter()
            // Leaves the Scaffold content early, so no form fields exist while loading.
            return@Scaffold
        }
        // The Scaffold padding comes first so the form clears the top bar. It scrolls because nine
        // fields plus multi-line ones can exceed the screen height.
        Column(Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            Text("Ödeme Yöntemleri", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(bankName, { bankName = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Banka Adı") })
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(bankHolder, { bankHolder = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Hesap Sahibi") })
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(bankIban, { bankIban = it }, modifier = Modifier.fillMaxWidth(), label = { Text("IBAN") })

            Spacer(Modifier.height(24.dp))
            Text("Fatura Tercihleri", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(invoiceCompany, { invoiceCompany = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Şirket Ünvanı") })
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(invoiceTaxOffice, { invoiceTaxOffice = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Vergi Dairesi") })
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(invoiceTaxNumber, { invoiceTaxNumber = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Vergi Numarası") })
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(invoiceAddress, { invoiceAddress = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Adres") }, minLines = 3)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(invoiceEmail, { invoiceEmail = it }, modifier = Modifier.fillMaxWidth(), label = { Text("E-posta") })
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(invoiceFooter, { invoiceFooter = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Fatura Alt Notu") }, minLines = 2)

            Spacer(Modifier.height(20.dp))
            Button(
                onClick = {
                    saving = true
                    scope.launch {
                        // Values are trimmed only here, so what is typed keeps its spaces on
                        // screen while what is sent does not.
                        val body = JSONObject()
                            .put("bank_name", bankName.trim())
                            .put("bank_account_holder", bankHolder.trim())
                            .put("bank_iban", bankIban.trim())
                            .put("invoice_company_name", invoiceCompany.trim())
                            .put("invoice_tax_office", invoiceTaxOffice.trim())
                            .put("invoice_tax_number", invoiceTaxNumber.trim())
                            .put("invoice_address", invoiceAddress.trim())
                            .put("invoice_email", invoiceEmail.trim())
                            .put("invoice_footer_note", invoiceFooter.trim())
                        val res = appState.api.adminBillingSave(body)
                        // This is reset before the snackbar because showSnackbar suspends until
                        // the message is dismissed. Resetting it afterwards would keep the button
                        // disabled that whole time.
                        saving = false
                        // Any response without a true "ok" shows the generic failure text.
                        snackbarHostState.showSnackbar(if (res.optBoolean("ok")) "Ödeme & fatura ayarları kaydedildi." else "Kaydedilemedi.")
                    }
                },
                enabled = !saving
            ) {
                Icon(Icons.Filled.Save, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                // The label follows saving, which is set before the coroutine starts, so a second
                // tap is blocked as soon as the first one lands.
                Text(if (saving) "Kaydediliyor..." else "Kaydet")
            }
        }
    }
}
