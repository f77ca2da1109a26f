/*
 * A balloon that uses the default selected-point layout and also lets callers show, hide and query
 * its extra address line.
 */
package com.obsatro.mydrive.trafficviewer.map.balloon;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obsatro.mydrive.trafficviewer.R;

public class ChevronBalloon extends Balloon {

	/**
	 * This initializer runs after the Balloon constructor, so mView is already inflated when the
	 * line is looked up.
	 */
	private final TextView mAddressAdditionalLine = (TextView) mView.findViewById(R.id.tv_map_selected_point_address_additional);

	public ChevronBalloon(Context context) {
		super(context);
	}
	
	public void showAdditionalAddressText() {
		mAddressAdditionalLine.setVisibility(View.VISIBLE);
	}
	
	public void hideAdditionalAddressText() {
		mAddressAdditionalLine.setVisibility(View.GONE);
	}
	
	public boolean isAdditionalTextVisible() {
		return mAddressAdditionalLine.getVisibility() == View.VISIBLE;
	}
	
}
