/*
 * Streams live video, time-ranged recorded playback, two-way voice talk and broadcast through
 * HPSClient native sessions, and forwards their data and errors to the inherited
 * streamDataCallback. Each activity owns one session id (session, talkSession, broadcastSession),
 * and -1 means none is open. Every start method closes the old session for that activity, creates
 * a new one, starts it, and on failure destroys it and returns HPSClient.getLastError. The
 * anonymous HPS callbacks check the session id before going through the static dispatch helpers,
 * so events from a replaced session are dropped.
 */
package com.hikvision.hatomplayer.stream;

import android.text.TextUtils;

import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.util.Util;
import com.hikvision.hpsclient.AudioParam;
import com.hikvision.hpsclient.HPSBroadcastDataCallBack;
import com.hikvision.hpsclient.HPSClient;
import com.hikvision.hpsclient.HPSDataCallback;
import com.hikvision.hpsclient.HPSVoiceDataCallBack;

public class HpsStreamClient extends StreamClient {
    /**
     * Makes onPlaybackFinish fire at most once per play session; stop, destroy and a successful
     * changeStream clear it so the next session can report its end again.
     */
    private boolean playbackFinished = false;

    /**
     * Returns -1 when no play session is open, the HPS last-error code if the native call refuses,
     * and 0 on success; pause and resume follow the same pattern.
     */
    @Override
    public int changeRate(float rate) {
        if (session == -1) {
            return -1;
        }
        if (!HPSClient.changeRate(session, rate)) {
            return HPSClient.getLastError(session);
        }
        return 0;
    }

    /**
     * Opens and starts the new real-time session before stopping the current one, so the old
     * stream keeps playing if the switch fails; only after a start result of 0 is the old session
     * stopped and replaced. The quality argument is not read here, and no RTSP timeout is applied
     * to the new session.
     */
    @Override
    public int changeStream(Quality quality) {
        Util.checkNotNull(playConfig, "playInfo is null ,you should setPlayConfig() before changeStream");
        String realPlayUrl = Util.checkStringNotNull(playUrl, "url is null,you should setDataSource() before changeStream");
        int newSession = createSession();
        if (newSession == -1) {
            return -1;
        }
        String token = "";
        // A header map without a "token" key leaves token null, not the empty default.
        if (playHeaders != null && !playHeaders.isEmpty()) {
            token = playHeaders.get("token");
        }

        // The false flag keeps startRealPlay from clearing the session field on failure, because
        // that field still holds the old, still-playing session.
        int startResult = startRealPlay(newSession, realPlayUrl, token /* 视频实时调阅时,用户token接口 */, false);
        if (startResult == 0) {
            stop();
            playbackFinished = false;
            session = newSession;
            return 0;
        } else {
            // startRealPlay has already destroyed the failed session.
            return startResult;
        }
    }

    private int createSession() {
        return HPSClient.createSession();
    }

    /**
     * Closes the play and talk sessions only; broadcastSession is left for stopBroadcast. Always
     * returns 0, whatever stopTalk reports.
     */
    @Override
    public int destroy() {
        playbackFinished = false;
        if (session == -1 && talkSession == -1) {
            return 0;
        }
        if (session != -1) {
            stop();
        }
        if (talkSession != -1) {
            stopTalk();
        }
        return 0;
    }

    @Override
    public int pause() {
        if (session == -1) {
            return -1;
        }

        if (!HPSClient.pause(session)) {
            return HPSClient.getLastError(session);
        }
        return 0;
    }

    /**
     * Any open play session is stopped first, so only one play session exists at a time. Playback
     * by time is chosen only when both startTime and endTime headers are non-empty; otherwise the
     * URL is played live.
     */
    @Override
    public int play() {
        Util.checkNotNull(playConfig, "playInfo is null ,you should setPlayConfig() before play");
        String realPlayUrl = Util.checkStringNotNull(playUrl, "url is null,you should setDataSource() before play");
        if (session != -1) {
            stop();
        }
        session = createSession();
        if (session == -1) {
            return -1;
        }
        String startTime = "";
        String endTime = "";
        String token = "";
        if (playHeaders != null && !playHeaders.isEmpty()) {
            startTime = playHeaders.get("startTime");
            endTime = playHeaders.get("endTime");
            token = playHeaders.get("token");
        }
        // Must run after createSession, since it configures the session id just stored.
        applyRtspTimeout();
        if (hasTimeRange(startTime, endTime)) {
            return startPlaybackByTime(realPlayUrl, token /* 视频实时调阅时,用户token接口 */, startTime, endTime);
        } else {
            return startRealPlay(session, realPlayUrl, token /* 视频实时调阅时,用户token接口 */, true);
        }
    }

    @Override
    public int resume() {
        if (session == -1) {
            return -1;
        }
        if (!HPSClient.resume(session)) {
            return HPSClient.getLastError(session);
        }
        return 0;
    }

