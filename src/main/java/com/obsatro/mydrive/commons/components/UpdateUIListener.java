package com.obsatro.mydrive.commons.components;

/**
 * Notified when shown data changes so the UI can refresh.
 */
public interface UpdateUIListener {

    void notifyDataSetChange();
}
