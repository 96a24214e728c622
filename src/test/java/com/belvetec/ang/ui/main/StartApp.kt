/*
 * Runs as a test but only writes files. Each snapshot waits for idle, then dumps the semantics
 * tree and, under native graphics, a PNG of the window.
 */
package com.belvetec.ang.ui.main

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The start (README): the app under Robolectric against the portal stand-in with its sample file.
 * Writes what the screen shows to target/: its text, and a PNG where native graphics run.
 */
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTest() {
    @Test
    fun start() {
        write("screen-start")
        register("demo")
        click("فروشگاه")
        waitFor("خرید")
        write("screen-store")
    }

    private fun write(name: String) {
        rule.waitForIdle()
        // Int.MAX_VALUE prints the tree at full depth; target/ must already exist, or writeText
        // throws.
        File("target/$name.txt").writeText(rule.onRoot().printToString(Int.MAX_VALUE))
        // Only in native graphics mode does drawing a view produce pixels, so the PNG is skipped
        // otherwise.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
