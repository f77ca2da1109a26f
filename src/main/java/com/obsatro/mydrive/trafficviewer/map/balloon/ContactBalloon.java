/*
 * A balloon inflated from the contact layout, adding an icon view whose drawable callers set.
 */
package com.obsatro.mydrive.trafficviewer.map.balloon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.obsatro.mydrive.trafficviewer.R;

public class ContactBalloon extends Balloon {

	private final ImageView mContactIcon;
	
	public ContactBalloon(Context context) {
		super(context, R.layout.map_contact_balloon);
		// Looked up after the base constructor has inflated the contact layout.
		mContactIcon = (ImageView) mView.findViewById(R.id.iv_contact_icon);
	}

	public void setContactIcon(Drawable drawableIcon) {
		mContactIcon.setImageDrawable(drawableIcon);
	}
	
}
