/*
 * Click handler for the addresses page label. It smooth-scrolls the search results fragment's
 * pager to page 0, unless that page is already current.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import android.view.View;

class AddressesPageLabelClickListener implements View.OnClickListener {


    final SearchResultsFragment fragment ;

    AddressesPageLabelClickListener(SearchResultsFragment fragment) {
        this.fragment = fragment ;
    }

    @Override
    public void onClick(View v) {
        if (fragment.mPager.getCurrentItem() != 0) {
            fragment.mPager.setCurrentItem(0, true);
        }
    }
}