    /**
     * Returns 0 whenever a broadcast session exists; the result of sendVoiceData is not checked.
     * sendTalkData behaves the same way for talkSession.
     */
    @Override
    public int sendBroadcastData(byte[] voiceData, int dataSize) {
        if (broadcastSession == -1) {
            return -1;
        }
        HPSClient.sendVoiceData(broadcastSession, voiceData, dataSize);
        return 0;
    }

    @Override
    public int sendTalkData(byte[] voiceData, int dataSize) {
        if (talkSession == -1) {
            return -1;
        }
        HPSClient.sendVoiceData(talkSession, voiceData, dataSize);
        return 0;
    }

    /**
     * Returns 0 even when nothing is open, so it can be called freely before starting or switching
     * a stream.
     */
    @Override
    public int stop() {
        if (session == -1) {
            return 0;
        }

        HPSClient.stop(session);
        HPSClient.destroySession(session);
        session = -1;
        playbackFinished = false;
        return 0;
    }

    /**
     * If the native stop or destroy fails, the error code is returned and broadcastSession keeps
     * its id, so a later call tries again; stopTalk works the same way.
     */
    @Override
    public int stopBroadcast() {
        if (broadcastSession == -1) {
            return 0;
        }

        if (!HPSClient.stop(broadcastSession)) {
            return HPSClient.getLastError(broadcastSession);
        }
        if (!HPSClient.destroySession(broadcastSession)) {
            return HPSClient.getLastError(broadcastSession);
        }
        broadcastSession = -1;
        return 0;
    }

    @Override
    public int stopTalk() {
        if (talkSession == -1) {
            return 0;
        }

        if (!HPSClient.stop(talkSession)) {
            return HPSClient.getLastError(talkSession);
        }
        if (!HPSClient.destroySession(talkSession)) {
            return HPSClient.getLastError(talkSession);
        }
        talkSession = -1;
        return 0;
    }

    /**
     * Starts a voice-talk session whose received audio is forwarded as STREAM_TALK body data.
     * After a successful start, it queries the audio parameters and passes their encode type to
     * the callback so the data can be decoded.
     */
    @Override
    public int talk() {
        String url = Util.checkStringNotNull(voiceTalkUrl, "talkUrl is null");
        if (talkSession != -1) {
            stopTalk();
        }
        talkSession = HPSClient.createSession();
        if (talkSession == -1) {
            return -1;
        }
        String token = "";
        if (voiceTalkHeaders != null && !voiceTalkHeaders.isEmpty()) {
            token = voiceTalkHeaders.get("token");
        }

        boolean result = HPSClient.startVoiceTalk(talkSession, new HPSVoiceDataCallBack() {
            @Override
            public void onHPSVoiceData(int sessionId, int dataType, byte[] buf, int bufSize) {
                if (sessionId == talkSession && streamDataCallback != null) {
                    streamDataCallback.bodyData(buf, bufSize, StreamType.STREAM_TALK);
                }
            }

            @Override
            public void onHPSVoiceException(int sessionId, int exceptionType, int svcCode) {
                if (sessionId == talkSession) {
                    // Reports svcCode as the error code with an empty message, matching the
                    // real-play and playback handlers.
                    dispatchError(HpsStreamClient.this, StreamType.STREAM_TALK, svcCode, "");
                }
            }
        }, url, token /* 视频实时对讲时,用户token接口 */);
        if (!result) {
            int stateCode = HPSClient.getLastError(talkSession);
            HPSClient.destroySession(talkSession);
            talkSession = -1;
            return stateCode;
        } else {
            AudioParam audioParam = new AudioParam();
            if (!HPSClient.getAudioInfo(talkSession, audioParam)) {
                int stateCode = HPSClient.getLastError(talkSession);
                HPSClient.stop(talkSession);
                HPSClient.destroySession(talkSession);
                talkSession = -1;
                return stateCode;
            } else {
                if (streamDataCallback != null) {
                    streamDataCallback.audioEncodeType(audioParam.encodeType);
                }
            }
            return 0;
        }
    }

    /**
     * The callback reports exceptionType as the error code and passes the string svcCode as the
     * message; broadcast data coming back from the server is ignored.
     */
    @Override
    public int broadcast() {
        String url = Util.checkStringNotNull(broadcastUrl, "broadcastUrl is null");
        if (broadcastSession != -1) {
            stopBroadcast();
        }
        broadcastSession = HPSClient.createSession();
        if (broadcastSession == -1) {
            return -1;
        }

        String token = "";
        if (broadcastHeaders != null && !broadcastHeaders.isEmpty()) {
            token = broadcastHeaders.get("token");
        }

        boolean result = HPSClient.startBroadcast(broadcastSession, new HPSBroadcastDataCallBack() {
            @Override
            public void onHPSBroadcastException(int sessionId, int broadcastId, int exceptionType, String svcCode) {
                if (sessionId == broadcastSession) {
                    dispatchError(HpsStreamClient.this, StreamType.STREAM_BROADCAST, exceptionType, svcCode);
                }
            }

            @Override
            public void onHPSBroadcastData(int sessionId, int broadcastId, byte[] buf, int bufSize) {
                //no use
            }
        }, url, broadcastIndexCodes, token /* 广播时,用户的token接口 */);
        if (!result) {
            int stateCode = HPSClient.getLastError(broadcastSession);
            HPSClient.destroySession(broadcastSession);
            broadcastSession = -1;
            return stateCode;
        }
        return 0;
    }

