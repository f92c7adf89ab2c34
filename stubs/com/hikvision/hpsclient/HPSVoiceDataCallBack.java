/*
 * Stand-in for the native streaming client's voice-talk callback.
 */
package com.hikvision.hpsclient;

public interface HPSVoiceDataCallBack {
    void onHPSVoiceData(int sessionId, int dataType, byte[] buf, int bufSize);

    void onHPSVoiceException(int sessionId, int exceptionType, int svcCode);
}
