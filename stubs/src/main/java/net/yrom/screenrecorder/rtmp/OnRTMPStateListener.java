// Stand-in for the RTMP client library's state callback interface, written from its callers
// (RTMPServer, EncodeHandler, Recorder, UnityRecorder).
package net.yrom.screenrecorder.rtmp;

/**
 * Receives connection state changes of an RTMP session: 101 once connected, 102 when the
 * connection cannot be made or is lost.
 */
public interface OnRTMPStateListener {
    void onStateChange(int newState);
}
