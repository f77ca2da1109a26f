/*
 * Picks a small map icon for a traffic incident and builds the info balloon view shown for it on
 * the map. A static 12-by-5 table maps an incident's icon category (row) and traffic type (column)
 * to a drawable id. The table is filled once when the class loads. createTrafficBalloon inflates a
 * layout and takes its icon from getDrawableForIncident, which goes through the same table lookup.
 * It fills in the description, localized length and delay, then sets which optional views are
 * shown. The only per-instance state is the Context, used for inflating, distance localization and
 * time formatting.
 */
package com.obsatro.mydrive.trafficviewer.gui.traffic;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsatro.lbs.sdk.traffic.TrafficPoi;
import com.obsatro.lbs.sdk.util.SDKUtils;
import com.obsatro.mydrive.commons.format.TimeOffsetFormatter;
import com.obsatro.mydrive.trafficviewer.R;

import nl.sylevia.commons.localisation.DistanceLocalizer;

/**
 * Provides necessary resources for traffic incidents.
 */
public class TTTrafficResourceProvider implements TrafficResourceProvider {
    private static final String TAG = TTTrafficResourceProvider.class.getSimpleName();

    /**
     * Number of rows in the icon table, and the exclusive upper bound checked against
     * iconCategory.
     */
    private static final int NR_OF_TRAFFIC_INCIDENT_CATEGORIES = 12;
    /**
     * Number of columns in the icon table, and the exclusive upper bound checked against
     * trafficType.
     */
    private static final int NR_OF_TRAFFIC_INCIDENT_TYPES = 5;

    /**
     * Indexed as [iconCategory][trafficType]. The lookup only accepts values above zero, so row 0
     * and column 0 are never read by getDetailedDrawableIdForIncident.
     */
    private static final int[][] DETAILED_INCIDENT_DRAWABLE_MATRIX =
            new int[NR_OF_TRAFFIC_INCIDENT_CATEGORIES][NR_OF_TRAFFIC_INCIDENT_TYPES];


