package io.dorrevia.sdk.camera.core

/**
 * What a feature hands to its result callback.
 */
interface ResultInternal
