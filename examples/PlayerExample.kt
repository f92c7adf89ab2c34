/*
 * Example of the player library: an HpsStreamClient on a file that stands in for a camera, then
 * FileUtil on a JPEG encoded here. Run: mvn -q test -Dtest=PlayerExample
 */
package examples

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import com.hikvision.hatomplayer.core.JPEGData
import com.hikvision.hatomplayer.core.PlayConfig
import com.hikvision.hatomplayer.core.Quality
import com.hikvision.hatomplayer.core.StreamDataCallback
import com.hikvision.hatomplayer.core.StreamType
import com.hikvision.hatomplayer.stream.HpsStreamClient
import com.hikvision.hatomplayer.util.FileUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerExample {
    /**
     * The latch is a var so each play step gets a fresh one; the callback reads this field when it
     * counts down, so it always releases the current step's latch.
     */
    private var ended = CountDownLatch(1)

    private val callback = object : StreamDataCallback {
        override fun headData(data: ByteArray, dataSize: Int, type: StreamType) = println("head data: $dataSize bytes, $type")
        override fun bodyData(data: ByteArray, dataSize: Int, type: StreamType) = println("body data: $dataSize bytes, $type")
        // Either a finished playback or an error ends the wait of the current step.
        override fun onPlaybackFinish() = println("playback finished").also { ended.countDown() }
        override fun onError(type: StreamType, errorCode: Int, errorMsg: String) =
            println("error: $type, code $errorCode").also { ended.countDown() }
        override fun audioEncodeType(encodeType: Int) = println("talk audio encode type: $encodeType")
    }

    @Test
    fun run() {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "camera").apply { mkdirs() }
        // 10,000 bytes whose values run 0 to 255 and wrap, so index 300 holds 44.
        val source = File(dir, "live.h264").apply { writeBytes(ByteArray(10_000) { it.toByte() }) }
        val client = HpsStreamClient()
        // The setters below only store their values in StreamClient's fields; nothing reaches the
        // source until play is called.
        client.setPlayConfig(PlayConfig().apply { timeout = 5 })
        client.setStreamDataCallback(callback)

        client.setDataSource(source.path, null)
        println("play live: ${client.play()}")
        // await gives up after five seconds even if no callback arrived; its result is ignored, so
        // the run continues to the next step.
        ended.await(5, TimeUnit.SECONDS)

        ended = CountDownLatch(1)
        // The same file again, now with a start and end time header map, for the playback-by-time
        // step.
        client.setDataSource(source.path, mapOf("startTime" to "2026-12-01T08:00:00", "endTime" to "2026-12-01T09:00:00"))
        println("play back by time: ${client.play()}")
        ended.await(5, TimeUnit.SECONDS)

        ended = CountDownLatch(1)
        client.setDataSource(source.path, null)
        println("play live again: ${client.play()}")
        // These calls run while the third play session is open, before its wait begins; each
        // prints the client's int return code.
        println("change stream: ${client.changeStream(Quality.SUB_STREAM)}")
        println("pause: ${client.pause()}, resume: ${client.resume()}, rate 2x: ${client.changeRate(2f)}")
        ended.await(5, TimeUnit.SECONDS)

        // Talk has its own source and session field, separate from the play session.
        client.setVoiceTalkSource(source.path, null)
        println("talk: ${client.talk()}")
        println("send talk data: ${client.sendTalkData(byteArrayOf(1, 2, 3), 3)}")
        println("stop talk: ${client.stopTalk()}")

        // The file is not created here. File.length() returns 0 when no file exists, so the
        // printed length shows only bytes that the client wrote.
        val broadcastFile = File(dir, "broadcast.pcm")
        client.setBroadcastSource(broadcastFile.path, "speaker-1,speaker-2", null)
        println("broadcast: ${client.broadcast()}")
        println("send broadcast data: ${client.sendBroadcastData(byteArrayOf(4, 5, 6, 7), 4)}")
        println("stop broadcast: ${client.stopBroadcast()}, the speakers got ${broadcastFile.length()} bytes")

        println("stop: ${client.stop()}, destroy: ${client.destroy()}")

        // A 640x480 blue bitmap compressed to JPEG at quality 90 gives real JPEG bytes for
        // FileUtil to write.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // mJpegSize covers the whole buffer, so every byte counts as image data; the original size
        // matches the bitmap's size.
        val data = JPEGData().apply {
            mJpegBuffer = jpeg
            mJpegSize = jpeg.size
            mOriginalWidth = 640
            mOriginalHeight = 480
        }
        val name = FileUtil.getFileName("snapshot")
        // The picture and the thumbnail share the generated name, and the thumbnail adds "_thumb"
        // before the format extension.
        val picture = File(dir, name + FileUtil.PICTURE_FORMAT_NAME).path
        val thumbnail = File(dir, name + "_thumb" + FileUtil.PICTURE_FORMAT_NAME).path
        println("file name: $name")
        println("picture written: ${FileUtil.createPictureFile(picture, data)}, ${File(picture).length()} bytes")
        println("thumbnail written: ${FileUtil.createThumbnailFile(thumbnail, data)}")
        // Decoding the thumbnail file shows the dimensions FileUtil actually wrote.
        val bounds = BitmapFactory.decodeFile(thumbnail)
        println("thumbnail size: ${bounds.width}x${bounds.height}")
        println("picture exists: ${FileUtil.isFileExists(picture)}, deleted: ${FileUtil.deleteFile(picture)}, exists: ${FileUtil.isFileExists(picture)}")
        // init and a mounted external storage state are both set before getExternalAppFilesPath is
        // asked for the path.
        FileUtil.init(RuntimeEnvironment.getApplication())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        println("external files path: ${FileUtil.getExternalAppFilesPath()}")
    }
}