    static {
        // @formatter:off
        DETAILED_INCIDENT_DRAWABLE_MATRIX[0][0] = R.drawable.ic_map_traffic_incident_unknown_small;
        // In most rows, columns 1 to 3 hold the orange, orangered and firebrick variants, and
        // column 4 repeats the unknown icon from column 0.
        DETAILED_INCIDENT_DRAWABLE_MATRIX[0][1] = R.drawable.ic_map_traffic_incident_orange_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[0][2] = R.drawable.ic_map_traffic_incident_orangered_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[0][3] = R.drawable.ic_map_traffic_incident_firebrick_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[0][4] = R.drawable.ic_map_traffic_incident_unknown_small;

        DETAILED_INCIDENT_DRAWABLE_MATRIX[1][0] = R.drawable.ic_map_traffic_accident_unknown_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[1][1] = R.drawable.ic_map_traffic_accident_orange_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[1][2] = R.drawable.ic_map_traffic_accident_orangered_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[1][3] = R.drawable.ic_map_traffic_accident_firebrick_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[1][4] = R.drawable.ic_map_traffic_accident_unknown_small;

        DETAILED_INCIDENT_DRAWABLE_MATRIX[2][0] = R.drawable.ic_map_traffic_fog_unknown_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[2][1] = R.drawable.ic_map_traffic_fog_orange_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[2][2] = R.drawable.ic_map_traffic_fog_orangered_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[2][3] = R.drawable.ic_map_traffic_fog_firebrick_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[2][4] = R.drawable.ic_map_traffic_fog_unknown_small;

        DETAILED_INCIDENT_DRAWABLE_MATRIX[3][0] = R.drawable.ic_map_traffic_danger_unknown_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[3][1] = R.drawable.ic_map_traffic_danger_orange_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[3][2] = R.drawable.ic_map_traffic_danger_orangered_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[3][3] = R.drawable.ic_map_traffic_danger_firebrick_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[3][4] = R.drawable.ic_map_traffic_danger_unknown_small;

        DETAILED_INCIDENT_DRAWABLE_MATRIX[4][0] = R.drawable.ic_map_traffic_rain_unknown_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[4][1] = R.drawable.ic_map_traffic_rain_orange_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[4][2] = R.drawable.ic_map_traffic_rain_orangered_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[4][3] = R.drawable.ic_map_traffic_rain_firebrick_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[4][4] = R.drawable.ic_map_traffic_rain_unknown_small;

        DETAILED_INCIDENT_DRAWABLE_MATRIX[5][0] = R.drawable.ic_map_traffic_ice_unknown_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[5][1] = R.drawable.ic_map_traffic_ice_orange_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[5][2] = R.drawable.ic_map_traffic_ice_orangered_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[5][3] = R.drawable.ic_map_traffic_ice_firebrick_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[5][4] = R.drawable.ic_map_traffic_ice_unknown_small;

        // Row 6 holds the same four icons as row 0.
        DETAILED_INCIDENT_DRAWABLE_MATRIX[6][0] = R.drawable.ic_map_traffic_incident_unknown_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[6][1] = R.drawable.ic_map_traffic_incident_orange_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[6][2] = R.drawable.ic_map_traffic_incident_orangered_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[6][3] = R.drawable.ic_map_traffic_incident_firebrick_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[6][4] = R.drawable.ic_map_traffic_incident_unknown_small;

        DETAILED_INCIDENT_DRAWABLE_MATRIX[7][0] = R.drawable.ic_map_traffic_laneclosed_unknown_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[7][1] = R.drawable.ic_map_traffic_laneclosed_orange_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[7][2] = R.drawable.ic_map_traffic_laneclosed_orangered_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[7][3] = R.drawable.ic_map_traffic_laneclosed_firebrick_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[7][4] = R.drawable.ic_map_traffic_laneclosed_unknown_small;

        // Row 8 uses one roadclosed icon for every traffic type, so its colour never changes.
        DETAILED_INCIDENT_DRAWABLE_MATRIX[8][0] = R.drawable.ic_map_traffic_roadclosed_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[8][1] = R.drawable.ic_map_traffic_roadclosed_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[8][2] = R.drawable.ic_map_traffic_roadclosed_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[8][3] = R.drawable.ic_map_traffic_roadclosed_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[8][4] = R.drawable.ic_map_traffic_roadclosed_small;

        DETAILED_INCIDENT_DRAWABLE_MATRIX[9][0] = R.drawable.ic_map_traffic_roadwork_unknown_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[9][1] = R.drawable.ic_map_traffic_roadwork_orange_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[9][2] = R.drawable.ic_map_traffic_roadwork_orangered_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[9][3] = R.drawable.ic_map_traffic_roadwork_firebrick_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[9][4] = R.drawable.ic_map_traffic_roadwork_unknown_small;

        DETAILED_INCIDENT_DRAWABLE_MATRIX[10][0] = R.drawable.ic_map_traffic_wind_unknown_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[10][1] = R.drawable.ic_map_traffic_wind_orange_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[10][2] = R.drawable.ic_map_traffic_wind_orangered_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[10][3] = R.drawable.ic_map_traffic_wind_firebrick_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[10][4] = R.drawable.ic_map_traffic_wind_unknown_small;

        // Row 11 has 0 in columns 0 and 4. Column 0 is never reached, but category 11 with traffic
        // type 4 passes the range check and yields 0 as the id.
        DETAILED_INCIDENT_DRAWABLE_MATRIX[11][0] = 0;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[11][1] = R.drawable.ic_map_traffic_sliproad_orange_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[11][2] =
                R.drawable.ic_map_traffic_sliproad_orangered_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[11][3] =
                R.drawable.ic_map_traffic_sliproad_firebrick_small;
        DETAILED_INCIDENT_DRAWABLE_MATRIX[11][4] = 0;
        // @formatter:on
    }

    /**
     * Needed by createTrafficBalloon for inflating the layout, localizing the distance and
     * formatting the delay.
     */
    private final Context context;


    public TTTrafficResourceProvider(Context context) {
        this.context = context;
    }

    @Override
    public int getDrawableForIncident(TrafficPoi incident, int zoomLevel) {
        return getDetailedDrawableIdForIncident(incident);
    }

