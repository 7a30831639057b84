// Stand-in for the camera device: it hands still pictures to a bound ImageAnalysis through CameraX's
// own analyzer path, as the camera pipeline does. It sits in CameraX's package to reach that path.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class StillCamera(useCase: UseCase) {
    private val imageAnalysis = useCase as ImageAnalysis

    init {
        // Binding the use case makes the analysis pipeline, which takes over the analyzer set on it.
        ImageAnalysis::class.java.getDeclaredMethod("recreateImageAnalysisAbstractAnalyzer")
            .apply { isAccessible = true }
            .invoke(imageAnalysis)
        imageAnalysis.mImageAnalysisAbstractAnalyzer.attach()
    }

    /** Hands the frame to the analyzer and waits until the analyzer has returned. */
    fun capture(frame: Frame) {
        imageAnalysis.mImageAnalysisAbstractAnalyzer.analyzeImage(AndroidImageProxy(frame))
            .get(10, TimeUnit.SECONDS)
    }
}

/** A YUV_420_888 frame whose luma plane holds the picture, one byte a pixel, row after row. */
class Frame(private val pictureWidth: Int, private val pictureHeight: Int, luma: ByteArray) : Image() {
    @Volatile
    var closed = false
        private set
    private val chromaWidth = (pictureWidth + 1) / 2
    private val chroma = ByteArray(chromaWidth * ((pictureHeight + 1) / 2)) { -128 }
    private val planes: Array<Image.Plane> = arrayOf(
        FramePlane(luma, pictureWidth), FramePlane(chroma, chromaWidth), FramePlane(chroma, chromaWidth)
    )

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = pictureWidth
    override fun getHeight() = pictureHeight
    /**
     * Always 0, whereas a camera Image carries its capture time.
     */
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    /**
     * Only sets the flag, so the planes stay readable after close, unlike android.media.Image,
     * whose methods throw IllegalStateException once it is closed.
     */
    override fun close() {
        closed = true
    }

    private class FramePlane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    companion object {
        /** A frame of a PNG or JPEG picture, its luma taken from the colours. */
        fun fromFile(file: File): Frame {
            val picture = ImageIO.read(file)
            val luma = ByteArray(picture.width * picture.height) {
                val rgb = picture.getRGB(it % picture.width, it / picture.width)
                ((rgb shr 16 and 255) * 299 + (rgb shr 8 and 255) * 587 + (rgb and 255) * 114)
                    .div(1000).toByte()
            }
            return Frame(picture.width, picture.height, luma)
        }
    }
}
