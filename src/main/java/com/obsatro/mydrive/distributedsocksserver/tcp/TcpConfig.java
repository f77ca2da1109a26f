/*
 * Process-wide TCP constants plus one mutable static setting. Flow control is off by default, with
 * a window of -1, and enableFlowControl switches it to a 16384-byte window.
 */
package com.obsatro.mydrive.distributedsocksserver.tcp;

public class TcpConfig {
    public static final int CONNECTION_TIMER_SEC = 30;
    public static final int FLOW_CONTROL_WINDOW_SIZE_DEFAULT = 16384;
    public static final int NO_FLOW_CONTROL_WINDOW_SIZE = -1;
    public static final int READ_BUFFER_CAPACITY = 16384;

    private static int FLOW_CONTROL_WINDOW_SIZE = NO_FLOW_CONTROL_WINDOW_SIZE;

    public static int getFlowControlWindowSize() {
        return FLOW_CONTROL_WINDOW_SIZE;
    }

    /**
     * True exactly when the window differs from the -1 sentinel, so after enableFlowControl this
     * gives true and the window is 16384.
     */
    public static boolean isFlowControlActive() {
        return FLOW_CONTROL_WINDOW_SIZE != NO_FLOW_CONTROL_WINDOW_SIZE;
    }

    public static void disableFlowControl() {
        FLOW_CONTROL_WINDOW_SIZE = NO_FLOW_CONTROL_WINDOW_SIZE;
    }

    public static void enableFlowControl() {
        FLOW_CONTROL_WINDOW_SIZE = FLOW_CONTROL_WINDOW_SIZE_DEFAULT;
    }
}
