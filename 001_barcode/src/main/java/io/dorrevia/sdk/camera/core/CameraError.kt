/*
 * Carries an error a feature reports: a numeric code with its readable message.
 */
package io.dorrevia.sdk.camera.core

class CameraError(val code: Int, val message: String)
