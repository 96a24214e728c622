/*
 * Sends an error message, with its throwable if any, to Android's Log.e.
 */
package com.belvetec.ang.util

import android.util.Log

object LogUtil {
    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