    /**
     * A timeout of zero or below leaves the HPSClient default in place.
     */
    private void applyRtspTimeout() {
        if (playConfig.timeout > 0) {
            HPSClient.setRtspTimeout(session, playConfig.timeout);
        }
    }

    /**
     * Shared by play and changeStream. The callbacks compare against the captured playSession
     * rather than the field, so they stay bound to the session they were created for. When
     * clearSessionOnFailure is true, a failed start also resets the session field to -1.
     */
    private int startRealPlay(int playSession, String url, String token, boolean clearSessionOnFailure) {
        boolean result = HPSClient.startRealPlay(playSession, new HPSDataCallback() {
            @Override
            public void onHPSException(int sessionId, int exceptionType, int svcCode) {
                if (sessionId == playSession) {
                    dispatchError(HpsStreamClient.this, StreamType.STREAM_REAL_PLAY, svcCode, "");
                }
            }

            @Override
            public void onHPSStreamData(int sessionId, int streamType, byte[] buf, int bufSize) {
                if (sessionId == playSession) {
                    dispatchStreamData(HpsStreamClient.this, streamType, buf, bufSize, StreamType.STREAM_REAL_PLAY);
                }
            }

        }, url, token /* 实时调阅时,用户token接口 */, playConfig.waterConfig);
        if (!result) {
            int statusCode = HPSClient.getLastError(playSession);
            HPSClient.destroySession(playSession);
            if (clearSessionOnFailure) {
                session = -1;
            }
            return statusCode;
        }
        return 0;
    }

    private int startPlaybackByTime(String url, String token, String startTime, String endTime) {
        // These callbacks compare against the current session field, so once stop or a new play
        // replaces it, late events from this session are dropped.
        boolean result = HPSClient.playbackByTimeEx(session, new HPSDataCallback() {
            @Override
            public void onHPSException(int sessionId, int exceptionType, int svcCode) {
                if (sessionId == session) {
                    dispatchError(HpsStreamClient.this, StreamType.STREAM_FILE, svcCode, "");
                }
            }

            @Override
            public void onHPSStreamData(int sessionId, int streamType, byte[] buf, int bufSize) {
                if (sessionId == session) {
                    dispatchStreamData(HpsStreamClient.this, streamType, buf, bufSize, StreamType.STREAM_FILE);
                }
            }

        }, url, token /* 录像回放时,用户token接口 */, startTime, endTime, playConfig.waterConfig);
        if (!result) {
            int statusCode = HPSClient.getLastError(session);
            HPSClient.destroySession(session);
            session = -1;
            return statusCode;
        }
        return 0;
    }

    /**
     * Routes native data by type: 1 goes to headData; 0x2 and 0x12 go to bodyData; 100 triggers
     * onPlaybackFinish only once per session. Any other type, or a missing callback, drops the
     * data.
     */
    private void handleStreamData(int streamType, byte[] buf, int bufSize, StreamType type) {
        if (streamDataCallback != null) {
            if (streamType == 1) {
                streamDataCallback.headData(buf, bufSize, type);
            } else if (streamType == 0x2 || streamType == 0x12) {
                streamDataCallback.bodyData(buf, bufSize, type);
            } else if (streamType == 100 && !playbackFinished) {
                playbackFinished = true;
                streamDataCallback.onPlaybackFinish();
            }
        }
    }

    /**
     * TextUtils.isEmpty accepts null, which covers header keys missing from the map.
     */
    private boolean hasTimeRange(String startTime, String endTime) {
        return !TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime);
    }

    private void notifyError(StreamType type, int errorCode, String errorMsg) {
        if (streamDataCallback != null) {
            streamDataCallback.onError(type, errorCode, errorMsg);
        }
    }

    /**
     * Static bridges let the anonymous callbacks reach the private handlers through an explicit
     * client reference.
     */
    public static void dispatchError(HpsStreamClient client, StreamType type, int errorCode, String errorMsg) {
        client.notifyError(type, errorCode, errorMsg);
    }

    public static void dispatchStreamData(HpsStreamClient client, int streamType, byte[] buf, int bufSize,
                                          StreamType type) {
        client.handleStreamData(streamType, buf, bufSize, type);
    }
}
