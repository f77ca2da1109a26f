/*
 * Runs the Android NavCloud client end to end against the server that StandInHost starts once per
 * class, with handlers the test implements in place of the app's own storage. Each test logs a
 * fresh user in through NavCloud, whose listener answers the consent request and records POI and
 * profile events. It also opens a second session for the same user through a separate client; that
 * session uploads or deletes content, which the first must synchronise into PoiDirectory and
 * TrackStore. The tests wait with StandInHost.await for the recorded events or stored data, check
 * them, and close the NavCloud afterwards.
 */
package com.obsatro.navcloud.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.obsatro.navcloud.StandInHost;
import com.obsatro.navcloud.client.ClientConfig;
import com.obsatro.navcloud.client.CredentialException;
import com.obsatro.navcloud.client.DeviceInfo;
import com.obsatro.navcloud.client.NavCloudAuthorizationException;
import com.obsatro.navcloud.client.NavCloudClient;
import com.obsatro.navcloud.client.NavCloudServer;
import com.obsatro.navcloud.client.NavCloudSession;
import com.obsatro.navcloud.client.android.pois.POIDeleted;
import com.obsatro.navcloud.client.android.pois.POIDownloaded;
import com.obsatro.navcloud.client.android.tracks.TrackSynchronizationHandler;
import com.obsatro.navcloud.client.domain.Consent;
import com.obsatro.navcloud.client.domain.POIFile;
import com.obsatro.navcloud.client.domain.PointsChunk;
import com.obsatro.navcloud.client.domain.TrackState;
import com.obsatro.navcloud.client.iam.AuthenticationManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.navcloud.NavCloudStandIn;

/** POI file and track sync with the caller's handlers, forget me, profile export, through the client API. */
@RunWith(RobolectricTestRunner.class)
public class NavCloudFilesTest {
    /**
     * Locale selector used both to start session creation and in each consent given.
     */
    private static final String SELECTOR = "en_GB";
    /**
     * Static because one server serves every test in the class; unique user names keep the tests
     * apart on it.
     */
    private static NavCloudStandIn standIn;

    /**
     * Listener callbacks may add to this list while the test thread polls it, hence a
     * copy-on-write list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final PoiDirectory pois = new PoiDirectory();
    private final TrackStore tracks = new TrackStore();
    private String user;
    private NavCloud navCloud;
    private NavCloudSession tablet;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = StandInHost.start();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    /** The caller's POI file store: one directory per POI file. */
    private static final class PoiDirectory implements FileSynchronizationHandler {
        /**
         * Set by logIn under the app's files directory, while temporary goes under its cache
         * directory; every lookup resolves a path relative to download.
         */
        File download;
        File temporary;

        @Override
        public File getDownloadDirectory() {
            return download;
        }

        @Override
        public File getTemporaryDirectory() {
            return temporary;
        }

        @Override
        public boolean createDirectoriesIfAbsent() {
            // True only when both directories end up present; if download cannot be made,
            // temporary is not attempted.
            return (download.isDirectory() || download.mkdirs()) && (temporary.isDirectory() || temporary.mkdirs());
        }

        @Override
        public boolean isFilePresent(String path, String name) {
            return new File(new File(download, path), name).isFile();
        }

        @Override
        public boolean isHashedFilePresent(String path, String name, String hash) {
            try {
                File file = new File(new File(download, path), name);
                // Present only when the stored bytes hash to the given value: SHA-256 of the whole
                // file, Base64-encoded with padding, compared as a string. Any exception, such as
                // a read failure, yields false.
                return file.isFile() && Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.toByteArray(file))).equals(hash);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void requestDeletePermission(PermissionNotifier notifier, String path) {
            // Permission is granted at once with the absolute path under the download directory,
            // so deletions never wait on the user.
            notifier.onDeletePermissionGranted(new File(download, path).getAbsolutePath());
        }

        @Override
        public void notifyNewFile(String path) {
        }
    }

    /** The caller's track store: chunks of points per track. */
    private static final class TrackStore implements TrackSynchronizationHandler {
        /**
         * Chunks per track in arrival order; the lists are copy-on-write so points() can iterate
         * while pushTracks appends.
         */
        final Map<UUID, List<PointsChunk>> chunks = new ConcurrentHashMap<>();
        /**
         * Volatile so the test's await sees the decrements made in getAllTrackIds.
         */
        volatile int unreadable; // times the store cannot list its tracks

