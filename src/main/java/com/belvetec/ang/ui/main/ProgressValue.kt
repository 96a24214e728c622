/*
 * Wraps a fixed Float as a function returning it on every call.
 */
package com.belvetec.ang.ui.main

internal class ProgressValue(private val progress: Float) : () -> Float {
    override fun invoke(): Float = progress
}
