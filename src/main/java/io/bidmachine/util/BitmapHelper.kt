/*
 * Decodes image bytes into a possibly null Bitmap through BitmapDecoder, and builds default decode
 * options that use a lower-memory pixel format.
 */
package io.bidmachine.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal object BitmapHelper {

    @JvmStatic
    fun decodeBytes(
        byteImage: ByteArray,
        bitmapFactoryOptions: BitmapFactory.Options
    ): Bitmap? {
        return BitmapDecoder.decode(byteImage, bitmapFactoryOptions)
    }

    @JvmStatic
    fun createDefaultOptions(): BitmapFactory.Options {
        return BitmapFactory.Options().apply {
            // RGB_565 uses two bytes per pixel and has no alpha, which is half the memory of
            // ARGB_8888.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
    }
}
