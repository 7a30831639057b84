/*
 * Drives the barcode feature with synthetic frames and checks what reaches its two callbacks. Each
 * frame goes through the still camera into the feature's analysis use case. Results and errors
 * land in lists filled by the callbacks registered at construction. The feature is set to EAN-13
 * (id 6), so other formats must be dropped, and every frame must end up closed.
 */
package io.dorrevia.sdk.camera.feature.barcode

import android.graphics.Matrix
import android.graphics.Rect
import android.os.Looper.getMainLooper
import android.view.Surface
import androidx.camera.core.Frame
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.StillCamera
import androidx.camera.core.imagecapture.RgbaImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import io.dorrevia.sdk.camera.core.CameraError
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Frames from the camera stand-in through the feature of the part that runs this test
 * (part 002 compiles this same file against its own class).
 */
@RunWith(RobolectricTestRunner::class)
class BarcodeScanTest {
    /**
     * JUnit builds a new instance for each test, so each test starts with empty lists and a fresh
     * feature, camera and executor.
     */
    private val results = mutableListOf<BarcodeResultInternal>()
    private val errors = mutableListOf<CameraError>()
    private val feature = BarcodeImageFeature.createInstance(Surface.ROTATION_0, 6)
        .apply { process({ results += it }, { errors += it }) }
    private val camera = StillCamera(feature.useCase())

    private fun scan(frame: Frame) {
        camera.capture(frame)
        shadowOf(getMainLooper()).idle()
        assertTrue(frame.closed)
    }

    /**
     * Renders the code with ZXing into one luma byte per pixel. A set module becomes 0 (black),
     * and an empty one becomes -1, which is 255 (white) as an unsigned byte. Index it maps to x =
     * it % width, y = it / width.
     */
    private fun picture(format: BarcodeFormat, contents: String): Frame {
        val matrix = MultiFormatWriter().encode(contents, format, 400, 200)
        return Frame(matrix.width, matrix.height, ByteArray(matrix.width * matrix.height) {
            if (matrix[it % matrix.width, it / matrix.width]) 0 else -1
        })
    }

    @Test
    fun useCaseIsAnImageAnalysisWithTheGivenRotation() {
        val other = BarcodeImageFeature.createInstance(Surface.ROTATION_90, 6)
        assertEquals(Surface.ROTATION_90, (other.useCase() as ImageAnalysis).targetRotation)
        other.shutdown()
    }

    @Test
    fun frameWithTheChosenFormatGivesItsCode() {
        scan(picture(BarcodeFormat.EAN_13, "5901234123457"))
        assertEquals(listOf("5901234123457" to 6), results.single().barcodes.map { it.code to it.format })
        assertTrue(errors.isEmpty())
    }

    @Test
    fun frameWithAnotherFormatOrNoCodeGivesNothing() {
        scan(picture(BarcodeFormat.QR_CODE, "5901234123457"))
        // An all-white 400x200 frame holds no code and must give neither a result nor an error.
        scan(Frame(400, 200, ByteArray(400 * 200) { -1 }))
        assertTrue(results.isEmpty() && errors.isEmpty())
    }

    @Test
    fun unreadableFrameGivesError8() {
        // Only 400 bytes, a single row of the 400x200 frame, so decoding runs past the buffer and
        // fails rather than finding nothing.
        scan(Frame(400, 200, ByteArray(400)))
        val error = errors.single()
        assertEquals(8, error.code)
        assertTrue(error.message, error.message.startsWith("Can't read barcode! "))
        assertTrue(results.isEmpty())
    }

    @Test
    fun frameWithoutMediaImageIsClosed() {
        // A proxy built from a byte buffer carries no media Image, so the feature has nothing to
        // scan but must still close it.
        val proxy = RgbaImageProxy(ByteBuffer.allocate(64), 4, 4, 4, Rect(0, 0, 4, 4), 0, Matrix(), 0)
        feature.processImageProxy(proxy)
        // A closed proxy refuses to hand out its planes.
        assertThrows(IllegalStateException::class.java) { proxy.planes }
    }

    @Test
    fun shutdownStopsTheAnalysisExecutor() {
        feature.shutdown()
        // The capture future fails with the executor's rejection wrapped in ExecutionException,
        // which shows frames are no longer accepted.
        val thrown = assertThrows(ExecutionException::class.java) {
            camera.capture(picture(BarcodeFormat.EAN_13, "5901234123457"))
        }
        assertTrue(thrown.cause is RejectedExecutionException)
    }

    @Test
    fun thePartsOwnFeatureIsLoaded() {
        // Only part 002's analyzer overrides getDefaultTargetResolution.
        assertEquals(
            System.getProperty("barcode.part") == "002",
            BarcodeImageFeature.BarcodeAnalyzer::class.java.declaredMethods
                .any { it.name == "getDefaultTargetResolution" }
        )
    }
}
