/*
 * Copies the card number, holder and bank name from a JSON object into three Compose state
 * holders.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun applyBankCard(
    json: JsonObject,
    bankCardNumber: MutableState<String>,
    bankCardHolder: MutableState<String>,
    bankName: MutableState<String>,
) {
    // A missing key throws here.
    bankCardNumber.value = json["card_number"].asString
    bankCardHolder.value = json["card_holder"].asString
    bankName.value = json["bank_name"].asString
}
