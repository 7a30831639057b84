/*
 * Scans CameraX image-analysis frames for barcodes with an ML Kit scanner and reports them to
 * stored callbacks. The constructor registers the inner analyzer on the wrapper's use case, so
 * each frame goes from analyze to processImageProxy, then to scanner.process, then to
 * handleBarcodes or handleError. The callbacks stay null until process() stores them, and results
 * found before then are dropped. The companion builds the scanner, use case and single-thread
 * executor. shutdown() stops that executor and closes the scanner.
 */
package io.dorrevia.sdk.camera.feature.barcode

import androidx.camera.core.ExperimentalGetImage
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

internal class BarcodeImageFeature(
    private val imageAnalysisExecutor: ExecutorService,
    private val scanner: BarcodeScanner,
    private val imageAnalysisWrapper: ImageAnalysisWrapper
) : ImageFeature<BarcodeResultInternal> {

    /**
     * Reads go through a synchronized getter because the scanner's listeners read this field while
     * process() may be writing it.
     */
    @get:Synchronized
    internal var resultCallback: ((BarcodeResultInternal) -> Unit)? = null
    internal var errorCallback: ((CameraError) -> Unit)? = null

    init {
        // The analyzer is attached at construction, so frames are scanned as soon as the use case
        // is bound, even before process() is called.
        imageAnalysisWrapper.setAnalyzer(imageAnalysisExecutor, BarcodeAnalyzer())
    }

    private fun Barcode.toBarcodeInternal(): BarcodeInternal {
        return BarcodeInternal(rawValue, format.toBarcodeFormat())
    }

    override fun useCase(): UseCase {
        return imageAnalysisWrapper.imageAnalysis
    }

    override fun shutdown() {
        imageAnalysisExecutor.shutdown()
        scanner.close()
    }

    override fun process(
        resultCallback: (BarcodeResultInternal) -> Unit,
        errorCallback: (CameraError) -> Unit
    ) {
        this.resultCallback = resultCallback
        this.errorCallback = errorCallback
    }

    /**
     * Processes the image captured by the camera and scans it for barcodes
     */
    @androidx.annotation.OptIn(ExperimentalGetImage::class)
    internal fun processImageProxy(imageProxy: ImageProxy) {
        // A frame without a media image is closed at once by the elvis branch. Otherwise the
        // complete listener closes it after either success or failure. The next frame is delivered
        // only after the current proxy is closed.
        imageProxy.image
            ?.let { InputImage.fromMediaImage(it, imageProxy.imageInfo.rotationDegrees) }
            ?.let { scanner.process(it) }
            ?.addOnSuccessListener { barcodes ->
                handleBarcodes(barcodes)
            }
            ?.addOnFailureListener { exception ->
                handleError(exception)
            }
            ?.addOnCompleteListener {
                imageProxy.close()
            }
            ?: imageProxy.close()
    }

    private fun handleBarcodes(barcodes: List<Barcode>) {
        // Frames with no barcodes do not invoke the callback.
        if (barcodes.isEmpty()) {
            return
        }
        resultCallback?.invoke(BarcodeResultInternal(barcodes.map { it.toBarcodeInternal() }))
    }

    private fun handleError(e: Exception) {
        // If the exception has no message, string concatenation appends the text "null".
        errorCallback?.invoke(
            CameraError(
                8,
                "Can't read barcode! " + e.message
            )
        )
    }

    internal inner class BarcodeAnalyzer : ImageAnalysis.Analyzer {
        override fun analyze(imageProxy: ImageProxy) {
            processImageProxy(imageProxy)
        }
    }

    companion object {
        /**
         * toLibraryBarcodeFormat yields a primary format plus optional extra formats. A null extra
         * list becomes an empty vararg.
         */
        fun createInstance(rotation: Int, barcodeFormat: Int): BarcodeImageFeature {
            val (format, formats) = barcodeFormat.toLibraryBarcodeFormat()
            val opt = BarcodeScannerOptions.Builder()
                .setBarcodeFormats(format, *(formats ?: intArrayOf()))
                .build()
            val analysisUseCase = ImageAnalysis.Builder()
                .setTargetRotation(rotation)
                .build()
            // A single thread runs analyze calls one at a time. shutdown() owns stopping this
            // executor.
            val executor = Executors.newSingleThreadExecutor()
            return BarcodeImageFeature(
                executor,
                BarcodeScanning.getClient(opt),
                ImageAnalysisWrapper(analysisUseCase)
            )
        }
    }
}
