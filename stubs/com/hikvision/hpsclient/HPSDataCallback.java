/*
 * Stand-in for the native streaming client's play and playback callback.
 */
package com.hikvision.hpsclient;

public interface HPSDataCallback {
    void onHPSException(int sessionId, int exceptionType, int svcCode);

    void onHPSStreamData(int sessionId, int streamType, byte[] buf, int bufSize);
}
