// Stand-in for ML Kit's InputImage: it holds the camera frame for the barcode scanner stand-in,
// which reads the frame as it stands, without turning it by the rotation.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image) {
    companion object {
        /**
         * Accepts any rotation; ML Kit rejects non-multiples of 90.
         */
        @Suppress("UNUSED_PARAMETER")
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image)
    }
}
