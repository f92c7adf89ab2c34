/*
 * Settings for a play session: the RTSP timeout (zero or below keeps the client's default) and
 * the watermark configuration handed to the native client.
 */
package com.hikvision.hatomplayer.core;

public class PlayConfig {
    public int timeout;
    public String waterConfig;
}
