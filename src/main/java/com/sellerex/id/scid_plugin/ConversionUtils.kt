/*
 * Converts the three planes of a YUV_420_888 camera frame into one NV21 byte array. The full Y
 * plane comes first with row padding dropped, followed by V and U samples interleaved at half
 * width and half height. YUV_420_888toNV21 copies luma itself, then either interleaves chroma
 * directly or has unpackPlane write each chroma plane to every second output byte.
 */
package com.sellerex.id.scid_plugin

import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

/**
 * Helper for image conversion.
 */
class ConversionUtils {
    companion object {
        /**
         * Copies width samples from each of height rows, stepping pixelStride bytes in the source
         * and pixelStrideOut bytes in output from offset; with pixelStrideOut 2 and offsets ySize
         * and ySize+1, V and U land on alternate bytes.
         */
        private fun unpackPlane(
            plane: ByteBuffer,
            rowStride: Int,
            pixelStride: Int,
            width: Int,
            height: Int,
            output: ByteArray,
            offset: Int,
            pixelStrideOut: Int,
        ) {
            val rowBuffer = ByteArray(rowStride)
            var currentOffset = offset
            for (row in 0 until height) {
                // Each row is positioned absolutely at row times rowStride, so it does not depend
                // on how far the previous read went.
                plane.position(row * rowStride)
                // Must not try to read past the end of the plane.
                plane.get(rowBuffer, 0, minOf(rowStride, plane.remaining()))
                var inputOffset = 0
                for (col in 0 until width) {
                    output[currentOffset] = rowBuffer[inputOffset]
                    currentOffset += pixelStrideOut
                    inputOffset += pixelStride
                }
            }
        }

        fun YUV_420_888toNV21(planes: Array<ImageProxy.PlaneProxy>, width: Int, height: Int): ByteArray {
            // For 640x480 this gives ySize 307200, uvSize 76800 and an output of 460800 bytes, 1.5
            // bytes per pixel.
            val ySize = width * height
            val uvSize = width * height / 4
            val output = ByteArray(ySize + uvSize * 2)

            // The Y plane
            val yBuffer = planes[0].buffer
            val rowStride: Int = planes[0].rowStride
            var currentOffset = 0
            // Unpadded rows are copied in one bulk get. Otherwise each row copies width bytes and
            // skips the padding, for example 32 bytes per row at width 640 with rowStride 672.
            // Both paths leave currentOffset at ySize, where chroma starts.
            if (rowStride == width) {
                yBuffer.get(output, 0, ySize)
                currentOffset = ySize
            } else {
                var currentInputOffset = 0
                for (row in 0 until height) {
                    yBuffer.position(currentInputOffset)
                    yBuffer.get(output, currentOffset, width)
                    currentOffset += width
                    currentInputOffset += rowStride
                }
            }

            // The U and V planes are read with the row stride and pixel stride of plane 1.
            val uBuffer = planes[1].buffer
            val vBuffer = planes[2].buffer
            val uvRowStride = planes[1].rowStride
            val uvPixelStride = planes[1].pixelStride
            val uvWidth = width / 2
            val uvHeight = height / 2

            // Interleave V and U directly when both buffers hold a full chroma plane,
            // otherwise unpack each plane separately.
            if (uvPixelStride == 2 && uBuffer.remaining() >= uvWidth * uvHeight && vBuffer.remaining() >= uvWidth * uvHeight) {
                for (row in 0 until uvHeight) {
                    for (col in 0 until uvWidth) {
                        val index = col * uvPixelStride + row * uvRowStride
                        output[currentOffset++] = vBuffer.get(index)
                        output[currentOffset++] = uBuffer.get(index)
                    }
                }
            } else {
                // Pack the U/V planes.
                unpackPlane(uBuffer, uvRowStride, uvPixelStride, uvWidth, uvHeight, output, ySize + 1, 2)
                unpackPlane(vBuffer, uvRowStride, uvPixelStride, uvWidth, uvHeight, output, ySize, 2)
            }
            return output
        }
    }
}
