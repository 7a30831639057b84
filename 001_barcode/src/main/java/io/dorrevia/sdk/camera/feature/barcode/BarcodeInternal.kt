/*
 * Holds one decoded barcode's raw value, which may be null, and its format code.
 */
package io.dorrevia.sdk.camera.feature.barcode

class BarcodeInternal(val code: String?, val format: Int)
