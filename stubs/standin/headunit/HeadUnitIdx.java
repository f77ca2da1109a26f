/*
 * Stand-in for the car head unit's IDX side: it connects to the phone's IDX TCP port (IdxService's server, directly
 * or through the applink SOCKS redirect of port 30002), answers the IL-IDX protocol version and asks the phone's, hands over its
 * map meta data folder (HeadUnitMaps: installed products and regions) block by block, sends its last known position
 * and its active route, asks for the phone's route, takes the route the phone sets, and on nds.map_update_available
 * pulls the phone's update folder. Wire format: standin.idx.IdxWire. What it receives is kept as events for whoever
 * drives it (await).
 */
package standin.headunit;

import com.google.gson.JsonObject;
import com.obsatro.idxlibrary.IDXMethodType;
import com.obsatro.idxlibrary.types.ActiveRoute;
import com.obsatro.idxlibrary.types.Coordinates;
import com.obsatro.idxlibrary.types.LastKnownCarPosition;
import com.obsatro.idxlibrary.types.UserData;
import com.obsatro.idxlibrary.types.UserDataType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.idx.IdxPeer;
import standin.idx.IdxWire;

public class HeadUnitIdx extends IdxPeer {

    private final File mMetaData;
    private final File mUpdates;
    private final int mVersion;
    private final IdxWire.Splitter mSplitter = new IdxWire.Splitter();
    private final List<JsonObject> mEvents = new ArrayList<>();
    private Socket mSocket;
    private OutputStream mOut;
    private volatile ActiveRoute mActiveRoute;
    private volatile LastKnownCarPosition mPosition;
    private volatile ActiveRoute mRouteFromPhone;
    private volatile int mPhoneVersion = -1;

    /**
     * @param metaDataFolder its map meta data folder (see HeadUnitMaps)
     * @param updatesFolder  where it puts the updates it pulls from the phone
     * @param idxVersion     the IL-IDX protocol version it speaks
     */
    public HeadUnitIdx(File metaDataFolder, File updatesFolder, int idxVersion) {
        super(new AtomicInteger(1));
        mMetaData = metaDataFolder;
        mUpdates = updatesFolder;
        mVersion = idxVersion;
    }