        @Override
        public String getLastAvailablePointsChunk(UUID trackId) {
            List<PointsChunk> list = chunks.get(trackId);
            // Returns the hash of the newest chunk, or null for an unknown or empty track, such as
            // one pushed with a null chunk list.
            return list == null || list.isEmpty() ? null : list.get(list.size() - 1).getHash();
        }

        @Override
        public void delete(UUID... trackIds) {
            for (UUID id : trackIds) {
                chunks.remove(id);
            }
        }

        @Override
        public void pushTracks(Map<TrackState, List<PointsChunk>> pushed) {
            for (Map.Entry<TrackState, List<PointsChunk>> entry : pushed.entrySet()) {
                List<PointsChunk> list = chunks.get(entry.getKey().getId());
                // A track seen for the first time gets a list even when no chunks come with it, so
                // its id is listed afterwards.
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    chunks.put(entry.getKey().getId(), list);
                }
                if (entry.getValue() != null) {
                    list.addAll(entry.getValue());
                }
            }
        }

        @Override
        public TrackIds getAllTrackIds() throws TrackSynchronizationHandlerException {
            // Each call while unreadable is positive fails once and counts down, so setting it to
            // 3 makes the next three listings fail.
            if (unreadable > 0) {
                unreadable--;
                throw new TrackSynchronizationHandlerException("store busy");
            }
            // Copies the current ids so later pushes do not change the set handed out; the second
            // set is always empty.
            return new TrackIds(new HashSet<>(chunks.keySet()), new HashSet<UUID>());
        }

