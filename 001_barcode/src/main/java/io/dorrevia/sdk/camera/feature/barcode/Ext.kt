/*
 * Converts between three codings of a barcode format: ML Kit's single-bit flags, the SDK's ids
 * 0..13, and localized display names. It also wraps two resource lookups. toBarcodeFormat and
 * toLibraryBarcodeFormat are inverses for ids 1..13. Id 0 means all formats in both directions,
 * and toBarcodeFormatStr turns any id into a string resource.
 */
package io.dorrevia.sdk.camera.feature.barcode

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * ContextCompat resolves the colour with the context's theme where the platform supports that, so
 * the same call works on older API levels.
 */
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
        // Each id matches the one toBarcodeFormat assigns, so format 6, read from an EAN-13
        // barcode, shows the EAN-13 name.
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
        // A value with several bits set, or any unlisted flag, becomes 0, which toBarcodeFormatStr
        // shows as the "all" label.
        Barcode.FORMAT_CODE_128 -> 1
        // The ids do not follow the flag bits: DATA_MATRIX is flag 16, the fifth bit, yet id 13,
        // so neither side can be computed from the other.
        Barcode.FORMAT_CODE_39 -> 2
        Barcode.FORMAT_CODE_93 -> 3
        Barcode.FORMAT_CODABAR -> 4
        Barcode.FORMAT_EAN_8 -> 5
        Barcode.FORMAT_EAN_13 -> 6
        Barcode.FORMAT_ITF -> 7
        Barcode.FORMAT_UPC_A -> 8
        Barcode.FORMAT_UPC_E -> 9
        Barcode.FORMAT_QR_CODE -> 10
        Barcode.FORMAT_PDF417 -> 11
        Barcode.FORMAT_AZTEC -> 12
        Barcode.FORMAT_DATA_MATRIX -> 13
        else -> 0
    }

// Maps the SDK's own format ids to the scanner's bit-flag formats, the inverse of toBarcodeFormat:
// 1..13 give their one flag and no extras; 0 ("all") and any other id give every flag that
// toBarcodeFormat names, the first as the primary and the rest as the extras.
fun Int.toLibraryBarcodeFormat(): Pair<Int, IntArray?> {
    // Builds the 13 single-bit flags 1, 2, 4, ..., 4096, which are ML Kit's format constants named
    // in toBarcodeFormat.
    val flags = IntArray(13) { 1 shl it }
    // Searches for the flag that maps back to this id. For 6 it finds FORMAT_EAN_13 (32). For 0 or
    // 99 no flag maps there, so the search gives null.
    val flag = flags.firstOrNull { it.toBarcodeFormat() == this }
    // The all-formats case returns (1, [2, 4, ..., 4096]), and copyOfRange makes a new array for
    // the extras.
    return if (flag != null) Pair(flag, null) else Pair(flags[0], flags.copyOfRange(1, flags.size))
}
