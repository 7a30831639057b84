/*
 * Runs the barcode feature end to end on still pictures, prints each decoded code with its format
 * name, and renders the overlay to a PNG. Control goes in this order: create the feature, register
 * printing callbacks, bind its use case to the still camera, capture each picture, shut down, then
 * draw the overlay at a fixed 1080x1920 size.
 */
package io.dorrevia.sdk.camera.feature.barcode

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.Surface
import androidx.camera.core.Frame
import androidx.camera.core.StillCamera
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The example: does the SDK core's part under Robolectric for the format id and the pictures given
 * as -Dformat, -Dpictures (comma-separated files) and -Doverlay (the PNG to write). Run by
 * `mvn exec:exec@example`, not by the test command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BarcodeExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // System.getProperty gives null for an unset property, so a missing -Dformat throws here
        // before anything runs, and a non-numeric one throws NumberFormatException.
        val format = System.getProperty("format").toInt()
        val feature = BarcodeImageFeature.createInstance(Surface.ROTATION_0, format)
        feature.process(
            { result ->
                result.barcodes.forEach {
                    println("Barcode: ${it.code} (${it.format.toBarcodeFormatStr(context)})")
                }
            },
            { println("Error ${it.code}: ${it.message}") }
        )
        val camera = StillCamera(feature.useCase())
        for (picture in System.getProperty("pictures").split(",")) {
            println("Picture: $picture")
            camera.capture(Frame.fromFile(File(picture)))
            // Drains the main looper so anything the analysis queued there runs, and prints,
            // before the next picture.
            shadowOf(getMainLooper()).idle()
        }
        feature.shutdown()
        val overlay = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        BarcodeOverlayDrawable(format, 1080f, 1920f, context).draw(Canvas(overlay))
        File(System.getProperty("overlay")).outputStream()
            .use { overlay.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Overlay: ${System.getProperty("overlay")}")
    }
}
