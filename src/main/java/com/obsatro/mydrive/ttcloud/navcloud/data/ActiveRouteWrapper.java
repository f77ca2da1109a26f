/*
 * Pairs an ActiveRoute with a flag telling whether it should go only to the head unit. The flag is
 * set once at construction and defaults to false, while the route can be replaced later.
 */
package com.obsatro.mydrive.ttcloud.navcloud.data;

import com.obsatro.navcloud.client.ActiveRoute;

public class ActiveRouteWrapper {

    private boolean mSendOnlyToHu = false;
    private ActiveRoute mActiveRoute = null;

    public ActiveRouteWrapper( ActiveRoute activeRoute ) {
        mActiveRoute = activeRoute;
    }

    public ActiveRouteWrapper( ActiveRoute activeRoute, boolean sendOnlyToHu ) {
        mActiveRoute = activeRoute;
        mSendOnlyToHu = sendOnlyToHu;
    }


    public ActiveRoute getActiveRoute() {
        return mActiveRoute;
    }

    public void setActiveRoute( ActiveRoute activeRoute ) {
        mActiveRoute = activeRoute;
    }

    public boolean sendOnlyToHu() {
        return mSendOnlyToHu;
    }

    @Override
    public String toString() {
        // Needs a non-null route that carries a timestamp, because getTime is called on it.
        return mActiveRoute + "( " + mActiveRoute.getTimeStamp().getTime() + " ): " + mSendOnlyToHu;
    }
}