    @Override
    public View createTrafficBalloon(TrafficPoi incident, SDKUtils.PointDouble anchor,
            int zoomLevel) {
        // Inflated without a parent view, so the returned balloon is not attached to anything and
        // the caller must place it.
        View balloon = LayoutInflater.from(context).inflate(R.layout.traffic_incident_balloon,
                null);
        // Overwrites the caller's anchor with a fixed offset on every call. Per the interface
        // contract, this positions the balloon relative to the tapped point.
        anchor.set(0.15, 1.25);

        ImageView incidentImageView =
                (ImageView) balloon.findViewById(R.id.iv_traffic_incident_balloon_icon);
        incidentImageView.setImageResource(getDrawableForIncident(incident, zoomLevel));

        // The cause text is only replaced when a description exists. Otherwise it keeps the
        // layout's default, unless the cluster step further down sets a generic text.
        if (incident.incidentDescription != null && incident.incidentDescription.length() > 0) {
            TextView cause = (TextView) balloon.findViewById(R.id.tv_traffic_incident_balloon_cause);
            cause.setText(incident.incidentDescription);
        }

        // A null value or unit from the localizer becomes an empty string, so setText never
        // receives null. The unit gets a leading space: a value "3" with unit "km" yields the
        // texts "3" and " km".
        DistanceLocalizer.LocalizedDistance distance =
                DistanceLocalizer.localize(context, incident.incidentLength);

        String distanceStr;
        if (distance.distance == null) {
            distanceStr = "";
        } else {
            distanceStr = distance.distance;
        }

        String unitStr;
        if (distance.unitOfDistance == null) {
            unitStr = "";
        } else {
            unitStr = " " + distance.unitOfDistance;
        }

        TextView distanceValueText = (TextView) balloon.findViewById(R.id.tv_traffic_incident_balloon_distance);
        TextView distanceUnitText = (TextView) balloon.findViewById(R.id.tv_traffic_incident_balloon_distance_unit);
        distanceValueText.setText(distanceStr);
        distanceUnitText.setText(unitStr);

        // Formatted before the sign check but only read in the non-negative branch. A delay of 0
        // is still shown; any negative delay hides the delay views and the divider.
        TimeOffsetFormatter.FormattedTimeOffset incidentDelay = TimeOffsetFormatter.formatTimeOffset(context, incident.incidentDelay);
        if (incident.incidentDelay >= 0) {
            TextView delayValueText = (TextView) balloon.findViewById(R.id.tv_traffic_incident_balloon_delay);
            TextView delayUnitText = (TextView) balloon.findViewById(R.id.tv_traffic_incident_balloon_delay_unit);
            delayValueText.setText(incidentDelay.getTime());
            delayUnitText.setText(" " + incidentDelay.getUnits());
        } else {
            balloon.findViewById(R.id.v_traffic_incident_balloon_divider).setVisibility(View.GONE);
            balloon.findViewById(R.id.tv_traffic_incident_balloon_delay).setVisibility(View.GONE);
            balloon.findViewById(R.id.tv_traffic_incident_balloon_delay_unit).setVisibility(View.GONE);
        }

        // Divider visibility is decided again here and overrides the earlier hide. It is shown
        // only when the distance object's toString is non-empty and the delay is non-negative.
        // This check uses LocalizedDistance.toString, not the distanceStr built above.
        if (distance.toString().equals("") || incident.incidentDelay < 0) {
            balloon.findViewById(R.id.v_traffic_incident_balloon_divider).setVisibility(View.GONE);
        } else {
            balloon.findViewById(R.id.v_traffic_incident_balloon_divider).setVisibility(View.VISIBLE);
        }

        // Cluster with no description -> use generic description.
        if (incident.isCluster() &&
                (incident.incidentDescription == null ||
                incident.incidentDescription.length() == 0)) {
            // Runs after the description step, so a cluster that has its own description keeps it.
            // Only a cluster with a null or empty description gets the generic string resource.
            TextView cause = (TextView) balloon.findViewById(R.id.tv_traffic_incident_balloon_cause);
            cause.setText(R.string.tt_trafficviewer_incidentcluster_default_description);
        }
        return balloon;
    }

    /**
     * Returns the table entry only when trafficType is 1 to 4 and iconCategory is 1 to 11. Any
     * other value, including 0, negatives and 12, keeps the incident-unknown default and logs a
     * warning. For example, category 9 with type 2 gives the roadwork orangered icon, while
     * category 12 with any type gives the default.
     */
    private int getDetailedDrawableIdForIncident(TrafficPoi incident) {
        int id = R.drawable.ic_map_traffic_incident_unknown_small;

        if (incident.trafficType > 0 && incident.trafficType < NR_OF_TRAFFIC_INCIDENT_TYPES &&
                incident.iconCategory > 0 && incident.iconCategory < NR_OF_TRAFFIC_INCIDENT_CATEGORIES) {

            id = DETAILED_INCIDENT_DRAWABLE_MATRIX[incident.iconCategory][incident.trafficType];

        } else { // Logging for invalid cases
            // With a null description, String.format writes the text "null" into the warning.
            Log.w(TAG, String.format("Error getting drawable for incident: %s -> default icon will be shown", incident.incidentDescription));
        }

        return id;
    }
}
