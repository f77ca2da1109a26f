/*
 * Lists the actions a map popup can offer, each pairing an icon resource with a label resource.
 * getView inflates a fresh clickable row for an action and tags the row with the action itself, so
 * a click handler can read back which action was chosen. The send-to-device row is disabled and
 * dimmed when the protocol version check fails. Each constant also carries a settable action type;
 * because enum constants are single shared instances, that value is seen everywhere the constant
 * is used.
 */
package com.obsatro.mydrive.trafficviewer.map.balloon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.commons.events.IDXProtocolVersionChecker;
import com.obsatro.mydrive.trafficviewer.R;

import java.io.Serializable;

public enum BalloonAction implements Comparable<BalloonAction>, Serializable {
	
	SEND_TO_DEVICE(R.drawable.ic_set_active_destination,
			R.string.tt_trafficviewer_popup_action_send_destination_to_vehicle),
	PLAN_ROUTE(R.drawable.ic_plan_route,
			R.string.tt_trafficviever_popup_action_route),

    PLAN_DRIVING(R.drawable.ic_route_car_active,
            R.string.tt_trafficviever_popup_action_driving_route),

    PLAN_PEDESTRIAN(R.drawable.ic_route_pedestrian_active,
            R.string.tt_trafficviever_popup_action_walk_here),

	SET_AS_ROUTE_START(R.drawable.ic_contextmenu_start,
			R.string.tt_trafficviever_popup_action_set_route_start),

    CHANGE_ROUTE_TO_CAR(R.drawable.ic_route_car_active,
            R.string.tt_trafficviever_popup_action_drive_switch_driving),
    CHANGE_ROUTE_TO_PEDESTRIAN(R.drawable.ic_route_pedestrian_active,
            R.string.tt_trafficviever_popup_action_drive_switch_walking),
    CLEAR_DESTINATION(R.drawable.ic_contextmenu_delete,
            R.string.tt_trafficviewer_popup_action_clear_destination),
	ADD_HOME(R.drawable.ic_list_home,
			R.string.tt_trafficviewer_popup_action_add_home),
	ADD_WORK(R.drawable.ic_list_work,
			R.string.tt_trafficviewer_popup_action_add_work),
	ADD_FAVORITE(R.drawable.ic_contextmenu_myplaces,
			R.string.tt_trafficviewer_popup_action_add),
	REMOVE_FAVORITE(R.drawable.ic_contextmenu_delete,
			R.string.tt_trafficviewer_popup_action_remove),
	UPDATE_ADDRESS(R.drawable.ic_update_address,
			R.string.tt_trafficviever_popup_action_update_address),
	SHARE_DESTINATION(R.drawable.ic_share_destination,
			R.string.tt_trafficviewer_popup_action_share_destination),
    CLEAR_LKCP(R.drawable.ic_remove_from_map,
            R.string.tt_trafficviewer_popup_action_remove_from_map);


	/**
	 * Groups used by the adapter: EXTRA goes to its regular list, and any other value is treated
	 * as MAIN.
	 */
	public enum ActionType {
		EXTRA,
		MAIN
	}
	
	/**
	 * Opacity applied to a disabled row.
	 */
	private static final float ALPHA = 0.4f;

	private final int mActionIconResource;
	
	private final int mActionTextResource;

	private ActionType mActionType;
	
	BalloonAction(int actionIconResource, int actionTextResource) {
		this.mActionIconResource = actionIconResource;
		this.mActionTextResource = actionTextResource;
	}
	
	/**
	 * Stored on the shared constant, so the last caller's value applies to every use of this
	 * action.
	 */
	public void setActionType(ActionType actionType) {
		this.mActionType = actionType;
	}
	
	public ActionType getActionType() {
		return mActionType;
	}

	/**
	 * Inflates a new row on every call, so each caller gets its own view.
	 */
	public View getView(Context context) {
		
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.map_balloon_action_row, null);

        // Matched by label resource, so only SEND_TO_DEVICE is affected. The row is disabled and
        // set to 0.4 opacity when the check returns false.
        if (mActionTextResource == R.string.tt_trafficviewer_popup_action_send_destination_to_vehicle
                && IDXProtocolVersionChecker.getIdxProtocolMatch(context) == false) {
            view.setEnabled(false);
            view.setAlpha(ALPHA);
        }

		final ImageView balloonActionIcon = (ImageView) view.findViewById(R.id.iv_ballon_action_icon);
    	final TextView balloonActionText = (TextView) view.findViewById(R.id.tv_balloon_action_text);
    	
    	balloonActionText.setText(context.getString(mActionTextResource));
    	final Drawable icon = context.getResources().getDrawable(mActionIconResource);
    	balloonActionIcon.setImageDrawable(icon);
    	
    	// The tag lets a shared click listener recover the enum constant with getTag.
    	view.setTag(this);

		return view;
	}
	
}
