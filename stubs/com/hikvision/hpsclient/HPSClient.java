/*
 * Plain stand-in for the camera platform's native streaming client, which can't be had here. A
 * stream URL names a local file that stands in for the remote end. Play and playback feed that
 * file to the data callback on a thread of their own, in chunks (the first as type 1, the rest as
 * type 2); playback ends with type 100, while a live source that runs out is reported through the
 * exception callback. Talk echoes the voice data sent to it; broadcast appends what is sent to its
 * file. A failed call leaves its code for getLastError.
 */
package com.hikvision.hpsclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class HPSClient {
    public static final int ERROR_NO_SESSION = 1;
    public static final int ERROR_SOURCE_UNAVAILABLE = 2;
    public static final int ERROR_NOT_STARTED = 3;
    public static final int ERROR_INVALID_RATE = 4;
    /** exceptionType and svcCode of a live source that ran out. */
    public static final int EXCEPTION_STREAM_END = 0x10;
    /** The encode type that talk reports: its voice data is echoed as it was sent. */
    public static final int TALK_ENCODE_TYPE = 1;

    private static final int TYPE_HEAD = 1;
    private static final int TYPE_BODY = 2;
    private static final int TYPE_PLAYBACK_END = 100;
    private static final int CHUNK_SIZE = 4096;
    private static final long CHUNK_INTERVAL_MS = 5;

    private static final AtomicInteger nextSession = new AtomicInteger(1);
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        volatile int lastError;
        volatile boolean paused;
        volatile boolean stopped;
        volatile float rate = 1f;
        Thread feeder;
        HPSVoiceDataCallBack voiceCallback;
        OutputStream broadcastOutput;
    }

    private HPSClient() {
    }

    public static int createSession() {
        int id = nextSession.getAndIncrement();
        sessions.put(id, new Session());
        return id;
    }

    public static boolean destroySession(int sessionId) {
        return sessions.remove(sessionId) != null;
    }

    public static int getLastError(int sessionId) {
        Session session = sessions.get(sessionId);
        return session == null ? ERROR_NO_SESSION : session.lastError;
    }

    public static boolean setRtspTimeout(int sessionId, int timeout) {
        return sessions.containsKey(sessionId);
    }

    public static boolean startRealPlay(int sessionId, HPSDataCallback callback, String url, String token,
                                        String waterConfig) {
        return startFeeding(sessionId, callback, url, false);
    }

    public static boolean playbackByTimeEx(int sessionId, HPSDataCallback callback, String url, String token,
                                           String startTime, String endTime, String waterConfig) {
        return startFeeding(sessionId, callback, url, true);
    }

    public static boolean pause(int sessionId) {
        return setPaused(sessionId, true);
    }

    public static boolean resume(int sessionId) {
        return setPaused(sessionId, false);
    }

    public static boolean changeRate(int sessionId, float rate) {
        Session session = startedFeed(sessionId);
        if (session == null) {
            return false;
        }
        if (rate <= 0) {
            session.lastError = ERROR_INVALID_RATE;
            return false;
        }
        session.rate = rate;
        return true;
    }

    public static boolean startVoiceTalk(int sessionId, HPSVoiceDataCallBack callback, String url, String token) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return false;
        }
        session.voiceCallback = callback;
        return true;
    }

    public static boolean getAudioInfo(int sessionId, AudioParam param) {
        Session session = sessions.get(sessionId);
        if (session == null || session.voiceCallback == null) {
            if (session != null) {
                session.lastError = ERROR_NOT_STARTED;
            }
            return false;
        }
        param.encodeType = TALK_ENCODE_TYPE;
        return true;
    }

    public static boolean startBroadcast(int sessionId, HPSBroadcastDataCallBack callback, String url,
                                         String indexCodes, String token) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return false;
        }
        try {
            session.broadcastOutput = new FileOutputStream(url, true);
            return true;
        } catch (IOException e) {
            session.lastError = ERROR_SOURCE_UNAVAILABLE;
            return false;
        }
    }

    public static boolean sendVoiceData(int sessionId, byte[] data, int dataSize) {
        Session session = sessions.get(sessionId);
        if (session == null || session.stopped) {
            return false;
        }
        if (session.voiceCallback != null) {
            session.voiceCallback.onHPSVoiceData(sessionId, TYPE_BODY, Arrays.copyOf(data, dataSize), dataSize);
            return true;
        }
        if (session.broadcastOutput != null) {
            try {
                session.broadcastOutput.write(data, 0, dataSize);
                session.broadcastOutput.flush();
                return true;
            } catch (IOException e) {
                session.lastError = ERROR_SOURCE_UNAVAILABLE;
                return false;
            }
        }
        session.lastError = ERROR_NOT_STARTED;
        return false;
    }

    public static boolean stop(int sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return false;
        }
        synchronized (session) {
            session.stopped = true;
            session.notifyAll();
        }
        Thread feeder = session.feeder;
        if (feeder != null && feeder != Thread.currentThread()) {
            try {
                feeder.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (session.broadcastOutput != null) {
            try {
                session.broadcastOutput.close();
            } catch (IOException e) {
                session.lastError = ERROR_SOURCE_UNAVAILABLE;
                return false;
            }
        }
        return true;
    }

    private static boolean startFeeding(int sessionId, HPSDataCallback callback, String url, boolean playback) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return false;
        }
        InputStream input;
        try {
            input = new FileInputStream(new File(url));
        } catch (IOException e) {
            session.lastError = ERROR_SOURCE_UNAVAILABLE;
            return false;
        }
        session.feeder = new Thread(() -> feed(sessionId, session, input, callback, playback), "hps-session-" + sessionId);
        session.feeder.start();
        return true;
    }

    private static void feed(int sessionId, Session session, InputStream input, HPSDataCallback callback,
                             boolean playback) {
        try (InputStream in = input) {
            byte[] buffer = new byte[CHUNK_SIZE];
            int type = TYPE_HEAD;
            int read;
            while (awaitRunning(session) && (read = in.read(buffer)) > 0) {
                callback.onHPSStreamData(sessionId, type, Arrays.copyOf(buffer, read), read);
                type = TYPE_BODY;
                Thread.sleep((long) (CHUNK_INTERVAL_MS / session.rate));
            }
        } catch (IOException e) {
            session.lastError = ERROR_SOURCE_UNAVAILABLE;
        } catch (InterruptedException e) {
            return;
        }
        if (session.stopped) {
            return;
        }
        if (playback) {
            callback.onHPSStreamData(sessionId, TYPE_PLAYBACK_END, new byte[0], 0);
        } else {
            callback.onHPSException(sessionId, EXCEPTION_STREAM_END, EXCEPTION_STREAM_END);
        }
    }

    /** Blocks while the session is paused; false once it is stopped. */
    private static boolean awaitRunning(Session session) throws InterruptedException {
        synchronized (session) {
            while (session.paused && !session.stopped) {
                session.wait();
            }
            return !session.stopped;
        }
    }

    private static boolean setPaused(int sessionId, boolean paused) {
        Session session = startedFeed(sessionId);
        if (session == null) {
            return false;
        }
        synchronized (session) {
            session.paused = paused;
            session.notifyAll();
        }
        return true;
    }

    private static Session startedFeed(int sessionId) {
        Session session = sessions.get(sessionId);
        if (session != null && session.feeder == null) {
            session.lastError = ERROR_NOT_STARTED;
            return null;
        }
        return session;
    }
}
