/*
 * Receives the Address the user picked from the search results.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import com.obsatro.mydrive.ttcloud.navkitworker.model.search.Address;

public interface SearchCallback {
    void selectedSearchResult(Address address);
}
