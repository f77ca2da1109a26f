/*
 * Contract for one services list row: it supplies its own view and its tap action.
 */
package com.obsatro.mydrive.tomtomservices.gui.loginassociation.ttservices;

import android.view.View;

public interface TTServicesListItem {

    void performAction();
    
    View getView();
    
}
