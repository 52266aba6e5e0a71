package com.sellerex.social.social_plugin

import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

/**
 * Turns camera planes into an NV21 array: the full-size Y plane, then V and U samples interleaved
 * at half width and half height.
 */
abstract class ConversionUtils {
    companion object {
        /**
         * Converts the YUV_420_888 planes of a camera image to an NV21 byte array.
         */
        fun YUV_420_888toNV21(
            planes: Array<ImageProxy.PlaneProxy>,
            width: Int,
            height: Int
        ): ByteArray {
            val ySize = width * height
            val uvSize = width * height / 4
            // NV21 needs Y plus two quarter-size chroma planes. For example, 640x480 gives 307200
            // + 2 * 76800 = 460800 bytes.
            val nv21 = ByteArray(ySize + uvSize * 2)
            val yBuffer = planes[0].buffer // Y
            val uBuffer = planes[1].buffer // U
            val vBuffer = planes[2].buffer // V
            var rowStride = planes[0].rowStride
            var pos = 0
            // When Y rows have no padding, one bulk read copies the whole plane. Otherwise each
            // row is copied on its own, skipping rowStride - width padding bytes.
            if (rowStride == width) { // likely
                yBuffer[nv21, 0, ySize]
                pos += ySize
            } else {
                var yBufferPos = 0
                for (row in 0 until height) {
                    yBuffer.position(yBufferPos)
                    yBuffer[nv21, pos, width]
                    pos += width
                    yBufferPos += rowStride
                }
            }
            val uvRowStride = planes[1].rowStride
            val pixelStride = planes[1].pixelStride
            val uvWidth = width / 2
            val uvHeight = height / 2

            // With a pixel stride of 2, each V and U sample is read by absolute index. This does
            // not move the buffer positions, and the remaining() check bounds the reads.
            if (pixelStride == 2) {
                val uvPixelCount = uvWidth * uvHeight
                if (uBuffer.remaining() >= uvPixelCount && vBuffer.remaining() >= uvPixelCount) {
                    // Interleave the V and U samples in NV21 order.
                    for (row in 0 until uvHeight) {
                        for (col in 0 until uvWidth) {
                            val vuPos = col * pixelStride + row * uvRowStride
                            nv21[pos++] = vBuffer.get(vuPos)
                            nv21[pos++] = uBuffer.get(vuPos)
                        }
                    }
                    return nv21
                }
            }

            // Copy the U and V planes sample by sample; NV21 stores V before U.
            unpackPlane(uBuffer, uvRowStride, pixelStride, uvWidth, uvHeight, nv21, ySize + 1, 2)
            unpackPlane(vBuffer, uvRowStride, pixelStride, uvWidth, uvHeight, nv21, ySize, 2)

            return nv21
        }

        /**
         * Copies the samples of one plane into the output, every `increment` bytes from `offset`.
         */
        private fun unpackPlane(
            buffer: ByteBuffer,
            rowStride: Int,
            pixelStride: Int,
            width: Int,
            height: Int,
            output: ByteArray,
            offset: Int,
            increment: Int
        ) {
            val rowBuffer = ByteArray(rowStride)
            var oBuffer = offset
            for (row in 0 until height) {
                var bufferTmp = rowBuffer
                buffer.position(row * rowStride)
                // Each row is read into the scratch array, then samples are taken every
                // pixelStride bytes.
                // Read the whole row; the last one may end before the row stride.
                buffer[bufferTmp, 0, minOf(rowStride, buffer.remaining())]
                var pos = 0
                for (col in 0 until width) {
                    output[oBuffer] = bufferTmp[pos] // Cherry-pick samples out of the row.
                    pos += pixelStride
                    oBuffer += increment
                }
            }
        }
    }
}
