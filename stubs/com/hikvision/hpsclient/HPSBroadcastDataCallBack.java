/*
 * Stand-in for the native streaming client's broadcast callback.
 */
package com.hikvision.hpsclient;

public interface HPSBroadcastDataCallBack {
    void onHPSBroadcastException(int sessionId, int broadcastId, int exceptionType, String svcCode);

    void onHPSBroadcastData(int sessionId, int broadcastId, byte[] buf, int bufSize);
}
