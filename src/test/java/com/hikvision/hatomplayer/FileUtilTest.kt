/*
 * Checks FileUtil's picture helpers against a real 640x480 JPEG that Robolectric builds in memory.
 * It covers writing the JPEG to disk, shrinking it to a thumbnail, naming, existence, deletion and
 * the app's external files path. The fields build one JPEGData whose buffer is longer than its
 * stated size, so the tests also show which part of the buffer is written. JUnit makes a new
 * instance for each test, so each test gets its own temporary directory.
 */
package com.hikvision.hatomplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import com.hikvision.hatomplayer.core.JPEGData
import com.hikvision.hatomplayer.util.FileUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class FileUtilTest {
    private val dir = Files.createTempDirectory("files").toFile()
    private val jpeg = ByteArrayOutputStream().also {
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
    private val data = JPEGData().apply {
        // Sixteen trailing zero bytes pad the buffer past mJpegSize, so the byte-for-byte check in
        // pictureFileHoldsTheJpegBytes passes only if just mJpegSize bytes reach the file.
        mJpegBuffer = jpeg + ByteArray(16)
        mJpegSize = jpeg.size
        mOriginalWidth = 640
        mOriginalHeight = 480
    }

    @Test
    fun pictureFileHoldsTheJpegBytes() {
        val file = File(dir, "picture.jpg")
        assertTrue(FileUtil.createPictureFile(file.path, data))
        assertArrayEquals(jpeg, file.readBytes())
        // An empty path must give false rather than throw.
        assertFalse(FileUtil.createPictureFile("", data))
    }

    @Test
    fun thumbnailIsAn88By72Jpeg() {
        val file = File(dir, "thumb.jpg")
        assertTrue(FileUtil.createThumbnailFile(file.path, data))
        val thumbnail = BitmapFactory.decodeFile(file.path)
        assertEquals(listOf(88, 72), listOf(thumbnail.width, thumbnail.height))
        // An untouched JPEGData, with none of the fields above set, must also give false.
        assertFalse(FileUtil.createThumbnailFile(file.path, JPEGData()))
    }

    @Test
    fun namesExistenceDeletionAndExternalPath() {
        // The expected name is the prefix, an underscore and exactly 17 digits.
        assertTrue(FileUtil.getFileName("snap").matches(Regex("snap_\\d{17}")))
        val file = File(dir, "a.jpg").apply { writeText("x") }
        assertTrue(FileUtil.isFileExists(file.path))
        assertFalse(FileUtil.isFileExists("  "))
        assertTrue(FileUtil.deleteFile(file.path))
        assertFalse(file.exists())
        // Passing the temporary directory itself, rather than a file, must give false.
        assertFalse(FileUtil.deleteFile(dir))

        // The Robolectric application is handed to init before the external path is asked for. The
        // storage state is then switched so both outcomes are checked: an empty string while media
        // is removed, and the app's external files directory once mounted.
        FileUtil.init(RuntimeEnvironment.getApplication())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        assertEquals("", FileUtil.getExternalAppFilesPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!.absolutePath, FileUtil.getExternalAppFilesPath())
    }
}
