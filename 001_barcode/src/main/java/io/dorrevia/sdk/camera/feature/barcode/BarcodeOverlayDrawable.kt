/*
 * Draws a tinted overlay across the whole canvas with a clear rounded window that the
 * format-specific rectangle factory sizes from the parent dimensions. The window gets an outline
 * stroke and a format label above it. The rectangle is computed once, so the window does not
 * follow later canvas size changes.
 */
package io.dorrevia.sdk.camera.feature.barcode

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class BarcodeOverlayDrawable(
    barcodeFormat: Int = 0,
    parentWidth: Float,
    parentHeight: Float,
    context: Context
) : Drawable() {
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = context.getColorInt(R.color.dorrevia_barcode_box_stroke)
        strokeWidth = context.getDimensionPixelOffset(R.dimen.dorrevia_barcode_box_width)
    }
    private val backgroundPaint = Paint().apply {
        color = context.getColorInt(R.color.dorrevia_barcode_overlay_background)
    }
    /**
     * The CLEAR transfer mode erases pixels already drawn inside the window.
     */
    private val clearPaint = Paint().apply {
        style = Paint.Style.FILL
        strokeWidth = strokePaint.strokeWidth
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val textPaint = Paint().apply {
        color = context.getColorInt(R.color.dorrevia_barcode_format_text)
        textSize = context.getDimensionPixelOffset(R.dimen.dorrevia_barcode_format)
    }

    private val cornerRadius =
        context.getDimensionPixelOffset(R.dimen.dorrevia_barcode_box_radius)
    private val rectFactory = BarcodeRectFactory()
    /**
     * The rectangle is fixed at construction from the given parent size.
     */
    private var boundingRect =
        rectFactory.create(barcodeFormat, parentWidth, parentHeight).toRectF()
    private val formatLabel =
        context.getString(R.string.dorrevia_barcode_format_label) + ": " +
                barcodeFormat.toBarcodeFormatStr(context)

    override fun draw(canvas: Canvas) {
        canvas.drawRect(
            0.0f, 0.0f, canvas.width.toFloat(), canvas.height.toFloat(),
            backgroundPaint
        )
        // The order matters: the background must be drawn before the clear window and the stroke.
        // Otherwise the background would paint over the window.
        canvas.drawRoundRect(boundingRect, cornerRadius, cornerRadius, clearPaint)
        canvas.drawRoundRect(boundingRect, cornerRadius, cornerRadius, strokePaint)
        // drawText places its y at the text baseline, so the label sits 20 px above the window's
        // top edge.
        canvas.drawText(formatLabel, boundingRect.left, boundingRect.top - 20, textPaint)
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * Alpha and color filter requests are ignored.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
}
