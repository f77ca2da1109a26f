/*
 * Sync states: FULL_SYNC lets TrackLooper run track tasks, and NO_SYNC stops it.
 */
package com.obsatro.navcloud.client.android.tracks;

import com.obsatro.navcloud.client.android.SyncState;

public enum TrackSyncState implements SyncState {
    FULL_SYNC, NO_SYNC
}
