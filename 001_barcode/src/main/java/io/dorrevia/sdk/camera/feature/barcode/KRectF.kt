/*
 * Stores rectangle edges as immutable values with data-class equality, and builds a new Android
 * RectF from them on each call.
 */
package io.dorrevia.sdk.camera.feature.barcode

import android.graphics.RectF

internal data class KRectF(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float
) {
    fun toRectF() = RectF(left, top, right, bottom)
}
