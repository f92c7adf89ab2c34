/*
 * A captured JPEG picture: its buffer, the number of bytes of it that hold the image, and the
 * size of the original frame.
 */
package com.hikvision.hatomplayer.core;

public class JPEGData {
    public byte[] mJpegBuffer;
    public int mJpegSize;
    public int mOriginalWidth;
    public int mOriginalHeight;
}
