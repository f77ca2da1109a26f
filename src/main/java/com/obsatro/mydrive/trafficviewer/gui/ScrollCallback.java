/*
 * Notified on each scroll, with no details passed along.
 */
package com.obsatro.mydrive.trafficviewer.gui;

public interface ScrollCallback {
    void onScroll();
}
