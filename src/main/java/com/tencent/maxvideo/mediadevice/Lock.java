package com.tencent.maxvideo.mediadevice;

/**
 * Set while a segment is being captured.
 */
public class Lock {
    /**
     * Volatile so a value set on one thread is seen by the others without a lock.
     */
    public static volatile boolean CAPTURE_LOCK = false;
    public static volatile long CAPTURE_START_TIMESTAMP = 0;
}
