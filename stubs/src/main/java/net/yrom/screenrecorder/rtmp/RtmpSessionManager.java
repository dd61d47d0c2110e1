// Stand-in for the RTMP client library's session manager, written from its caller RTMPServer:
// publishes FLV tag bodies to an RTMP URL through librtmp (native library screenrecorderrtmp).
package net.yrom.screenrecorder.rtmp;

import java.util.ArrayDeque;

/**
 * Connects on its own thread, reports 101 once connected and 102 when the connection cannot be
 * made or a send fails. Data inserted before the connection is queued; everything is sent in
 * order. Each stream's timestamps (milliseconds) are rebased to its first non-header packet, and
 * sequence headers go out at 0.
 */
public class RtmpSessionManager {

    static final int STATE_CONNECTED = 101;
    static final int STATE_DISCONNECTED = 102;

    private static final int TYPE_AUDIO = 8;
    private static final int TYPE_VIDEO = 9;
    private static final int CONNECT_TIMEOUT_SECONDS = 3;
    private static final long STOP_WAIT_MILLIS = 5000;

    static {
        try {
            System.loadLibrary("screenrecorderrtmp");
        } catch (UnsatisfiedLinkError e) {
            // MilaLia loads it too; if it is missing, the connection fails and reports 102.
        }
    }

    private static final class Packet {
        final int type;
        final byte[] data;
        final int length;
        final int time;

        Packet(int type, byte[] data, int length, int time) {
            this.type = type;
            this.data = data;
            this.length = length;
            this.time = time;
        }
    }

    private final Object lock = new Object();
    // All guarded by lock.
    private final ArrayDeque<Packet> queue = new ArrayDeque<Packet>();
    private Thread thread;
    private boolean stopping;
    private boolean dead;
    private long videoBase = -1;
    private long audioBase = -1;

    public void Start(final String url, final OnRTMPStateListener listener) {
        synchronized (lock) {
            if (thread != null) {
                return;
            }
            thread = new Thread("RtmpSession") {
                @Override
                public void run() {
                    publish(url, listener);
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void Stop() {
        Thread t;
        synchronized (lock) {
            stopping = true;
            lock.notifyAll();
            t = thread;
        }
        if (t == null || t == Thread.currentThread()) {
            return;
        }
        try {
            t.join(STOP_WAIT_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            // Still busy (slow server): drop the rest so the thread closes after its current call.
            queue.clear();
        }
    }

    public void InsertVideoData(byte[] data, int length, long timestamp) {
        boolean header = length >= 2 && (data[0] & 0x0F) == 7 && data[1] == 0;
        insert(TYPE_VIDEO, data, length, timestamp, header);
    }

    public void InsertAudioData(byte[] data, int length, long timestamp) {
        boolean header = length >= 2 && (data[0] & 0xF0) == 0xA0 && data[1] == 0;
        insert(TYPE_AUDIO, data, length, timestamp, header);
    }

    private void insert(int type, byte[] data, int length, long timestamp, boolean header) {
        synchronized (lock) {
            if (thread == null || stopping || dead || data == null || length <= 0) {
                return;
            }
            long time = 0;
            if (!header) {
                if (type == TYPE_VIDEO) {
                    if (videoBase < 0) {
                        videoBase = timestamp;
                    }
                    time = timestamp - videoBase;
                } else {
                    if (audioBase < 0) {
                        audioBase = timestamp;
                    }
                    time = timestamp - audioBase;
                }
            }
            queue.add(new Packet(type, data, Math.min(length, data.length),
                    (int) Math.max(0, Math.min(time, Integer.MAX_VALUE))));
            lock.notifyAll();
        }
    }

    private void publish(String url, OnRTMPStateListener listener) {
        long handle = 0;
        try {
            handle = nativeOpen(url, CONNECT_TIMEOUT_SECONDS);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (handle == 0) {
            fail(listener);
            return;
        }
        report(listener, STATE_CONNECTED);
        try {
            while (true) {
                Packet p;
                synchronized (lock) {
                    while (queue.isEmpty() && !stopping) {
                        lock.wait();
                    }
                    p = queue.poll();
                }
                if (p == null) {
                    break;
                }
                if (nativeSend(handle, p.type, p.data, p.length, p.time) == 0) {
                    fail(listener);
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            nativeClose(handle);
        }
    }

    private void fail(OnRTMPStateListener listener) {
        synchronized (lock) {
            dead = true;
            queue.clear();
        }
        report(listener, STATE_DISCONNECTED);
    }

    private static void report(OnRTMPStateListener listener, int state) {
        if (listener == null) {
            return;
        }
        try {
            listener.onStateChange(state);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /** Connects and creates the publishing stream; returns 0 on failure. */
    private static native long nativeOpen(String url, int timeoutSeconds);

    /** Sends one FLV tag body as an RTMP message of the given type; returns 0 on failure. */
    private static native int nativeSend(long handle, int type, byte[] data, int length, int timestamp);

    /** Closes the connection and frees the handle. */
    private static native void nativeClose(long handle);
}
