/*
 * Renames or deletes tracks by building modified copies of their states and handing them to the
 * session. Each modified state gets a timestamp that is the larger of the server's current time
 * and one past the track's own last-modified value. The copies are merged, starting from
 * Tracks.ROOT, into one Tracks value, which goes to a single session.setTracks call whose return
 * value is passed back.
 */
package com.obsatro.navcloud.client;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.obsatro.navcloud.client.domain.Track;
import com.obsatro.navcloud.client.domain.TrackState;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

public class TracksUpdateResolver {

	private final NavCloudSession session;
	private final NavCloudClient client;

	TracksUpdateResolver(NavCloudSession session, NavCloudClient client) {
		this.session = session;
		this.client = client;
	}

	Tracks renameTracks(Map<UUID, String> idsAndNames) {

		// Indexes the session's current track states by id; Maps.uniqueIndex throws if two states
		// share an id.
		ImmutableMap<UUID, TrackState> tracksMap = Maps.uniqueIndex(session.getTracks().getElements(), new Function<TrackState, UUID>() {
			@Override
			public @Nullable UUID apply(final @Nullable TrackState input) {
				return input.getId();
			}
		});

		// Unknown ids are gathered instead of failing on the first one, so the error names all of
		// them; because the throw comes before setTracks, nothing is saved when any id is missing.
		Set<UUID> notFoundIDs = Sets.newHashSet();
		Tracks resultTracks = Tracks.ROOT;
		for (Map.Entry<UUID, String> trackIdAndName : idsAndNames.entrySet()) {
			TrackState state = tracksMap.get(trackIdAndName.getKey());
			if (state == null) {
				notFoundIDs.add(trackIdAndName.getKey());
				continue;
			}
			// Renames accumulate into one Tracks value with removed set to false, so a single
			// setTracks call carries all of them.
			resultTracks = resultTracks.merge(getModifiedTracks(state.getValue(), getTrackTimestamp(state.getValue()),
					false, trackIdAndName.getValue()));
		}

		if (!notFoundIDs.isEmpty()) {
			throw new IllegalArgumentException("No tracks found with the IDs: " + notFoundIDs.toString());
		}
		return session.setTracks(resultTracks);
	}

	Tracks deleteTrack(Track track) {

		final Tracks tracks = getModifiedTracks(track, getTrackTimestamp(track), true, null);
		return session.setTracks(tracks);
	}

	private Tracks getModifiedTracks(Track track, long timestamp, boolean removed, @Nullable String newName) {

		Track.StateBuilder builder = track.copy();
		if (newName != null) {
			builder.setName(newName);
		}
		TrackState modification = builder.setLastModified(timestamp).setRemoved(removed).build();
		return Tracks.ROOT.merge(modification);
	}

	private long getTrackTimestamp(Track track) {
		// The +1 keeps the new timestamp strictly later than the stored one even when the server
		// clock lags, e.g. server 1000 and lastModified 1500 give 1501.
		return Math.max(client.retrieveServerTimestamp(), track.getLastModified() + 1);
	}
}
