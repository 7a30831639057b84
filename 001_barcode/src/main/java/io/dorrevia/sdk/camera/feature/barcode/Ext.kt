package io.dorrevia.sdk.camera.feature.barcode

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

@ColorInt
internal fun Context.getColorInt(@ColorRes id: Int) =
    ContextCompat.getColor(this, id)

/**
 * The dimension is truncated to whole pixels before the Float conversion, so 10.7px yields 10f.
 */
internal fun Context.getDimensionPixelOffset(@DimenRes id: Int) =
    this.resources.getDimensionPixelOffset(id).toFloat()

// Maps the SDK's own barcode format ids (0..13) to their display names.
internal fun Int.toBarcodeFormatStr(context: Context) =
    when (this) {
        1 ->
            context.getString(R.string.dorrevia_barcode_format_code_128)
        2 ->
            context.getString(R.string.dorrevia_barcode_format_code_39)
        3 ->
            context.getString(R.string.dorrevia_barcode_format_code_93)
        4 ->
            context.getString(R.string.dorrevia_barcode_format_codebar)
        5 ->
            context.getString(R.string.dorrevia_barcode_format_ean_8)
        6 ->
            context.getString(R.string.dorrevia_barcode_format_ean_13)
        7 ->
            context.getString(R.string.dorrevia_barcode_format_ean_itf)
        8 ->
            context.getString(R.string.dorrevia_barcode_format_upc_a)
        9 ->
            context.getString(R.string.dorrevia_barcode_format_upc_e)
        10 ->
            context.getString(R.string.dorrevia_barcode_format_qr_code)
        11 ->
            context.getString(R.string.dorrevia_barcode_format_pdf417)
        12 ->
            context.getString(R.string.dorrevia_barcode_format_aztec)
        13 ->
            context.getString(R.string.dorrevia_barcode_format_data_matrix)
        // 0 yields the "all" label; ids outside 0..13 fall through to "unknown".
        0 ->
            context.getString(R.string.dorrevia_barcode_format_all)
        else ->
            context.getString(R.string.dorrevia_barcode_format_unknown)
    }

// Maps the scanner's bit-flag barcode formats to the SDK's own format ids.
fun Int.toBarcodeFormat() =
    when (this) {
        // Flags are listed out of numeric order: 16 maps to 13, 32 to 6 and 64 to 5. A value with
        // several bits set, or any unlisted flag, becomes 0, which toBarcodeFormatStr shows as the
        // "all" label.
        1 -> 1
        2 -> 2
        4 -> 3
        8 -> 4
        64 -> 5
        32 -> 6
        128 -> 7
        512 -> 8
        1024 -> 9
        256 -> 10
        2048 -> 11
        4096 -> 12
        16 -> 13
        else -> 0
    }

// Maps the SDK's own format ids to the scanner's bit-flag formats, the inverse of toBarcodeFormat:
// 1..13 give their one flag and no extras; 0 ("all") and any other id give every flag that
// toBarcodeFormat names, the first as the primary and the rest as the extras.
fun Int.toLibraryBarcodeFormat(): Pair<Int, IntArray?> {
    val flags = IntArray(13) { 1 shl it }
    val flag = flags.firstOrNull { it.toBarcodeFormat() == this }
    return if (flag != null) Pair(flag, null) else Pair(flags[0], flags.copyOfRange(1, flags.size))
}
