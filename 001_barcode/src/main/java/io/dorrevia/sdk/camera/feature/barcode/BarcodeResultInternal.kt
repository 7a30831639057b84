/*
 * Carries the barcodes decoded from one analysis frame to the result callback.
 */
package io.dorrevia.sdk.camera.feature.barcode

import io.dorrevia.sdk.camera.core.ResultInternal

class BarcodeResultInternal(val barcodes: List<BarcodeInternal>) : ResultInternal
