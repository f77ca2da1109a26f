/*
 * Declares an empty interface with no methods or constants.
 */
package com.obsatro.navcloud.client.android;

public interface SyncState {

}
