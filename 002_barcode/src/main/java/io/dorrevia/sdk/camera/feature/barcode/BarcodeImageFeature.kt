/*
 * Connects a CameraX image analysis use case to an ML Kit barcode scanner. The companion builds
 * scanner options from an integer format value and sets a target rotation, and the constructor
 * registers an analyzer on the given executor. Each frame goes through processImageProxy to the
 * scanner, and non-empty results or failures go to the callbacks stored by process. Frames that
 * arrive before process is called are still scanned, but nothing is reported because the callbacks
 * are null.
 */
package io.dorrevia.sdk.camera.feature.barcode

import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import io.dorrevia.sdk.camera.core.CameraError
import io.dorrevia.sdk.camera.core.ImageFeature
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BarcodeImageFeature(
    private val imageAnalysisExecutor: ExecutorService,
    private val scanner: BarcodeScanner,
    private val imageAnalysisWrapper: ImageAnalysisWrapper
) : ImageFeature<BarcodeResultInternal> {

    @get:Synchronized
    internal var resultCallback: ((BarcodeResultInternal) -> Unit)? = null
    internal var errorCallback: ((CameraError) -> Unit)? = null

    init {
        imageAnalysisWrapper.setAnalyzer(
            imageAnalysisExecutor,
            BarcodeAnalyzer()
        )
    }

    override fun useCase(): UseCase {
        return this.imageAnalysisWrapper.imageAnalysis
    }

    override fun shutdown() {
        // ExecutorService.shutdown lets tasks already queued finish and accepts no new ones.
        imageAnalysisExecutor.shutdown()
        scanner.close()
    }

    /**
     * Calling this again replaces both callbacks for the frames that follow.
     */
    override fun process(
        resultCallback: ((BarcodeResultInternal) -> Unit),
        errorCallback: ((CameraError) -> Unit)
    ) {
        this.resultCallback = resultCallback
        this.errorCallback = errorCallback
    }

    /**
     * A frame with a media image is closed only once the scanner task completes, after success or
     * failure, so the image stays valid during asynchronous detection and the next frame is released
     * only then. A frame without one is closed at once.
     */
    internal fun processImageProxy(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        if (null != mediaImage) {
            val image =
                InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            scanner.process(image)
                .addOnSuccessListener { onBarcodesDetected(it) }
                .addOnFailureListener { reportFailure(it) }
                .addOnCompleteListener { imageProxy.close() }
        } else {
            imageProxy.close()
        }
    }

    private fun onBarcodesDetected(barcodes: List<Barcode>) {
        // An empty detection is dropped, so results arrive only when something is found. For
        // example, a frame with two barcodes gives one result holding two converted entries.
        if (barcodes.isNotEmpty()) {
            val converted = barcodes.map { it.toBarcodeInternal() }
            resultCallback?.invoke(
                BarcodeResultInternal(converted)
            )
        }
    }

    private fun Barcode.toBarcodeInternal() = BarcodeInternal(
        rawValue,
        format.toBarcodeFormat()
    )

    private fun reportFailure(exception: Exception) {
        // Every scanner failure is reported with code 8, with the exception message appended.
        errorCallback?.invoke(
            CameraError(
                8,
                "Can't read barcode! ${exception.message}"
            )
        )
    }

    inner class BarcodeAnalyzer : ImageAnalysis.Analyzer {
        override fun getDefaultTargetResolution(): Size? {
            // Returning null means the analyzer imposes no resolution, so the ImageAnalysis
            // configuration decides it.
            return null
        }

        override fun analyze(imageProxy: ImageProxy) {
            processImageProxy(imageProxy)
        }
    }

    companion object {
        fun createInstance(rotation: Int, barcodeFormat: Int): BarcodeImageFeature {
            val libraryFormats = barcodeFormat.toLibraryBarcodeFormat()
            val optionsBuilder = BarcodeScannerOptions.Builder()
            // The second element of the pair is an optional array of further formats, spread as
            // varargs. When it is null, only the first format is enabled.
            if (null != libraryFormats.second) {
                optionsBuilder.setBarcodeFormats(
                    libraryFormats.first,
                    *libraryFormats.second!!
                )
            } else {
                optionsBuilder.setBarcodeFormats(
                    libraryFormats.first
                )
            }
            // The rotation set here shapes the rotationDegrees that processImageProxy passes to
            // InputImage.
            val imageAnalysis = ImageAnalysis.Builder()
                .setTargetRotation(rotation)
                .build()
            return BarcodeImageFeature(
                Executors.newSingleThreadExecutor(),
                BarcodeScanning.getClient(optionsBuilder.build()),
                ImageAnalysisWrapper(imageAnalysis)
            )
        }
    }
}
