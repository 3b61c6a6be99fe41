/*
 * Stand-in for LibVLC's exception: the renderer is not rebuilt here (see README).
 */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
    public LibVlcException(String message) {
        super(message);
    }
}
