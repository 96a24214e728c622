/*
 * Shows a long toast saying the subscription is active, then passes subUrl to onSuccess.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.widget.Toast

internal fun showSubscriptionActivated(
    context: Context,
    onSuccess: (String) -> Unit,
    subUrl: String?,
) {
    Toast
        .makeText(
            context,
            "🎉 پرداخت شما تایید و اشتراک فعال شد!",
            Toast.LENGTH_LONG,
        ).show()
    onSuccess(subUrl!!)
}
