/*
 * Keeps one GenericPointMarker per map spot, keyed by the location of the stored marker, and folds
 * marker types onto it. addMarker treats any stored marker closer than ANNOTATION_DISTANCE_MARGIN
 * as the same spot, then adds, replaces or merges and reports which through AddResult. The removal
 * methods strip one type and drop a marker from the map only when its type count reaches zero,
 * returning it only in that case. Lookups by coordinates use exact map keys, while addMarker
 * compares by distance.
 */
package com.obsatro.mydrive.trafficviewer.gui;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.obsatro.commons.map.MapUtils;
import com.obsatro.lbs.sdk.util.Coordinates;
import com.obsatro.mydrive.trafficviewer.map.markers.GenericPointMarker;
import com.obsatro.mydrive.trafficviewer.map.markers.MarkerType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 *This class is used to track Marker count on the map that will reflect on what is seen. It has lists
 * of all markers currently present on the map indexed by coordinates as well as logic to merge
 * different MarkerTypes.
 */

public class MarkerTracker {

    /**
     * Distance below which addMarker treats two markers as one spot, compared against
     * MapUtils.getDistance.
     */
    private static final int ANNOTATION_DISTANCE_MARGIN = 5;

    /**
     * ADD stores a new spot; REPLACE puts the new marker in the old one's slot; MERGE keeps the
     * old marker and gives it the new one's data.
     */
    public enum AddType {ADD, REPLACE, MERGE}

    public class AddResult {
        public final AddType type;
        private final GenericPointMarker mOldMarker;
        private final GenericPointMarker mNewMarker;

        public AddResult(AddType type, GenericPointMarker newMarker, GenericPointMarker oldMarker) {
            this.type = type;
            mNewMarker = newMarker;
            mOldMarker = oldMarker;
        }

        /**
         * For MERGE the new marker is never stored, so the marker on the map is the old one; for
         * ADD and REPLACE it is the new one.
         */
        public GenericPointMarker getCurrentMarker() {
            return type == AddType.MERGE
                    ? mOldMarker
                    : mNewMarker;
        }

        /**
         * Null for ADD, the displaced marker for REPLACE, and the kept marker for MERGE.
         */
        public GenericPointMarker getOldMarker() {
            return mOldMarker;
        }
    }

    /**
     * The key is the stored marker's own getLocation(), which the removal methods use to find its
     * entry again.
     */
    private final HashMap<Coordinates, GenericPointMarker> mCoordinate2Marker = Maps.newHashMap();

    public AddResult addMarker(final GenericPointMarker marker) {
        final MarkerType type = marker.getCreateType();
        final Coordinates coords = marker.getLocation();

        final Optional<String> favoriteName = marker.getFavoriteName();
        GenericPointMarker foundMarker = null;

        // Linear scan: the first key within the margin wins, and among several close keys the
        // HashMap order is unspecified.
        for (final Coordinates coord : mCoordinate2Marker.keySet()) {
            if (MapUtils.getDistance(coord.getLat(), coord.getLon(), coords.getLat(), coords.getLon()) < ANNOTATION_DISTANCE_MARGIN) {
                foundMarker = mCoordinate2Marker.get(coord);
                break;
            }
        }
        if (foundMarker == null) {
            mCoordinate2Marker.put(coords, marker);
            // A fresh marker records its create type, so type lookups and removals can find it.
            marker.addTypes(type);
            return new AddResult(AddType.ADD, marker, null);
        }

        final MarkerType foundMarkerType = foundMarker.getCreateType();

        // && binds tighter than ||, so this replaces when a cloud destination lands on a contact,
        // when the new marker is any contact, or when the stored marker is temporary; the new
        // marker inherits every type of the old one.
        if (type == MarkerType.NAV_CLOUD_DESTINATION && (foundMarkerType == MarkerType.CONTACT || foundMarkerType == MarkerType.CONTACT_EDITABLE)
                || (type == MarkerType.CONTACT || type == MarkerType.CONTACT_EDITABLE)
                || foundMarker.isTemporary()) {
            marker.addTypes(foundMarker.getTypes());
            mCoordinate2Marker.remove(foundMarker.getLocation());
            mCoordinate2Marker.put(coords, marker);
            return new AddResult(AddType.REPLACE, marker, foundMarker);
        } else if (type == MarkerType.ROUTE_END && ((foundMarkerType == MarkerType.CONTACT) || (foundMarkerType == MarkerType.CONTACT_EDITABLE))) {
            mCoordinate2Marker.remove(foundMarker.getLocation());
            mCoordinate2Marker.put(coords, marker);
            marker.addTypes(type);
            return new AddResult(AddType.REPLACE, marker, foundMarker);
        }

        // MERGE path: the stored marker keeps its place and takes only the new marker's favorite
        // name and, unless the new one is temporary, its create type.
        if (favoriteName.isPresent()) {
            foundMarker.setFavoriteName(favoriteName.get());
        }

        if (!marker.isTemporary()) {
            foundMarker.addTypes(type);
        }

        return new AddResult(AddType.MERGE, marker, foundMarker);
    }

