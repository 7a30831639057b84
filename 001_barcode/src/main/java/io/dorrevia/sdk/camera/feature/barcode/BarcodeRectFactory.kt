/*
 * Computes a centered scan window whose proportions follow a barcode format's aspect ratio. The
 * window is scaled to 70% of the smaller parent dimension.
 */
package io.dorrevia.sdk.camera.feature.barcode

import kotlin.math.min

internal class BarcodeRectFactory {
    private fun computeRect(
        width: Float, height: Float,
        aspectRatio: Pair<Int, Int>
    ): KRectF {
        // Example: for width 1000, height 800 and (120, 47), min is 800 and ratioHeight is 313.33.
        // That gives w 560 and h 219.33, which yields the rectangle (220, 290.33, 780, 509.67).
        val minDimension = min(width, height)
        // The pair is treated as width to height, so the height is derived from the smaller
        // dimension.
        val ratioHeight =
            minDimension / aspectRatio.first.toFloat() * aspectRatio.second.toFloat()
        val ration = 0.7f

        val w = ration * minDimension
        val h = ration * ratioHeight
        val cx = width / 2f
        val cy = height / 2f
        return KRectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
    }

    fun create(barcodeFormat: Int, width: Float, height: Float): KRectF {
        val aspectRatio = barcodeFormat.toAspectRation()
        return computeRect(width, height, aspectRatio)
    }
}

/**
 * Any code not listed here, for example 0 or 10, falls back to a square window.
 */
internal fun Int.toAspectRation(): Pair<Int, Int> {
    return when (this) {
        1 -> CODE_128_ASPECT_RATION
        2 -> CODE_39_ASPECT_RATION
        3 -> CODE_93_ASPECT_RATION
        4 -> CODABAR_ASPECT_RATION
        5 -> EAN_8_ASPECT_RATION
        6 -> EAN_13_ASPECT_RATION
        7 -> ITF_ASPECT_RATION
        8 -> UPC_A_ASPECT_RATION
        9 -> UPC_E_ASPECT_RATION
        11 -> PDF417_ASPECT_RATION
        else -> CODE_ALL_ASPECT_RATION
    }
}

internal val CODE_ALL_ASPECT_RATION = Pair(1, 1)

internal val CODE_128_ASPECT_RATION = Pair(120, 47)

internal val CODE_39_ASPECT_RATION = Pair(131, 51)

internal val CODE_93_ASPECT_RATION = Pair(55, 37)

internal val CODABAR_ASPECT_RATION = Pair(1200, 689)

internal val EAN_8_ASPECT_RATION = Pair(512, 499)

internal val EAN_13_ASPECT_RATION = Pair(256, 55)

internal val ITF_ASPECT_RATION = Pair(384, 151)

internal val UPC_A_ASPECT_RATION = Pair(13, 7)

internal val UPC_E_ASPECT_RATION = Pair(41, 30)

internal val PDF417_ASPECT_RATION = Pair(27, 13)
