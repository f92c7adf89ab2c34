/*
 * Which activity a piece of stream data or an error belongs to.
 */
package com.hikvision.hatomplayer.core;

public enum StreamType {
    STREAM_REAL_PLAY,
    STREAM_FILE,
    STREAM_TALK,
    STREAM_BROADCAST
}
