/*
 * Checks BitmapDecoder's downsampling on a 400x200 PNG, read both as a stream and from a file. It
 * also checks an image carrying a large text chunk, and that createDrawable turns the first
 * constant of b into a bitmap with a width.
 */
package com.selreno.mobologicsdating

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.facebook.ads.internal.q.b.BitmapDecoder
import com.facebook.ads.internal.q.b.b
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32

/**
 * Native graphics makes compress and decode work on real pixel data, so the decoded sizes are
 * genuine.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapDecoderTest : AppTest() {

    @Test
    fun streamsAndFilesAreDecodedAtThePowerOfTwoThatKeepsTheRequestedSize() {
        val file = File(app.cacheDir, "wide.png")
        file.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        // 400x200 halved twice is 100x50, which still reaches 100 wide and 50 high; a third
        // halving would not.
        val fromStream = BitmapDecoder.decodeStream(file.inputStream(), 50, 100)
        assertEquals(listOf(100, 50), listOf(fromStream.width, fromStream.height))
        // Halving twice would leave 50 rows, under 60, so the image is halved once, to 200x100.
        val fromFile = BitmapDecoder.decodeFile(file.path, 60, 100)
        assertEquals(listOf(200, 100), listOf(fromFile.width, fromFile.height))
        // Even at full size the image falls short of both numbers, so it is not reduced.
        val small = BitmapDecoder.decodeFile(file.path, 300, 500)
        assertEquals(400, small.width)

        // an image with a large metadata header, which the bounds pass reads through
        val png = file.readBytes()
        // Keyword "Comment", a zero separator, then 20,000 bytes of text.
        val text = "Comment".toByteArray() + 0 + ByteArray(20_000) { 'x'.toByte() }
        // PNG chunk layout: data length, type, data, then a CRC over the type and data.
        val chunk = ByteBuffer.allocate(text.size + 12).putInt(text.size).put("tEXt".toByteArray()).put(text)
            .putInt(CRC32().apply { update("tEXt".toByteArray() + text) }.value.toInt()).array()
        // The first 33 bytes are the 8-byte signature plus the 25-byte IHDR chunk, so the text
        // chunk goes right after the header.
        file.writeBytes(png.copyOfRange(0, 33) + chunk + png.copyOfRange(33, png.size))
        // The extra chunk must not change the result: still 100 wide, as for the plain image.
        assertEquals(100, BitmapDecoder.decodeStream(file.inputStream(), 50, 100).width)
    }

    @Test
    fun anEncodedIconBecomesADrawable() {
        val drawable = BitmapDecoder.createDrawable(app, b.values().first()) as BitmapDrawable
        // Only a positive width is checked, so any decodable image passes.
        assertTrue(drawable.bitmap.width > 0)
    }
}
