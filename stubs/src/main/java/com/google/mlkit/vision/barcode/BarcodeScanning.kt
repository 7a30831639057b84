// Stand-in for ML Kit's barcode scanning, whose detector can't run here: only the members that the
// feature calls, with the decoding handed to ZXing.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat.*
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable

// ZXing's formats in the order of ML Kit's format flags: CODE_128 is 1, CODE_39 2, ..., AZTEC 4096.
private val FORMATS = listOf(
    CODE_128, CODE_39, CODE_93, CODABAR, DATA_MATRIX, EAN_13, EAN_8, ITF, QR_CODE, UPC_A, UPC_E,
    PDF_417, AZTEC
)

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
}

class BarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder {
        private var formats = 0

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) =
            apply { formats = moreFormats.fold(format, Int::or) }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingBarcodeScanner(options.formats)
}

/**
 * Reads the frame's luma plane. No barcode gives an empty list; a frame that can't be read, or a
 * closed scanner, a failed task. Format flag 0 (all formats) leaves ZXing free to find any of them.
 */
private class ZxingBarcodeScanner(formats: Int) : BarcodeScanner {
    private val hints = mapOf(
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.POSSIBLE_FORMATS to
                FORMATS.filterIndexed { i, _ -> formats == 0 || formats and (1 shl i) != 0 }
    )

    @Volatile
    private var closed = false

    override fun close() {
        closed = true
    }

    /**
     * The returned task is already complete, decoded on the caller's thread, whereas ML Kit's
     * scanner decodes in the background and completes the task later.
     */
    override fun process(image: InputImage): Task<List<Barcode>> = try {
        check(!closed) { "The scanner is closed" }
        val frame = image.mediaImage
        val luma = frame.planes[0]
        val bytes = ByteArray(luma.buffer.remaining()).also { luma.buffer.duplicate().get(it) }
        val source = PlanarYUVLuminanceSource(
            bytes, luma.rowStride, frame.height, 0, 0, frame.width, frame.height, false
        )
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (e: NotFoundException) {
            emptyArray()
        }
        Tasks.forResult(results.map { Barcode(it.text, 1 shl FORMATS.indexOf(it.barcodeFormat)) })
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
