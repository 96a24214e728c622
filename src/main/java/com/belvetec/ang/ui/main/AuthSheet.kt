/*
 * Collects credentials in one of three modes and starts the matching sign-in or registration call
 * on the IO dispatcher. Mode 0 asks for username and password, mode 1 for a phone number only, and
 * mode 2 for all three. Both the fields shown and the fields required follow the mode. isLoading
 * and errorMessage are handed over as state objects so the background call can update the button
 * and the error text. onAuthSuccess receives the token and the profile.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The sign-in sheet: username and password, quick sign-in with a phone number, or registration.
 */
@Composable
internal fun AuthSheet(onAuthSuccess: (String, UserProfile) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Always 0, 1 or 2, matching the three tab titles; the button label below is picked from a
    // list by this index.
    var mode by remember { mutableIntStateOf(0) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row {
            // Switching mode clears the error but keeps typed values, so a username entered in
            // mode 0 is still there in mode 2.
            listOf("ورود", "ورود سریع", "ثبت\u200cنام").forEachIndexed { i, title ->
                TextButton(onClick = { mode = i; errorMessage.value = "" }) {
                    Text(title, color = if (mode == i) Color(0xFF00D26A) else Color(0xFF94A3B8))
                }
            }
        }
        // Username and password appear in modes 0 and 2.
        if (mode != 1) {
            OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("نام کاربری") })
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(),
                label = { Text("رمز عبور") }, visualTransformation = PasswordVisualTransformation()
            )
        }
        // The phone field appears in modes 1 and 2.
        if (mode != 0) {
            OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("شماره موبایل") })
        }
        // Values are trimmed before checking, so a field holding only spaces counts as empty and
        // is sent without its outer spaces.
        Button(enabled = !isLoading.value, modifier = Modifier.fillMaxWidth(), onClick = {
            val cleanUser = username.trim()
            val cleanPw = password.trim()
            val cleanPhone = phone.trim()
            val required = when (mode) {
                0 -> listOf(cleanUser, cleanPw)
                1 -> listOf(cleanPhone)
                else -> listOf(cleanUser, cleanPw, cleanPhone)
            }
            if (required.any { it.isEmpty() }) {
                // Example: mode 2 with an empty phone lands here and sends nothing.
                errorMessage.value = "لطفاً همه فیلدها را پر کنید"
            } else {
                // Loading is set before the launch so the button disables at once; the old error
                // is cleared for the new attempt.
                isLoading.value = true
                errorMessage.value = ""
                when (mode) {
                    0 -> scope.launch(Dispatchers.IO, block = AuthLoginBlock(cleanUser, cleanPw, onAuthSuccess, isLoading, context, errorMessage))
                    1 -> scope.launch(Dispatchers.IO) { quickLogin(cleanPhone, onAuthSuccess, isLoading, context, errorMessage) }
                    else -> scope.launch(Dispatchers.IO) {
                        registerAuthUser(cleanUser, cleanPw, cleanPhone, onAuthSuccess, isLoading, context, errorMessage)
                    }
                }
            }
        }) {
            Text(listOf("ورود به حساب", "ورود با شماره", "ساخت حساب")[mode])
        }
        if (errorMessage.value.isNotEmpty()) {
            Text(errorMessage.value, color = Color(0xFFEF4444))
        }
    }
}
