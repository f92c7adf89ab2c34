/*
 * Base of the stream clients: holds the play, talk and broadcast sources, the play config and the
 * data callback that the setters fill, and one session id per activity, where -1 means none is
 * open.
 */
package com.hikvision.hatomplayer.stream;

import com.hikvision.hatomplayer.core.PlayConfig;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamDataCallback;

import java.util.Map;

/**
 * Subclasses implement every action and report each one as an int.
 */
public abstract class StreamClient {
    /**
     * Each activity has its own id, so a talk or broadcast session can be open at the same time as
     * a play session.
     */
    protected int session = -1;
    protected int talkSession = -1;
    protected int broadcastSession = -1;

    protected PlayConfig playConfig;
    protected String playUrl;
    protected Map<String, String> playHeaders;
    protected String voiceTalkUrl;
    protected Map<String, String> voiceTalkHeaders;
    protected String broadcastUrl;
    protected Map<String, String> broadcastHeaders;
    protected String broadcastIndexCodes;
    protected StreamDataCallback streamDataCallback;

    public void setPlayConfig(PlayConfig playConfig) {
        this.playConfig = playConfig;
    }

    /**
     * Both fields are replaced together, so a null headers argument clears headers set by an
     * earlier call; nothing is checked or opened here.
     */
    public void setDataSource(String url, Map<String, String> headers) {
        this.playUrl = url;
        this.playHeaders = headers;
    }

    public void setVoiceTalkSource(String url, Map<String, String> headers) {
        this.voiceTalkUrl = url;
        this.voiceTalkHeaders = headers;
    }

    /**
     * indexCodes names the broadcast targets as a single string, for example
     * "speaker-1,speaker-2".
     */
    public void setBroadcastSource(String url, String indexCodes, Map<String, String> headers) {
        this.broadcastUrl = url;
        this.broadcastIndexCodes = indexCodes;
        this.broadcastHeaders = headers;
    }

    public void setStreamDataCallback(StreamDataCallback callback) {
        this.streamDataCallback = callback;
    }

    /**
     * The subclass reads the stored source, config and callback when play runs.
     */
    public abstract int play();

    public abstract int stop();

    public abstract int destroy();

    public abstract int pause();

    public abstract int resume();

    public abstract int changeRate(float rate);

    public abstract int changeStream(Quality quality);

    public abstract int talk();

    public abstract int sendTalkData(byte[] voiceData, int dataSize);

    public abstract int stopTalk();

    public abstract int broadcast();

    public abstract int sendBroadcastData(byte[] voiceData, int dataSize);

    public abstract int stopBroadcast();
}
