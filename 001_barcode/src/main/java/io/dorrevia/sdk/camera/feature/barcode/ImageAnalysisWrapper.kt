package io.dorrevia.sdk.camera.feature.barcode

import androidx.camera.core.ImageAnalysis
import java.util.concurrent.Executor

/**
 * setAnalyzer forwards unchanged, so each frame reaches the analyzer on the given executor.
 */
class ImageAnalysisWrapper(val imageAnalysis: ImageAnalysis) {

    /**
     * Sets an analyzer function to analyze the images that are fed by this use case.
     *
     * @param executor   The executor which will be used for the background thread.
     * @param analyzer   Analyzer which is called to process frames.
     */
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        imageAnalysis.setAnalyzer(executor, analyzer)
    }
}
