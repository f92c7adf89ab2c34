/*
 * Stand-in for the native streaming client's audio parameters: filled by HPSClient.getAudioInfo.
 */
package com.hikvision.hpsclient;

public class AudioParam {
    public int encodeType;
}
