/*
 * Entity whose value is an immutable set of POI files, together with a timestamp and an optional
 * tag. Instances do not change: the constructor copies the given set, and addPOIFiles returns a
 * new entity holding the union. ROOT is an empty entity with a zero-epoch timestamp and no tag.
 * toPiiSafeStringBuilder appends each file's id, size, content type, hash and removed flag.
 */
package com.obsatro.navcloud.client;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.obsatro.navcloud.client.domain.NavCloudEntity;
import com.obsatro.navcloud.client.domain.POIFile;

import java.util.Date;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Entity holding the set of POI files.
 */
public class POIs extends NavCloudEntity<Set<POIFile>> {
  private static final long serialVersionUID = 1L;
  public static final String ENTITY_TYPE = "pois";

  /**
   * Must stay above ROOT because static fields initialize in order; placed below it, this would
   * still be null when ROOT is built, and ImmutableSet.copyOf would throw NullPointerException.
   */
  private static final Set<POIFile> ROOT_ELEMENTS = ImmutableSet.of();

  public Set<POIFile> getElements() {
    return getValue();
  }
  /**
   * Empty POI, i.e. one which has no POI files.
   */
  public static final POIs ROOT =
      new POIs(ROOT_ELEMENTS, new Date(0), null);

  POIs(Set<POIFile> poiIds, Date timeStamp, @Nullable String tag) {
    super(ImmutableSet.copyOf(poiIds),
        timeStamp, tag, true);
  }

  public POIs addPOIFiles(Set<POIFile> alternativePOIFiles){
    // Sets.union is a live view, and copying it fixes the contents. For example, {a, b} plus {b,
    // c} gives {a, b, c}, with this set's files first. The timestamp is kept, but the tag becomes
    // null.
    Sets.SetView<POIFile> union = Sets.union(this.getElements(), alternativePOIFiles);
    return new POIs(ImmutableSet.copyOf(union), this.getTimeStamp(), null);
  }

  @Override
  public StringBuilder toPiiSafeStringBuilder() {
    StringBuilder result = super.toPiiSafeStringBuilder();
    Set<POIFile> pois = getValue();
    for (POIFile poi : pois) {
      result.append("id: ")
              .append(poi.getId())
              .append(", size: ")
              .append(poi.getSize())
              .append(", contentType: ")
              .append(poi.getContentType())
              .append(", hash: ")
              .append(poi.getHash())
              .append(", removed: ")
              .append(poi.isRemoved());
    }
    result.append(']');
    return result;
  }
}