    /**
     * Exact key lookup with no distance margin; absent when nothing is stored there or the stored
     * marker lacks the type.
     */
    public Optional<GenericPointMarker> getMarkerByTypeAndCoordinates(final Coordinates coords, final MarkerType type) {
        final GenericPointMarker marker = mCoordinate2Marker.get(coords);

        return marker == null ? Optional.<GenericPointMarker>absent() : (marker.isTypeOf(type) ? Optional.of(marker) : Optional.<GenericPointMarker>absent());
    }

    /**
     * Removes one type only; absent can also mean the type was removed but other types keep the
     * marker on the map.
     */
    public Optional<GenericPointMarker> removeMarkerByTypeAndCoordinates(final Coordinates coords, final MarkerType type) {
        final GenericPointMarker marker = mCoordinate2Marker.get(coords);

        if (marker == null || !marker.isTypeOf(type)) {
            return Optional.absent();
        }

        marker.removeTypes(type);

        if (marker.getTypeCount() == 0) {
            mCoordinate2Marker.remove(marker.getLocation());
            return Optional.of(marker);
        }

        return Optional.absent();
    }

    public Optional<GenericPointMarker> getMarkerByUniqueType(final MarkerType type) {
        final Collection<GenericPointMarker> markers = mCoordinate2Marker.values();
        int size = 0;
        Optional<GenericPointMarker> returnMarker = Optional.absent();

        for (final GenericPointMarker marker : markers) {
            if (marker.isTypeOf(type)) {
                size++;
                returnMarker = Optional.of(marker);
            }
        }

        // More than one marker with the type throws; no match gives absent.
        if (size > 1) {
            throw new RuntimeException("you tried to search for marker type which is not unique on map");
        } else {
            return returnMarker;
        }
    }

    public Collection<GenericPointMarker> getMarkersByType(final MarkerType type) {
        final List<GenericPointMarker> returnedMarker = new ArrayList<>();
        final Collection<GenericPointMarker> markers = mCoordinate2Marker.values();

        for (final GenericPointMarker marker : markers) {
            if (marker.isTypeOf(type)) {
                returnedMarker.add(marker);
            }
        }

        return returnedMarker;
    }

    /**
     * @return the removed marker if it was the only marker of this type and has no types left
     */
    public Optional<GenericPointMarker> removeMarkerByUniqueType(final MarkerType type) {
        // Can throw through getMarkerByUniqueType when the type is not unique.
        final Optional<GenericPointMarker> marker = getMarkerByUniqueType(type);

        if (marker.isPresent()) {
            final GenericPointMarker m = marker.get();
            m.removeTypes(type);

            if (m.getTypeCount() == 0) {
                mCoordinate2Marker.remove(marker.get().getLocation());
                return marker;
            }
        }
        return Optional.absent();
    }

    public Collection<GenericPointMarker> removeAllMarkersByType(final MarkerType type) {
        final Collection<GenericPointMarker> markers = getMarkersByType(type);
        final List<GenericPointMarker> deletedMarkers = new ArrayList<>();

        // Strips the type from each match; only markers left with zero types are removed in the
        // second loop and returned.
        for (final GenericPointMarker m : markers) {
            m.removeTypes(type);

            if (m.getTypeCount() == 0) {
                deletedMarkers.add(m);
            }
        }

        for (final GenericPointMarker marker : deletedMarkers) {
            mCoordinate2Marker.remove(marker.getLocation());
        }

        return deletedMarkers;

    }
}
