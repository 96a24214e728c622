package com.belvetec.ang.ui.main

/**
 * Always returns the progress fixed at construction.
 */
internal class ProgressValue(private val progress: Float) : Function0<Float> {
    override fun invoke(): Float = progress
}
