/*
 * Declares how the SDK core drives a camera feature, generic in the result type its callback gets,
 * with failures reported as CameraError.
 */
package io.dorrevia.sdk.camera.core

import androidx.camera.core.UseCase

/**
 * A camera feature that the SDK core loads: it binds [useCase] to the camera, hands the feature its
 * callbacks with [process] and stops it with [shutdown].
 */
interface ImageFeature<T : ResultInternal> {
    fun useCase(): UseCase

    fun process(resultCallback: (T) -> Unit, errorCallback: (CameraError) -> Unit)

    fun shutdown()
}
