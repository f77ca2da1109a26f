/*
 * Stand-in for the IL-IDX wire format of the native IDX manager libraries (libidxmanager, libft_over_idx), shared by
 * the phone's native stand-ins (IdxNative) and the head unit stand-in (standin.headunit).
 * A message is one JSON-RPC 2.0 object in UTF-8, messages follow one another on the TCP stream (each ends in '\n'):
 *   request   {"jsonrpc":"2.0","id":7,"method":"udx.set_user_data","params":{...}}
 *   response  {"jsonrpc":"2.0","id":7,"result":{...}}  or  {"jsonrpc":"2.0","id":7,"error":{"code":-32601,"message":"..."}}
 * Methods are IDXMethodType's names. User data records are {"type":"active_route"|"last_known_car_position",
 * "timestamp":"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'","destination"|"coordinates":{"latitude":..,"longitude":..,"address":".."}}.
 * Folders go over the link as file trees ({"name","files":[{"name","uri","size","mtime","hash"}],"directories":[..]},
 * uri relative to the served folder, hash = CRC32 in hex) and blocks (nds.fetch_file_block {uri,offset,length} ->
 * {uri,offset,data(base64)}), as in the idxlibrary types FileTree/Directory/FileInfo.
 */
package standin.idx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsatro.idxlibrary.types.ActiveRoute;
import com.obsatro.idxlibrary.types.Coordinates;
import com.obsatro.idxlibrary.types.LastKnownCarPosition;
import com.obsatro.idxlibrary.types.UserData;
import com.obsatro.idxlibrary.types.UserDataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

public final class IdxWire {

    public static final int METHOD_NOT_FOUND = -32601;
    public static final int INVALID_PARAMS = -32602;
    public static final int IO_ERROR = -32000;

    private IdxWire() {
    }

    /** Cuts a byte stream into JSON objects; chunks may end anywhere, also inside a message. */
    public static final class Splitter {
        private final ByteArrayOutputStream mBuf = new ByteArrayOutputStream();
        private int mDepth;
        private boolean mInString;
        private boolean mEscape;

        public synchronized List<JsonObject> feed(byte[] data, int offset, int length) {
            List<JsonObject> out = new ArrayList<>();
            for (int i = offset; i < offset + length; i++) {
                byte b = data[i];
                if (mDepth == 0 && b != '{') {
                    continue; // between messages
                }
                mBuf.write(b);
                if (mInString) {
                    if (mEscape) {
                        mEscape = false;
                    } else if (b == '\\') {
                        mEscape = true;
                    } else if (b == '"') {
                        mInString = false;
                    }
                } else if (b == '"') {
                    mInString = true;
                } else if (b == '{' || b == '[') {
                    mDepth++;
                } else if ((b == '}' || b == ']') && --mDepth == 0) {
                    String text = new String(mBuf.toByteArray(), StandardCharsets.UTF_8);
                    mBuf.reset();
                    try {
                        out.add(JsonParser.parseString(text).getAsJsonObject());
                    } catch (RuntimeException e) {
                        System.err.println("IDX stand-in: dropped a malformed message: " + text);
                    }
                }
            }
            return out;
        }

        public synchronized void reset() {
            mBuf.reset();
            mDepth = 0;
            mInString = false;
            mEscape = false;
        }
    }

    public static byte[] bytes(JsonObject message) {
        return (message + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static JsonObject message(int id) {
        JsonObject m = new JsonObject();
        m.addProperty("jsonrpc", "2.0");
        if (id >= 0) {
            m.addProperty("id", id);
        }
        return m;
    }

    public static JsonObject request(int id, String method, JsonObject params) {
        JsonObject m = message(id);
        m.addProperty("method", method);
        m.add("params", params != null ? params : new JsonObject());
        return m;
    }

    public static JsonObject response(int id, JsonObject result) {
        JsonObject m = message(id);
        m.add("result", result != null ? result : new JsonObject());
        return m;
    }

    public static JsonObject error(int id, int code, String text) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", text);
        JsonObject m = message(id);
        m.add("error", e);
        return m;
    }

    // ---- user data ----

    public static String typeName(int ordinal) {
        return UserDataType.values()[ordinal].name().toLowerCase(Locale.ROOT);
    }

    public static int typeOrdinal(String name) {
        for (UserDataType t : UserDataType.values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t.ordinal();
            }
        }
        return -1;
    }

    public static JsonArray types(int[] ordinals) {
        JsonArray a = new JsonArray();
        for (int o : ordinals) {
            if (o >= 0 && o < UserDataType.values().length) {
                a.add(typeName(o));
            } else {
                a.add(o);
            }
        }
        return a;
    }

    public static int[] types(JsonArray names) {
        int[] out = new int[names.size()];
        for (int i = 0; i < out.length; i++) {
            JsonElement e = names.get(i);
            out[i] = e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : typeOrdinal(e.getAsString());
        }
        return out;
    }

