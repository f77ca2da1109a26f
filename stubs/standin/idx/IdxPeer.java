/*
 * Stand-in for the request/response layer of the native IDX manager (libidxmanager): request ids, pending requests
 * and their answers, and the folder copy of libft_over_idx (nds.fetch_file_block). One side of an IDX link; the
 * phone's interfaces (IdxNative) and the head unit stand-in both build on it. Wire format: IdxWire.
 */
package standin.idx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obsatro.idxlibrary.IDXMethodType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class IdxPeer {

    /** Answer to a request: result, or error when the peer failed it. */
    public interface Reply {
        void on(int id, JsonObject result, JsonObject error);
    }

    private final AtomicInteger mIds;
    private final Map<Integer, Reply> mPending = new ConcurrentHashMap<>();
    private final Map<String, Integer> mLastIds = new ConcurrentHashMap<>();

    protected IdxPeer(AtomicInteger ids) {
        mIds = ids;
    }

    /** Hands a message to the link. */
    protected abstract void send(byte[] message);

    /** A request or notification (id -1) of the other side. */
    protected abstract void onRequest(String method, int id, JsonObject params) throws IOException;

    public int request(String method, JsonObject params, Reply reply) {
        int id = mIds.getAndIncrement();
        mPending.put(id, reply);
        mLastIds.put(method, id);
        send(IdxWire.bytes(IdxWire.request(id, method, params)));
        return id;
    }

    public void respond(int id, JsonObject result) {
        if (id >= 0) {
            send(IdxWire.bytes(IdxWire.response(id, result)));
        }
    }

    public void fail(int id, int code, String text) {
        if (id >= 0) {
            send(IdxWire.bytes(IdxWire.error(id, code, text)));
        }
    }

    public boolean awaits(int id) {
        return mPending.containsKey(id);
    }

    /** Id of the last request sent with this method, -1 if none. */
    public int lastRequestId(String method) {
        Integer id = mLastIds.get(method);
        return id != null ? id : -1;
    }

    public void reset() {
        mPending.clear();
    }

    /** One message of the other side. */
    public void receive(JsonObject message) {
        JsonElement idElement = message.get("id");
        int id = idElement != null && !idElement.isJsonNull() ? idElement.getAsInt() : -1;
        if (message.has("method")) {
            String method = message.get("method").getAsString();
            JsonObject params = message.has("params") && message.get("params").isJsonObject()
                    ? message.getAsJsonObject("params") : new JsonObject();
            try {
                onRequest(method, id, params);
            } catch (IOException | RuntimeException e) {
                fail(id, e instanceof IOException ? IdxWire.IO_ERROR : IdxWire.INVALID_PARAMS, String.valueOf(e));
            }
        } else {
            Reply reply = mPending.remove(id);
            if (reply != null) {
                reply.on(id, message.has("result") ? message.getAsJsonObject("result") : null,
                        message.has("error") ? message.getAsJsonObject("error") : null);
            }
        }
    }

    /** Asks the other side for a folder's file tree with method, copies the folder into target, then runs done. */
    public void fetchFolder(String method, final File target, final Runnable done, final Reply failed) {
        request(method, null, new Reply() {
            @Override
            public void on(int id, JsonObject result, JsonObject error) {
                try {
                    if (error == null) {
                        new FolderFetch(target, result.getAsJsonObject("file_tree"), done, failed).start();
                        return;
                    }
                } catch (IOException e) {
                    error = IdxWire.error(id, IdxWire.IO_ERROR, e.toString()).getAsJsonObject("error");
                }
                failed.on(id, null, error);
            }
        });
    }

    /**
     * Makes a local folder a copy of the other side's folder whose file tree is given: files that differ (size or
     * CRC32) are fetched block by block, files the other side does not have are removed; then done runs.
     */
    public final class FolderFetch {
        private static final int BLOCK = 64 * 1024;
        private final File mTarget;
        private final ArrayDeque<JsonObject> mQueue = new ArrayDeque<>();
        private final Runnable mDone;
        private final Reply mFailed;
        private JsonObject mCurrent;
        private long mOffset;

        public FolderFetch(File target, JsonObject tree, Runnable done, Reply failed) throws IOException {
            mTarget = target;
            mDone = done;
            mFailed = failed;
            Set<String> keep = new HashSet<>();
            for (JsonObject f : IdxWire.files(tree)) {
                String uri = f.get("uri").getAsString();
                keep.add(IdxWire.resolve(target, uri).getCanonicalPath());
                File local = IdxWire.resolve(target, uri);
                if (!local.isFile() || local.length() != f.get("size").getAsLong()
                        || !IdxWire.crc32(local).equals(f.get("hash").getAsString())) {
                    mQueue.add(f);
                }
            }
            prune(target, keep);
        }

        private void prune(File dir, Set<String> keep) throws IOException {
            File[] children = dir.listFiles();
            if (children == null) {
                return;
            }
            for (File c : children) {
                if (c.isDirectory()) {
                    prune(c, keep);
                    String[] left = c.list();
                    if (left != null && left.length == 0) {
                        c.delete();
                    }
                } else if (!keep.contains(c.getCanonicalPath())) {
                    c.delete();
                }
            }
        }

        public void start() {
            mTarget.mkdirs();
            next();
        }

        private void next() {
            mCurrent = mQueue.poll();
            if (mCurrent == null) {
                mDone.run();
                return;
            }
            mOffset = 0;
            requestBlock();
        }

        private File part() throws IOException {
            return IdxWire.resolve(mTarget, mCurrent.get("uri").getAsString() + ".part");
        }

        private void requestBlock() {
            JsonObject params = new JsonObject();
            params.add("uri", mCurrent.get("uri"));
            params.addProperty("offset", mOffset);
            params.addProperty("length", BLOCK);
            request(IDXMethodType.NDS_FETCH_FILE_BLOCK.methodName, params, new Reply() {
                @Override
                public void on(int id, JsonObject result, JsonObject error) {
                    if (error != null) {
                        mFailed.on(id, null, error);
                        return;
                    }
                    try {
                        byte[] data = IdxWire.blockData(result);
                        File part = part();
                        part.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(part, mOffset > 0)) {
                            out.write(data);
                        }
                        mOffset += data.length;
                        if (data.length > 0 && mOffset < mCurrent.get("size").getAsLong()) {
                            requestBlock();
                            return;
                        }
                        File file = IdxWire.resolve(mTarget, mCurrent.get("uri").getAsString());
                        file.delete();
                        if (!part.renameTo(file)) {
                            throw new IOException("cannot write " + file);
                        }
                    } catch (IOException e) {
                        mFailed.on(id, null, IdxWire.error(id, IdxWire.IO_ERROR, e.toString()).getAsJsonObject("error"));
                        return;
                    }
                    next();
                }
            });
        }
    }
}