        int points() {
            int count = 0;
            for (List<PointsChunk> list : chunks.values()) {
                for (PointsChunk chunk : list) {
                    count += chunk.getPoints().size();
                }
            }
            return count;
        }
    }

    @Before
    public void logIn() throws Exception {
        // nanoTime makes a new account for each test on the shared server.
        user = "user" + System.nanoTime() + "@example.com";
        standIn.addUser(user, "pw");
        Application app = StandInHost.appOnline();
        pois.download = new File(app.getFilesDir(), "pois");
        pois.temporary = new File(app.getCacheDir(), "pois");
        NavCloudClient client = NavCloudServer.createNavCloudServer().createClient(ClientConfig.secure("files-app", StandInHost.certificate()));
        // The builder wires in the persistence, both handlers and all three features; the
        // anonymous listener's onEvent methods are picked by their parameter type.
        navCloud = new NavCloud.Builder(app, client, new SharedPreferencesPersistenceHandler(PreferenceManager.getDefaultSharedPreferences(app)))
                .setAuthenticationManager(new AuthenticationManager())
                .setFileHandler(pois)
                .setTrackSynchronizationHandler(tracks)
                .setFeaturesEnabled(ImmutableMap.of(FeatureConfiguration.Feature.POI_SYNC, true,
                        FeatureConfiguration.Feature.POI_DOWNLOAD, true, FeatureConfiguration.Feature.TRACK_SYNC, true))
                .addListeners(new Object() {
                    // Consent is given straight away with the agreement tag the request carries,
                    // which completes the session creation started below.
                    public void onEvent(NeedConsent needConsent) {
                        navCloud.createSession(new Consent(SELECTOR, needConsent.getPrivacyAgreement().getTag()));
                    }

                    public void onEvent(POIDownloaded downloaded) {
                        events.add(downloaded);
                    }

                    public void onEvent(POIDeleted deleted) {
                        events.add(deleted);
                    }

                    public void onEvent(Profile profile) {
                        events.add(profile);
                    }
                })
                .build();
        // Session creation completes asynchronously; the test waits until the event bus holds a
        // sticky NavCloudSession.
        navCloud.startSessionCreation(new AuthenticationManager().logon(user, "pw"), SELECTOR);
        StandInHost.await("session", () -> session() != null);

        NavCloudClient other = NavCloudServer.createNavCloudServer().createClient(ClientConfig.secure("tablet-app", StandInHost.certificate()));
        // The tablet session is created directly on a second client with its own consent, so it
        // acts as another device of the same user.
        tablet = other.createSession(new AuthenticationManager().logon(user, "pw"), "Tablet", "tablet-link",
                new Consent(SELECTOR, other.getPrivacyAgreement(SELECTOR).getTag()), new DeviceInfo("tablet-1", "Tablet"));
    }

    @After
    public void close() {
        navCloud.close();
    }

    private NavCloudSession session() {
        // The session is read as the sticky event the bus keeps, and is null until creation has
        // finished.
        return navCloud.getEventBus().getStickyEvent(NavCloudSession.class);
    }

    private <T> T event(Class<T> type) {
        // Returns the first recorded event of the type, or null when none has arrived.
        for (Object event : events) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        return null;
    }

    @Test
    public void poiFilesAreDownloadedIntoAndDeletedFromTheCallersStore() throws Exception {
        byte[] ov2 = "POI file: cafes in Amsterdam".getBytes(StandardCharsets.UTF_8);
        // The tablet uploads the file; the NavCloud session is expected to download it into the
        // caller's store on its own.
        POIFile uploaded = tablet.uploadPOIFile(new POIFile("", "Cafes.ov2", ov2.length, null, null, false), new ByteArrayInputStream(ov2));

        // The download lands in a directory named after the file without its extension, matching
        // the relative path the event reports.
        final File file = new File(new File(pois.download, "Cafes"), "Cafes.ov2");
        StandInHost.await("POI file downloaded", () -> event(POIDownloaded.class) != null);
        assertEquals("Cafes", event(POIDownloaded.class).getRelativePath());
        assertArrayEquals(ov2, Files.toByteArray(file));

        // Deleting on the tablet should make the session remove the local file, which
        // requestDeletePermission permits at once.
        assertTrue(tablet.deletePOIFiles(uploaded.getId()).get(0).isRemoved());
        StandInHost.await("POI file deleted", () -> event(POIDeleted.class) != null);
        assertFalse(file.exists());
    }

    @Test
    public void uploadedTrackReachesTheCallersTrackStoreInChunks() throws Exception {
        // a track that came while the store could not be read comes with the next one
        tracks.unreadable = 3;
        byte[] walk = ("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Walk</name><trkseg>"
                + "<trkpt lat=\"52.3\" lon=\"4.9\"><ele>1</ele></trkpt></trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8);
        tablet.uploadGPXFile("walk.gpx", walk.length, new ByteArrayInputStream(walk));
        // Waits until all three failed listings have been used up before the second track is
        // uploaded.
        StandInHost.await("store read failed", () -> tracks.unreadable == 0);

        StringBuilder gpx = new StringBuilder("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Ride</name><trkseg>");
        // 150 points, with latitudes from 52.1000 to 52.1149, still give a single track element on
        // upload.
        for (int i = 0; i < 150; i++) {
            gpx.append("<trkpt lat=\"52.").append(1000 + i).append("\" lon=\"4.5\"><ele>3</ele></trkpt>");
        }
        byte[] bytes = gpx.append("</trkseg></trk></gpx>").toString().getBytes(StandardCharsets.UTF_8);
        assertEquals(1, tablet.uploadGPXFile("ride.gpx", bytes.length, new ByteArrayInputStream(bytes)).getElements().size());

        // 151 is the walk's one point plus the ride's 150, so the walk must have arrived despite
        // the failed listings.
        StandInHost.await("track points pushed", () -> tracks.points() == 151);
        List<PointsChunk> chunks = null;
        for (List<PointsChunk> track : tracks.chunks.values()) {
            // Keeps the last track with more than one chunk; only the ride is expected to have
            // been split.
            chunks = track.size() > 1 ? new ArrayList<>(track) : chunks;
        }
        assertEquals(2, chunks.size());
        // The first point, latitude 52.1000, is 52100000 in millionths of a degree, so the chunks
        // are expected in order.
        assertEquals(52100000, chunks.get(0).getPoints().get(0).getCoordinates().getLatitudeE6());
    }

    @Test
    public void profileIsExportedAsAZippedJsonFile() throws Exception {
        // Posting FetchProfile on the client's bus asks for the export; the answer arrives as a
        // Profile event.
        navCloud.getEventBus().post(new EventHelper.FetchProfile());
        StandInHost.await("profile", () -> event(Profile.class) != null);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(event(Profile.class).getProfileArchive()));
        assertEquals("profile.json", zip.getNextEntry().getName());
        assertTrue(new String(ByteStreams.toByteArray(zip), StandardCharsets.UTF_8).contains(user));
    }

    @Test
    public void forgetMeRemovesTheAccountAndItsSessions() throws Exception {
        session().forgetMe();
        try {
            tablet.getFavorites();
            fail("the tablet's session should be gone");
        } catch (NavCloudAuthorizationException expected) {
            // the server no longer knows the session
        }
        try {
            new AuthenticationManager().logon(user, "pw");
            fail("the account should be gone");
        } catch (CredentialException expected) {
            // the IAM no longer knows the user
        }
    }
}