    public static JsonObject coordinates(Coordinates c) {
        JsonObject o = new JsonObject();
        o.addProperty("latitude", c.getLatitude());
        o.addProperty("longitude", c.getLongitude());
        o.addProperty("address", c.getAddress());
        return o;
    }

    static Coordinates coordinates(JsonElement e) {
        if (e == null || !e.isJsonObject()) {
            return null;
        }
        JsonObject o = e.getAsJsonObject();
        return new Coordinates(o.get("latitude").getAsDouble(), o.get("longitude").getAsDouble(),
                o.has("address") ? o.get("address").getAsString() : null);
    }

    public static JsonObject userData(UserData d) {
        JsonObject o = new JsonObject();
        o.addProperty("type", typeName(d.getUserDataType().ordinal()));
        if (d instanceof ActiveRoute) {
            ActiveRoute r = (ActiveRoute) d;
            o.addProperty("timestamp", r.getTimestamp());
            if (r.getDestination() != null) {
                o.add("destination", coordinates(r.getDestination()));
            }
        } else if (d instanceof LastKnownCarPosition) {
            LastKnownCarPosition p = (LastKnownCarPosition) d;
            o.addProperty("timestamp", p.getTimeStamp());
            if (p.getCoordinates() != null) {
                o.add("coordinates", coordinates(p.getCoordinates()));
            }
        }
        return o;
    }

    public static JsonArray userData(UserData[] data) {
        JsonArray a = new JsonArray();
        if (data != null) {
            for (UserData d : data) {
                if (d != null) {
                    a.add(userData(d));
                }
            }
        }
        return a;
    }

    /** Records of an unknown type are left out. */
    public static UserData[] userData(JsonArray records) {
        List<UserData> out = new ArrayList<>();
        for (JsonElement e : records) {
            JsonObject o = e.getAsJsonObject();
            String timestamp = o.has("timestamp") ? o.get("timestamp").getAsString() : null;
            int type = typeOrdinal(o.get("type").getAsString());
            if (type == UserDataType.ACTIVE_ROUTE.ordinal()) {
                out.add(new ActiveRoute(coordinates(o.get("destination")), timestamp));
            } else if (type == UserDataType.LAST_KNOWN_CAR_POSITION.ordinal()) {
                out.add(new LastKnownCarPosition(timestamp, coordinates(o.get("coordinates"))));
            }
        }
        return out.toArray(new UserData[0]);
    }

    public static String timestamp(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    // ---- folders (ft_over_idx) ----

    public static String crc32(File f) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(f)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                crc.update(buf, 0, n);
            }
        }
        return String.format(Locale.ROOT, "%08x", crc.getValue());
    }

    /** The file tree of a folder (empty when it does not exist). */
    public static JsonObject fileTree(File root) throws IOException {
        return directory(root, "");
    }

    private static JsonObject directory(File dir, String prefix) throws IOException {
        JsonObject d = new JsonObject();
        JsonArray files = new JsonArray();
        JsonArray dirs = new JsonArray();
        d.addProperty("name", dir.getName());
        File[] children = dir.listFiles();
        if (children != null) {
            java.util.Arrays.sort(children);
            for (File c : children) {
                String uri = prefix + c.getName();
                if (c.isDirectory()) {
                    dirs.add(directory(c, uri + "/"));
                } else if (!c.getName().endsWith(".part")) {
                    JsonObject f = new JsonObject();
                    f.addProperty("name", c.getName());
                    f.addProperty("uri", uri);
                    f.addProperty("size", c.length());
                    f.addProperty("mtime", timestamp(new Date(c.lastModified())));
                    f.addProperty("hash", crc32(c));
                    files.add(f);
                }
            }
        }
        d.add("files", files);
        d.add("directories", dirs);
        return d;
    }

    /** All files of a tree, depth first. */
    public static List<JsonObject> files(JsonObject tree) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement f : tree.getAsJsonArray("files")) {
            out.add(f.getAsJsonObject());
        }
        for (JsonElement d : tree.getAsJsonArray("directories")) {
            out.addAll(files(d.getAsJsonObject()));
        }
        return out;
    }

    /** A file named by a peer, which must lie inside root. */
    public static File resolve(File root, String uri) throws IOException {
        File f = new File(root, uri);
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("outside the served folder: " + uri);
        }
        return f;
    }

    /** Answer to nds.fetch_file_block from a served folder. */
    public static JsonObject readBlock(File root, JsonObject params) throws IOException {
        String uri = params.get("uri").getAsString();
        long offset = params.get("offset").getAsLong();
        int length = params.get("length").getAsInt();
        File f = resolve(root, uri);
        byte[] data;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long left = Math.max(0, raf.length() - offset);
            data = new byte[(int) Math.min(length, left)];
            raf.seek(offset);
            raf.readFully(data);
        }
        JsonObject r = new JsonObject();
        r.addProperty("uri", uri);
        r.addProperty("offset", offset);
        r.addProperty("data", Base64.getEncoder().encodeToString(data));
        return r;
    }

    public static byte[] blockData(JsonObject result) {
        return Base64.getDecoder().decode(result.get("data").getAsString());
    }
}
