/*
 * Stand-in for the native map update engine libMapUpdate / libjmapupdate (with libcurl and libsqlite3): the object
 * behind a MapUpdateInterfaceNative handle, reached through ShadowMapUpdateInterfaceNative. It calls the
 * MapUpdateObserver as MapUpdateScheduler reads it, not as the interface's javadoc names the arguments:
 * fetchInstalledProductsRegions(job, packages, error), updateCatalog(job, catalogType, packages, error),
 * jobFinished(job, packageState, error); trimCatalogs returns a job id that finishes like the others, as
 * MapUpdateRequest waits for a job of that id (MapUpdate's javadoc calls it the number of files removed). Work is
 * done one queued step per run() (the app calls run() every 300 ms), callbacks are made outside the engine's lock.
 *
 * Installed products and regions: the map meta data the car handed over (<meta data folder>/nds_meta_data/ROOT.NDS,
 * the head unit stand-in's JSON, see standin.headunit.HeadUnitMaps), plus the regions of those products the update
 * source offers (not installed: version 0), plus one all-regions package per product; their selected actions come
 * back from the actions file in the download folder.
 * Update source (a URL; "file://<folder>/" or http): catalog.json =
 *   {"regions":[{"product_id","id","name","bbox":[south,west,north,east]}],
 *    "packages":[{"update_id","product_id","region_id","from_version_id","version_id","version_name","date","file",
 *                 "partial","force_partial","all_regions"}]}   (version_id 0: a removal package)
 * and the package files it names. A fetch copies the file into the download folder (as <file>.npa while it runs,
 * a quarter per run); unreadable source: EErrorCommunicationError, refused connection: EErrorNoNetworkConnection.
 * Fetched catalogs are kept in <update cache>/catalogs/ (trimCatalogs removes the older ones).
 */
