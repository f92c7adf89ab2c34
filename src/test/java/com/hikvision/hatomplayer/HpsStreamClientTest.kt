/*
 * Drives HpsStreamClient against the HPSClient that runs here, where a stream URL names a local
 * file that is fed in 4096-byte chunks on a thread of its own. Every StreamDataCallback event is
 * recorded as a string, so a test can compare the exact sequence of events. Separate tests cover
 * live play, playback by time, quality change, pause/resume/rate, stop and destroy, talk and
 * broadcast. The latch opens on the first finish or error, and awaitHeads polls for head events
 * because feeding happens off the test thread.
 */
package com.hikvision.hatomplayer

import com.hikvision.hatomplayer.core.PlayConfig
import com.hikvision.hatomplayer.core.Quality
import com.hikvision.hatomplayer.core.StreamDataCallback
import com.hikvision.hatomplayer.core.StreamType
import com.hikvision.hatomplayer.stream.HpsStreamClient
import com.hikvision.hpsclient.HPSClient
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HpsStreamClientTest {
    private val dir = Files.createTempDirectory("hps").toFile()
    /**
     * Events are appended from the feeding thread while the test thread reads them, hence a
     * concurrent list.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Counted down by both onPlaybackFinish and onError, so awaitEnd returns on whichever ends the
     * stream first.
     */
    private val ended = CountDownLatch(1)
    private var encodeType = -1
    private val client = HpsStreamClient().apply {
        setPlayConfig(PlayConfig())
        setStreamDataCallback(object : StreamDataCallback {
            override fun headData(data: ByteArray, dataSize: Int, type: StreamType) { events += "head $type" }
            override fun bodyData(data: ByteArray, dataSize: Int, type: StreamType) { events += "body $type $dataSize" }
            override fun onPlaybackFinish() { events += "finish"; ended.countDown() }
            override fun onError(type: StreamType, errorCode: Int, errorMsg: String) { events += "error $type $errorCode"; ended.countDown() }
            override fun audioEncodeType(encodeType: Int) { this@HpsStreamClientTest.encodeType = encodeType }
        })
    }

    /**
     * Each call rewrites the same file with that many zero bytes and returns its path.
     */
    private fun source(size: Int) = File(dir, "source").apply { writeBytes(ByteArray(size)) }.path

    private fun awaitEnd() = assertTrue(ended.await(10, TimeUnit.SECONDS))

    private fun awaitHeads(count: Int) {
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5 seconds, then asserts the exact count, so a timeout fails
        // showing the count that was reached.
        while (events.count { it.startsWith("head") } < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(count, events.count { it.startsWith("head") })
    }

    @Test
    fun livePlayFeedsHeadThenBodyAndReportsTheSourceRunningOut() {
        client.setDataSource(source(5000), emptyMap())
        assertEquals(0, client.play())
        awaitEnd()
        // 5000 bytes in 4096-byte chunks give a head of 4096 and a body of 5000 - 4096 = 904. A
        // live source that runs out is then reported as an error carrying EXCEPTION_STREAM_END,
        // not as finish.
        assertEquals(listOf("head STREAM_REAL_PLAY", "body STREAM_REAL_PLAY 904",
            "error STREAM_REAL_PLAY ${HPSClient.EXCEPTION_STREAM_END}"), events)
    }

    @Test
    fun playOfAnUnreadableSourceReturnsTheLastErrorAndLeavesNoSession() {
        client.setDataSource(File(dir, "missing").path, null)
        assertEquals(HPSClient.ERROR_SOURCE_UNAVAILABLE, client.play())
        // pause giving -1 afterwards shows that the failed play kept no session open.
        assertEquals(-1, client.pause())
    }

    @Test(expected = NullPointerException::class)
    fun playWithoutConfigIsRefused() {
        // Without setPlayConfig, play throws NullPointerException.
        HpsStreamClient().apply { setDataSource(source(1), null) }.play()
    }

    @Test
    fun playbackByTimeFeedsFileDataAndFinishesOnce() {
        // With startTime and endTime among the parameters, the client plays back by time, so the
        // events carry STREAM_FILE.
        client.setDataSource(source(9000), mapOf("startTime" to "20261201T080000Z", "endTime" to "20261201T090000Z"))
        assertEquals(0, client.play())
        awaitEnd()
        // Waits a little past the latch so that a second finish, if one were sent, would show up
        // in the list.
        Thread.sleep(50)
        // 9000 bytes split into 4096, 4096 and 808. The first chunk is the head and the other two
        // are bodies, followed by exactly one finish.
        assertEquals(listOf("head STREAM_FILE", "body STREAM_FILE 4096", "body STREAM_FILE 808", "finish"), events)
    }

    @Test
    fun changeStreamReplacesTheSessionOnlyWhenTheNewOneStarts() {
        // 400 chunks at about 5 ms each keep the feed running for roughly two seconds, long enough
        // to change stream while it is live.
        val path = source(400 * 4096)
        client.setDataSource(path, null)
        client.play()
        awaitHeads(1)
        client.setDataSource(File(dir, "missing").path, null)
        // The failed change returns the last error, and pause still gives 0 afterwards, so the
        // running session was kept.
        assertEquals(HPSClient.ERROR_SOURCE_UNAVAILABLE, client.changeStream(Quality.SUB_STREAM))
        assertEquals(0, client.pause())
        client.setDataSource(path, null)
        assertEquals(0, client.changeStream(Quality.MAIN_STREAM))
        // A second head shows that the new session started.
        awaitHeads(2)
        assertEquals(0, client.resume())
        client.stop()
    }

    @Test
    fun pauseResumeAndRateNeedAnOpenSession() {
        // Before play, each of the three gives -1.
        assertEquals(listOf(-1, -1, -1), listOf(client.pause(), client.resume(), client.changeRate(2f)))
        client.setDataSource(source(100 * 4096), null)
        client.play()
        assertEquals(listOf(0, 0, 0), listOf(client.pause(), client.resume(), client.changeRate(2f)))
        // A rate of zero is refused, and the client returns ERROR_INVALID_RATE as the last error.
        assertEquals(HPSClient.ERROR_INVALID_RATE, client.changeRate(0f))
        client.stop()
    }

    @Test
    fun stopAndDestroyCloseWhatIsOpen() {
        // stop with nothing open still gives 0.
        assertEquals(0, client.stop())
        client.setDataSource(source(100 * 4096), null)
        client.setVoiceTalkSource("talk", null)
        client.play()
        client.talk()
        assertEquals(0, client.destroy())
        // After destroy, both the play controls and talk sending give -1.
        assertEquals(-1, client.pause())
        assertEquals(-1, client.sendTalkData(ByteArray(1), 1))
    }

    @Test
    fun talkEchoesReceivedAudioAsTalkBodyData() {
        client.setVoiceTalkSource("talk", mapOf("token" to "t"))
        assertEquals(0, client.talk())
        // The encode type has already reached audioEncodeType by the time talk returns.
        assertEquals(HPSClient.TALK_ENCODE_TYPE, encodeType)
        assertEquals(0, client.sendTalkData(byteArrayOf(1, 2, 3), 3))
        // The three sent bytes come back through the echo as a single talk body of size 3.
        assertEquals(listOf("body STREAM_TALK 3"), events)
        assertEquals(0, client.stopTalk())
        // After stopTalk, sending is refused.
        assertEquals(-1, client.sendTalkData(byteArrayOf(1), 1))
    }

    @Test
    fun broadcastSendsDataToItsTarget() {
        val target = File(dir, "speakers")
        client.setBroadcastSource(target.path, "1,2", null)
        assertEquals(0, client.broadcast())
        // Only the first dataSize bytes are sent, 2 of the 4, so the file ends up holding 4 and 5.
        assertEquals(0, client.sendBroadcastData(byteArrayOf(4, 5, 6, 7), 2))
        assertEquals(0, client.stopBroadcast())
        assertEquals(listOf<Byte>(4, 5), target.readBytes().toList())
        assertEquals(-1, client.sendBroadcastData(byteArrayOf(1), 1))

        client.setBroadcastSource(File(dir, "no/such/dir").path, "1", null)
        // A target inside a directory that does not exist cannot be opened, so broadcast returns
        // ERROR_SOURCE_UNAVAILABLE and sending stays refused.
        assertEquals(HPSClient.ERROR_SOURCE_UNAVAILABLE, client.broadcast())
        assertEquals(-1, client.sendBroadcastData(byteArrayOf(1), 1))
    }
}
