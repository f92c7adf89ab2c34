/*
 * The stream qualities that a player can switch between with changeStream.
 */
package com.hikvision.hatomplayer.core;

public enum Quality {
    MAIN_STREAM,
    SUB_STREAM
}
