package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches to the main thread because a Toast must be shown there, so callers may use background
 * dispatchers.
 */
internal suspend fun showTrialDetailToast(context: Context, detail: String) {
    withContext(Dispatchers.Main) {
        Toast.makeText(context, detail, Toast.LENGTH_LONG).show()
    }
}

internal suspend fun showTrialErrorToast(context: Context, e: Exception) {
    withContext(Dispatchers.Main) {
        // A null exception message appears as the text "null".
        Toast.makeText(context, "خطا در ارتباط با سرور: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