package standin.mapupdate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsatro.mapupdatelibrary.MapUpdate;
import com.obsatro.mapupdatelibrary.MapUpdateObserver;
import com.obsatro.mapupdatelibrary.types.InstalledPackage;
import com.obsatro.mapupdatelibrary.types.UpdateAction;
import com.obsatro.mapupdatelibrary.types.UpdatePackage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class MapUpdateEngine {

    static final String ACTIONS_FILE = "actions.json";
    private static final String PARTIAL = ".npa";
    private static final Map<Long, MapUpdateEngine> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final AtomicInteger NEXT_JOB = new AtomicInteger(1);
    /** Regions (with bounding boxes) of the last catalog read, for the region lookup (coord2ur). */
    private static volatile JsonArray sCatalogRegions = new JsonArray();

    private final MapUpdateObserver mObserver;
    private final File mMetaData;
    private final File mDownloads;
    private final File mCatalogCache;
    private final String mSource;
    private final Deque<Job> mQueue = new ArrayDeque<>();
    private final List<Runnable> mFinishedOutOfQueue = new ArrayList<>();
    private final Map<Integer, JsonObject> mCatalog = new LinkedHashMap<>();
    private long mFree = -1, mUsed = -1, mTemp = -1;

    private enum Kind { INSTALLED, CATALOG, FETCH, DELETE, TRIM }

    private static final class Job {
        final int id = NEXT_JOB.getAndIncrement();
        final Kind kind;
        final long packageId;
        boolean started;
        InputStream in;
        OutputStream out;
        long size, copied;

        Job(Kind kind, long packageId) {
            this.kind = kind;
            this.packageId = packageId;
        }
    }

    private MapUpdateEngine(MapUpdateObserver observer, String metaData, String downloads, String updateCache,
                            String source) {
        mObserver = observer;
        mMetaData = new File(metaData);
        mDownloads = new File(downloads);
        mCatalogCache = new File(updateCache, "catalogs");
        mSource = source;
    }

    static long create(MapUpdateObserver observer, String mapRoot, String downloads, String metaData,
                       String updateCache, String source) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, new MapUpdateEngine(observer, metaData, downloads, updateCache, source));
        return handle;
    }

    static MapUpdateEngine get(long handle) {
        return HANDLES.get(handle);
    }

    static void destroy(long handle) {
        MapUpdateEngine e = HANDLES.remove(handle);
        if (e != null) {
            synchronized (e) {
                for (Job j : e.mQueue) {
                    e.close(j);
                }
                e.mQueue.clear();
            }
        }
    }

    static JsonArray catalogRegions() {
        return sCatalogRegions;
    }

    // ---- requests from the app -------------------------------------------------------------------------------

    synchronized void getInstalledProductRegions() {
        mQueue.add(new Job(Kind.INSTALLED, 0));
    }

    synchronized void getRemovalAndUpdatePackagesCatalog() {
        mQueue.add(new Job(Kind.CATALOG, 0));
    }

    synchronized int fetchJob(long packageId) {
        Job j = new Job(Kind.FETCH, packageId);
        mQueue.add(j);
        return j.id;
    }

    synchronized int deleteFetchedJob(long packageId) {
        Job j = new Job(Kind.DELETE, packageId);
        mQueue.add(j);
        return j.id;
    }

    synchronized int trimCatalogs(boolean keepLatest) {
        Job j = new Job(Kind.TRIM, keepLatest ? 1 : 0);
        mQueue.add(j);
        return j.id;
    }

    /** Cancels a queued or running fetch; it finishes with EErrorJobCancelled on the next run. */
    synchronized boolean cancelJob(long jobId) {
        for (final Job j : mQueue) {
            if (j.id == jobId && j.kind == Kind.FETCH) {
                mQueue.remove(j);
                close(j);
                JsonObject p = mCatalog.get((int) j.packageId);
                if (p != null) {
                    new File(mDownloads, p.get("file").getAsString() + PARTIAL).delete();
                }
                mFinishedOutOfQueue.add(finished(j, UpdatePackage.UpdatePackageState.kPackageStateAvailable,
                        MapUpdate.ErrorTypes.EErrorJobCancelled));
                return true;
            }
        }
        return false;
    }

    long freeSpace() {
        JsonObject root = readRoot();
        return root != null && root.has("free_space") ? root.get("free_space").getAsLong() : 0;
    }

    long usedSpace() {
        JsonObject root = readRoot();
        return root != null && root.has("used_space") ? root.get("used_space").getAsLong() : 0;
    }

    long tempSpace() {
        long sum = 0;
        File[] files = mDownloads.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(PARTIAL)) {
                    sum += f.length();
                }
            }
        }
        return sum;
    }

    // ---- the engine's turn --------------------------------------------------------------------------------------

    void run() {
        List<Runnable> callbacks = new ArrayList<>();
        synchronized (this) {
            callbacks.addAll(mFinishedOutOfQueue);
            mFinishedOutOfQueue.clear();
            Job job = mQueue.peek();
            if (job != null) {
                step(job, callbacks);
            }
        }
        for (Runnable r : callbacks) {
            r.run();
        }
        spaces();
    }

    private void step(final Job job, List<Runnable> callbacks) {
        switch (job.kind) {
            case INSTALLED:
                mQueue.poll();
                final InstalledPackage[] installed = installedPackages();
                callbacks.add(new Runnable() {
                    @Override
                    public void run() {
                        mObserver.fetchInstalledProductsRegions(job.id,
                                installed != null ? installed : new InstalledPackage[0], installed != null
                                        ? MapUpdate.ErrorTypes.EErrorNone.getValue()
                                        : MapUpdate.ErrorTypes.EErrorMapAccess.getValue());
                    }
                });
                break;
            case CATALOG:
                mQueue.poll();
                MapUpdate.ErrorTypes error = MapUpdate.ErrorTypes.EErrorNone;
                UpdatePackage[] catalog = new UpdatePackage[0];
                try {
                    catalog = readCatalog();
                } catch (ConnectException e) {
                    error = MapUpdate.ErrorTypes.EErrorNoNetworkConnection;
                } catch (IOException | RuntimeException e) {
                    error = MapUpdate.ErrorTypes.EErrorCommunicationError;
                }
                final UpdatePackage[] packages = catalog;
                final int err = error.getValue();
                callbacks.add(new Runnable() {
                    @Override
                    public void run() {
                        mObserver.updateCatalog(job.id, MapUpdate.UpdateCatalogTypes.EFetchedAndAvailable.ordinal(),
                                packages, err);
                    }
                });
                break;
            case FETCH:
                fetchStep(job, callbacks);
                break;
            case DELETE:
                mQueue.poll();
                JsonObject p = mCatalog.get((int) job.packageId);
                if (p != null) {
                    new File(mDownloads, p.get("file").getAsString()).delete();
                    new File(mDownloads, p.get("file").getAsString() + PARTIAL).delete();
                }
                callbacks.add(finished(job, UpdatePackage.UpdatePackageState.kPackageStateAvailable,
                        p != null ? MapUpdate.ErrorTypes.EErrorNone : MapUpdate.ErrorTypes.EErrorUpdateNotFound));
                break;
            case TRIM:
                mQueue.poll();
                File[] kept = mCatalogCache.listFiles();
                if (kept != null) {
                    java.util.Arrays.sort(kept);
                    for (int i = 0; i < kept.length - (job.packageId == 1 ? 1 : 0); i++) {
                        kept[i].delete();
                    }
                }
                callbacks.add(finished(job, UpdatePackage.UpdatePackageState.kPackageStateUnknown,
                        MapUpdate.ErrorTypes.EErrorNone));
                break;
        }
    }

    private void fetchStep(final Job job, List<Runnable> callbacks) {
        final JsonObject p = mCatalog.get((int) job.packageId);
        if (p == null) {
            mQueue.poll();
            callbacks.add(finished(job, UpdatePackage.UpdatePackageState.kPackageStateAvailable,
                    MapUpdate.ErrorTypes.EErrorUpdateNotFound));
            return;
        }
        String name = p.get("file").getAsString();
        File target = new File(mDownloads, name);
        File partial = new File(mDownloads, name + PARTIAL);
        try {
            if (!job.started) {
                job.started = true;
                callbacks.add(new Runnable() {
                    @Override
                    public void run() {
                        mObserver.jobStarted(job.id);
                    }
                });
                job.size = p.get("size").getAsLong() >= 0 ? p.get("size").getAsLong() : length(name);
                if (!mDownloads.isDirectory() && !mDownloads.mkdirs()) {
                    throw new IOException("cannot create " + mDownloads);
                }
                if (mDownloads.getUsableSpace() < job.size) {
                    mQueue.poll();
                    callbacks.add(finished(job, UpdatePackage.UpdatePackageState.kPackageStateAvailable,
                            MapUpdate.ErrorTypes.EErrorNoStorageSpace));
                    return;
                }
                job.in = open(name);
                job.out = new FileOutputStream(partial);
            }
            long quarter = Math.max(1, (job.size + 3) / 4);
            byte[] buf = new byte[8192];
            long goal = Math.min(job.size, job.copied + quarter);
            for (int n; job.copied < goal
                    && (n = job.in.read(buf, 0, (int) Math.min(buf.length, goal - job.copied))) > 0; ) {
                job.out.write(buf, 0, n);
                job.copied += n;
            }
            if (job.copied < job.size && job.copied < goal) {
                throw new IOException("package " + name + " ended early");
            }
            final int percent = job.size == 0 ? 100 : (int) (job.copied * 100 / job.size);
            callbacks.add(new Runnable() {
                @Override
                public void run() {
                    mObserver.jobProgress(job.id, percent);
                }
            });
            if (job.copied >= job.size) {
                mQueue.poll();
                close(job);
                if (!partial.renameTo(target)) {
                    throw new IOException("cannot complete " + target);
                }
                callbacks.add(finished(job, UpdatePackage.UpdatePackageState.kPackageStateFetched,
                        MapUpdate.ErrorTypes.EErrorNone));
            }
        } catch (IOException e) {
            mQueue.remove(job);
            close(job);
            partial.delete();
            callbacks.add(finished(job, UpdatePackage.UpdatePackageState.kPackageStateAvailable,
                    e instanceof ConnectException ? MapUpdate.ErrorTypes.EErrorNoNetworkConnection
                            : MapUpdate.ErrorTypes.EErrorCommunicationError));
        }
    }

    private Runnable finished(final Job job, final UpdatePackage.UpdatePackageState state,
                              final MapUpdate.ErrorTypes error) {
        return new Runnable() {
            @Override
            public void run() {
                mObserver.jobFinished(job.id, state.ordinal(), error.getValue());
            }
        };
    }

    private void close(Job j) {
        try {
            if (j.in != null) {
                j.in.close();
            }
            if (j.out != null) {
                j.out.close();
            }
        } catch (IOException ignored) {
            // nothing left to do
        }
        j.in = null;
        j.out = null;
    }

    private void spaces() {
        final long free = freeSpace(), used = usedSpace(), temp = tempSpace();
        if (free != mFree) {
            mFree = free;
            mObserver.freeMapSpaceChanged(free);
        }
        if (used != mUsed) {
            mUsed = used;
            mObserver.usedMapSpaceChanged(used);
        }
        if (temp != mTemp) {
            mTemp = temp;
            mObserver.tempMapSpaceChanged(temp);
        }
    }

    // ---- data ----------------------------------------------------------------------------------------------

    private JsonObject readRoot() {
        File root = new File(mMetaData, "nds_meta_data/ROOT.NDS");
        try {
            return JsonParser.parseString(new String(read(new FileInputStream(root)), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The source's document resolved against the source URL (its query, e.g. the key, kept). */
    private InputStream open(String name) throws IOException {
        URL base = new URL(mSource);
        URL url = new URL(base, name + (base.getQuery() != null ? "?" + base.getQuery() : ""));
        return url.openStream();
    }

    /** The size the source gives for a package; it cannot be opened: IOException. */
    private long length(String name) throws IOException {
        URL base = new URL(mSource);
        URLConnection c = new URL(base, name).openConnection();
        c.getInputStream().close();
        return c.getContentLengthLong();
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private UpdatePackage[] readCatalog() throws IOException {
        byte[] text = read(open("catalog.json"));
        JsonObject doc = JsonParser.parseString(new String(text, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject root = readRoot();
        List<UpdatePackage> out = new ArrayList<>();
        synchronized (this) {
            mCatalog.clear();
            for (JsonElement e : doc.getAsJsonArray("packages")) {
                JsonObject p = e.getAsJsonObject();
                JsonObject product = product(root, p.get("product_id").getAsInt());
                File fetched = new File(mDownloads, p.get("file").getAsString());
                long size = -1;
                try {
                    size = p.has("size") ? p.get("size").getAsLong() : length(p.get("file").getAsString());
                } catch (IOException gone) {
                    // not on the source now: its size is learnt when it is fetched
                }
                p.addProperty("size", size);
                mCatalog.put(p.get("update_id").getAsInt(), p);
                out.add(new UpdatePackage(p.get("update_id").getAsInt(), intOf(product, "product_group_id"),
                        intOf(product, "baseline_id"), intOf(product, "supplier_id"), p.get("product_id").getAsInt(),
                        p.get("region_id").getAsInt(), p.get("from_version_id").getAsInt(),
                        p.has("date") ? p.get("date").getAsString() : "", p.get("version_id").getAsInt(),
                        p.has("version_name") ? p.get("version_name").getAsString() : "", size,
                        bool(p, "all_regions"), bool(p, "partial"), bool(p, "force_partial"),
                        (fetched.exists() ? UpdatePackage.UpdatePackageState.kPackageStateFetched
                                : UpdatePackage.UpdatePackageState.kPackageStateAvailable).ordinal()));
            }
        }
        sCatalogRegions = doc.has("regions") ? doc.getAsJsonArray("regions") : new JsonArray();
        if (mCatalogCache.isDirectory() || mCatalogCache.mkdirs()) {
            try (OutputStream o = new FileOutputStream(new File(mCatalogCache,
                    String.format("catalog-%019d.json", System.nanoTime())))) {
                o.write(text);
            }
        }
        return out.toArray(new UpdatePackage[0]);
    }

    /** Installed product regions, or null when there is no readable map meta data. */
    private InstalledPackage[] installedPackages() {
        JsonObject root = readRoot();
        if (root == null) {
            return null;
        }
        JsonArray offered = new JsonArray();
        try {
            JsonObject doc = JsonParser.parseString(new String(read(open("catalog.json")), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (doc.has("regions")) {
                offered = doc.getAsJsonArray("regions");
            }
        } catch (IOException | RuntimeException e) {
            offered = sCatalogRegions;
        }
        Map<String, UpdateAction> actions = readActions(new File(mDownloads, ACTIONS_FILE));
        List<InstalledPackage> out = new ArrayList<>();
        for (JsonElement pe : root.getAsJsonArray("products")) {
            JsonObject product = pe.getAsJsonObject();
            int productId = intOf(product, "product_id");
            int version = intOf(product, "version_id");
            out.add(pkg(product, product.get("name").getAsString(), 0, version, 0, true, null));
            List<Integer> seen = new ArrayList<>();
            for (JsonElement re : product.getAsJsonArray("regions")) {
                JsonObject r = re.getAsJsonObject();
                seen.add(intOf(r, "id"));
                out.add(pkg(product, r.get("name").getAsString(), intOf(r, "id"), version, r.get("size").getAsLong(), false,
                        actions));
            }
            for (JsonElement re : offered) {
                JsonObject r = re.getAsJsonObject();
                if (intOf(r, "product_id") == productId && !seen.contains(intOf(r, "id"))) {
                    out.add(pkg(product, r.get("name").getAsString(), intOf(r, "id"), 0, 0, false, actions));
                }
            }
        }
        return out.toArray(new InstalledPackage[0]);
    }

    private static InstalledPackage pkg(JsonObject product, String name, int region, int version, long size,
                                        boolean allRegions, Map<String, UpdateAction> actions) {
        UpdateAction action = actions != null ? actions.get(intOf(product, "product_id") + "/" + region) : null;
        return new InstalledPackage(name, intOf(product, "product_group_id"), intOf(product, "product_id"), region,
                intOf(product, "baseline_id"), intOf(product, "supplier_id"), version,
                version != 0 ? product.get("version_name").getAsString() : "",
                version != 0 ? product.get("release_date").getAsString() : "", size,
                intOf(product, "product_type_mask"), allRegions, new UpdatePackage[0],
                action != null ? action : new UpdateAction());
    }

    private static JsonObject product(JsonObject root, int productId) {
        if (root != null) {
            for (JsonElement pe : root.getAsJsonArray("products")) {
                if (intOf(pe.getAsJsonObject(), "product_id") == productId) {
                    return pe.getAsJsonObject();
                }
            }
        }
        JsonObject none = new JsonObject();
        none.addProperty("product_id", productId);
        return none;
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    // ---- the actions file for the car --------------------------------------------------------------------------

    /** The actions file: [{name, product/region ids, version_id, operation, type, force_partial, packages}]. */
    static String actionsJson(InstalledPackage[] packages) {
        JsonArray all = new JsonArray();
        for (InstalledPackage p : packages) {
            JsonObject a = new JsonObject();
            a.addProperty("name", p.getName());
            a.addProperty("product_group_id", p.getProductGroupId());
            a.addProperty("product_id", p.getProductId());
            a.addProperty("region_id", p.getRegionId());
            a.addProperty("baseline_id", p.getBaselineId());
            a.addProperty("supplier_id", p.getSupplierId());
            a.addProperty("version_id", p.getVersionId());
            a.addProperty("operation", UpdateAction.UpdateOperation.values()[p.getUpdateAction().getUpdateOperation()].name());
            a.addProperty("type", UpdateAction.UpdateType.values()[p.getUpdateAction().getUpdateType()].name());
            a.addProperty("force_partial", p.getUpdateAction().getUpdateForcePartial());
            JsonArray fetched = new JsonArray();
            for (UpdatePackage u : p.getUpdateCatalog()) {
                if (u.getState() == UpdatePackage.UpdatePackageState.kPackageStateFetched) {
                    fetched.add(u.getUpdateId());
                }
            }
            a.add("packages", fetched);
            all.add(a);
        }
        return new GsonBuilder().setPrettyPrinting().create().toJson(all);
    }

    /** Writes the actions file: into the folder when a folder is given. */
    static boolean saveActions(InstalledPackage[] packages, String path) {
        File file = new File(path);
        if (!path.endsWith(".json")) {
            file = new File(file, ACTIONS_FILE);
        }
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // whole or not at all, as the car and the app read it while it may be written again
        File part = new File(dir, file.getName() + ".part");
        try (OutputStream o = new FileOutputStream(part)) {
            o.write(actionsJson(packages).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        try {
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Map<String, UpdateAction> readActions(File file) {
        Map<String, UpdateAction> actions = new ConcurrentHashMap<>();
        if (file.exists()) {
            try {
                for (JsonElement e : new Gson().fromJson(new String(read(new FileInputStream(file)),
                        StandardCharsets.UTF_8), JsonArray.class)) {
                    JsonObject a = e.getAsJsonObject();
                    actions.put(intOf(a, "product_id") + "/" + intOf(a, "region_id"), new UpdateAction(
                            UpdateAction.UpdateOperation.valueOf(a.get("operation").getAsString()).ordinal(),
                            UpdateAction.UpdateType.valueOf(a.get("type").getAsString()).ordinal(),
                            a.get("force_partial").getAsBoolean()));
                }
            } catch (IOException | RuntimeException ignored) {
                // no remembered actions
            }
        }
        return actions;
    }
}
