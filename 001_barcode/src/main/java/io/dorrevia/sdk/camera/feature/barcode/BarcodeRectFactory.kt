package io.dorrevia.sdk.camera.feature.barcode

import kotlin.math.min

internal class BarcodeRectFactory {
    private fun computeRect(
        width: Float, height: Float,
        aspectRatio: Pair<Int, Int>
    ): KRectF {
        // The box width is 70% of the shorter side, its height follows the ratio, and it is
        // centred. For example, 1080x1920 at 256:55 gives 756x162.4 at (162, 878.8)-(918, 1041.2).
        val maxDimension = min(width, height)
        val ratioHeight =
            maxDimension / aspectRatio.first.toFloat() * aspectRatio.second.toFloat()
        val ration = 0.7f

        val w = ration * maxDimension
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
