/*
 * Checks the overlay's rendering and the format helpers against fixed numbers for a 1080x1920
 * screen: the box geometry from BarcodeRectFactory, the pixels the drawable paints, and the id,
 * name and flag conversions.
 */
package io.dorrevia.sdk.camera.feature.barcode

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The overlay and the box it draws. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BarcodeOverlayTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun overlayDimsTheScreenAndClearsAnOutlinedBox() {
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        BarcodeOverlayDrawable(6, 1080f, 1920f, context).draw(Canvas(bitmap))
        // EAN-13's box: (162, 878.8)-(918, 1041.2)
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(540, 960))
        assertEquals(context.getColor(R.color.dorrevia_barcode_overlay_background), bitmap.getPixel(540, 1500))
        assertEquals(context.getColor(R.color.dorrevia_barcode_box_stroke), bitmap.getPixel(540, 1040))
    }

    @Test
    fun boxIsCentredWithTheFormatsAspectRatio() {
        // The box runs from 162 to 918 (756 px) and is centred on y 960 with height 162.4, so its
        // top is 960 - 81.2 = 878.8. Values are rounded to one decimal to absorb float error.
        val box = BarcodeRectFactory().create(6, 1080f, 1920f)
        assertEquals(listOf(162f, 878.8f, 918f, 1041.2f), listOf(box.left, box.top, box.right, box.bottom)
            .map { Math.round(it * 10) / 10f })
    }

    @Test
    fun allQrAndUnknownFormatsGetASquareBox() {
        for (format in listOf(0, 10, 99)) {
            // A square box keeps the 756 px width centred: 960 - 378 = 582 and 960 + 378 = 1338.
            // Id 99 lies outside 0..13.
            assertEquals(KRectF(162f, 582f, 918f, 1338f), BarcodeRectFactory().create(format, 1080f, 1920f))
        }
    }

    @Test
    fun formatNamesComeFromTheResources() {
        val names = listOf(
            "All", "Code 128", "Code 39", "Code 93", "Codabar", "EAN-8", "EAN-13", "ITF", "UPC-A",
            "UPC-E", "QR Code", "PDF417", "Aztec", "Data Matrix", "Unknown"
        )
        // 14 lies outside 0..13 and must give the Unknown name.
        assertEquals(names, (0..14).map { it.toBarcodeFormatStr(context) })
    }

    @Test
    fun libraryFormatIsTheInverseOfTheSdkFormat() {
        for (format in 1..13) {
            val (flag, extras) = format.toLibraryBarcodeFormat()
            assertEquals(format to null, flag.toBarcodeFormat() to extras)
        }
        for (format in listOf(0, 99)) {
            val (flag, extras) = format.toLibraryBarcodeFormat()
            assertEquals((1..13).toList(), (listOf(flag) + extras!!.toList()).map { it.toBarcodeFormat() }.sorted())
        }
    }
}
