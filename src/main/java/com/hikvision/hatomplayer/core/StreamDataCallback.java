/*
 * Receives the data, the end of playback, the errors and the talk audio format of a stream client.
 */
package com.hikvision.hatomplayer.core;

public interface StreamDataCallback {
    void headData(byte[] data, int dataSize, StreamType type);

    void bodyData(byte[] data, int dataSize, StreamType type);

    void onPlaybackFinish();

    void onError(StreamType type, int errorCode, String errorMsg);

    void audioEncodeType(int encodeType);
}