    public void connect(String host, int port) throws IOException {
        mSocket = new Socket();
        mSocket.connect(new InetSocketAddress(host, port), 5000);
        mOut = mSocket.getOutputStream();
        final InputStream in = mSocket.getInputStream();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        for (JsonObject m : mSplitter.feed(buf, 0, n)) {
                            receive(m);
                        }
                    }
                } catch (IOException ignored) {
                    // closed
                }
                event("closed", new JsonObject());
            }
        }, "HeadUnitIdx");
        reader.setDaemon(true);
        reader.start();
    }

    public void close() throws IOException {
        if (mSocket != null) {
            mSocket.close();
        }
    }

    @Override
    protected synchronized void send(byte[] message) {
        try {
            mOut.write(message);
            mOut.flush();
        } catch (IOException e) {
            event("send_failed", new JsonObject());
        }
    }

    private void event(String name, JsonObject data) {
        JsonObject e = data.deepCopy();
        e.addProperty("event", name);
        synchronized (mEvents) {
            mEvents.add(e);
            mEvents.notifyAll();
        }
    }

    /** Waits for (and takes) the first event of that name: a method the phone called, or "<method>:response". */
    public JsonObject await(String name, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mEvents) {
            while (true) {
                for (int i = 0; i < mEvents.size(); i++) {
                    if (name.equals(mEvents.get(i).get("event").getAsString())) {
                        return mEvents.remove(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mEvents.wait(left);
            }
        }
    }

    private Reply recorded(final String method) {
        return new Reply() {
            @Override
            public void on(int id, JsonObject result, JsonObject error) {
                JsonObject e = new JsonObject();
                e.addProperty("id", id);
                if (result != null) {
                    e.add("result", result);
                }
                if (error != null) {
                    e.add("error", error);
                }
                if (result != null && result.has("version")) {
                    mPhoneVersion = result.get("version").getAsInt();
                }
                event(method + ":response", e);
            }
        };
    }

    public int askVersion() {
        String method = IDXMethodType.META_GET_VERSION.methodName;
        return request(method, null, recorded(method));
    }

    public int phoneVersion() {
        return mPhoneVersion;
    }

    private int setUserData(UserData data) {
        JsonObject params = new JsonObject();
        params.add("user_data", IdxWire.userData(new UserData[] {data}));
        String method = IDXMethodType.UDX_SET_USER_DATA.methodName;
        return request(method, params, recorded(method));
    }

    /** Where the car was parked (the phone keeps it as the last known car position). */
    public int sendLastKnownPosition(double latitude, double longitude, Date when) {
        mPosition = new LastKnownCarPosition(IdxWire.timestamp(when), new Coordinates(latitude, longitude, null));
        return setUserData(mPosition);
    }

    /** The car's active route: its destination, or none (null). */
    public int sendActiveRoute(Coordinates destination, Date when) {
        mActiveRoute = new ActiveRoute(destination, IdxWire.timestamp(when));
        return setUserData(mActiveRoute);
    }

    /** Asks the phone for its route; the answer arrives as event "udx.get_user_data:response". */
    public int askPhoneRoute() {
        JsonObject params = new JsonObject();
        params.add("types", IdxWire.types(new int[] {UserDataType.ACTIVE_ROUTE.ordinal()}));
        String method = IDXMethodType.UDX_GET_USER_DATA.methodName;
        return request(method, params, recorded(method));
    }

    /** The route the phone last set on the car, null if none. */
    public ActiveRoute routeFromPhone() {
        return mRouteFromPhone;
    }

    /** Tells the phone its map meta data changed (after installing maps). */
    public int metaDataChanged() {
        String method = IDXMethodType.NDS_MAP_META_DATA.methodName;
        return request(method, null, recorded(method));
    }

    @Override
    protected void onRequest(String method, int id, JsonObject params) throws IOException {
        JsonObject result = new JsonObject();
        if (IDXMethodType.META_GET_VERSION.methodName.equals(method)) {
            result.addProperty("version", mVersion);
        } else if (IDXMethodType.NDS_GET_MAP_META_DATA.methodName.equals(method)) {
            result.add("file_tree", IdxWire.fileTree(mMetaData));
        } else if (IDXMethodType.NDS_FETCH_FILE_BLOCK.methodName.equals(method)) {
            result = IdxWire.readBlock(mMetaData, params);
        } else if (IDXMethodType.UDX_SET_USER_DATA.methodName.equals(method)) {
            for (UserData d : IdxWire.userData(params.getAsJsonArray("user_data"))) {
                if (d instanceof ActiveRoute) {
                    mRouteFromPhone = (ActiveRoute) d;
                }
            }
        } else if (IDXMethodType.UDX_GET_USER_DATA.methodName.equals(method)) {
            List<UserData> data = new ArrayList<>();
            for (int type : IdxWire.types(params.getAsJsonArray("types"))) {
                UserData d = type == UserDataType.ACTIVE_ROUTE.ordinal() ? mActiveRoute
                        : type == UserDataType.LAST_KNOWN_CAR_POSITION.ordinal() ? mPosition : null;
                if (d != null) {
                    data.add(d);
                }
            }
            result.add("user_data", IdxWire.userData(data.toArray(new UserData[0])));
        } else if (IDXMethodType.NDS_MAP_UPDATE_AVAILABLE.methodName.equals(method)) {
            pullUpdates();
        } else {
            fail(id, IdxWire.METHOD_NOT_FOUND, method);
            event(method, params);
            return;
        }
        respond(id, result);
        event(method, params);
        if (IDXMethodType.META_GET_VERSION.methodName.equals(method)) {
            askVersion(); // the phone is listening now: ask its version in turn
        }
    }

    /** Copies the phone's update folder, then says the transfer is done. */
    private void pullUpdates() {
        fetchFolder(IDXMethodType.NDS_GET_MAP_UPDATE_PACKAGE.methodName, mUpdates, new Runnable() {
            @Override
            public void run() {
                String done = IDXMethodType.NDS_MAP_FILE_TRANSFER_DONE.methodName;
                request(done, null, recorded(done));
            }
        }, recorded(IDXMethodType.NDS_GET_MAP_UPDATE_PACKAGE.methodName));
    }
}
