package com.obsatro.mydrive.customtabs;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;

import com.obsatro.mydrive.tomtomservices.R;

public final class CustomTabsIntentFactory {

	private CustomTabsIntentFactory() {/* don't instantiate */}

	/**
	 * Creates a CustomTabsIntent.Builder API to build a CustomTabsIntent.
	 * @param session            The session to be used, may be null.
	 * @param context            The current context.
	 * @return                   The CustomTabsIntent.Builder
	 */
	public static CustomTabsIntent.Builder createCustomTabsIntentBuilder(@Nullable final CustomTabsSession session,
			final Context context) {
		// Returned unbuilt so callers can add their own options before build(). The session may be
		// null, and the close-button bitmap is decoded from resources on every call.
		return new CustomTabsIntent.Builder(session)
				.setShowTitle(true)
				.setToolbarColor(ContextCompat.getColor(context, R.color.white))
				.setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_back_customtab))
				.enableUrlBarHiding();
	}
}
