package com.gardavio.qizhe.utils;

import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Creates a MediaMuxer writing to the given file descriptor.
 */
public abstract class MuxerFactory {
    /**
     * Throws IOException if the muxer cannot be created for this descriptor.
     */
    public static MediaMuxer createMuxer(FileDescriptor fd, int format) throws IOException {
        return new MediaMuxer(fd, format);
    }
}
