/*
 * Shows an email and password form and hands the sign-in to appState.login, which returns an error
 * text or null. A null result counts as success, and the screen pops the back stack only when
 * popOnSuccess is set. Any error is shown in the theme's error colour under the fields.
 */
package com.landanex.dijital.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.landanex.dijital.state.AppState
import kotlinx.coroutines.launch

/** Giriş formu; popOnSuccess ise başarılı girişte önceki ekrana döner. */
@Composable
fun LoginScreen(appState: AppState, navController: NavHostController, popOnSuccess: Boolean) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        OutlinedTextField(email.value, { email.value = it }, label = { Text("E-posta") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(password.value, { password.value = it }, label = { Text("Şifre") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        Button(
            onClick = {
                scope.launch {
                    // Only the email is trimmed; the password goes through exactly as typed. The
                    // returned value replaces any earlier error, so a successful retry clears the
                    // old message.
                    error.value = appState.login(email.value.trim(), password.value)
                    // This check runs in the same coroutine after login returns, so the pop
                    // happens only once the result is known.
                    if (error.value == null && popOnSuccess) navController.popBackStack()
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
        ) { Text("Giriş Yap") }
    }
}
