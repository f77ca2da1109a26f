/*
 * Stand-in for the native IDX manager libraries libidxmanager, libft_over_idx, libjidxmanager and libjni_ft_over_idx
 * (the phone's side of the IDX link to the car): the objects behind the handles of IDXJSONStreamInterfaceNative,
 * IDXMetaInterfaceNative, IDXUserDataInterfaceNative and IDXMapUpdateInterfaceNative, reached through their
 * Robolectric shadows. The JSON stream cuts the incoming TCP bytes into messages and hands each to the registered
 * interface it is for; the interfaces turn messages into the Java listener callbacks and the Java calls into
 * messages for IIDXJSONStreamListener. Wire format: IdxWire.
 */
package standin.idx;

import com.google.gson.JsonObject;
import com.obsatro.idxlibrary.IDXErrorListener;
import com.obsatro.idxlibrary.IDXMapUpdateListener;
import com.obsatro.idxlibrary.IDXMetaMethods;
import com.obsatro.idxlibrary.IDXMethodType;
import com.obsatro.idxlibrary.IDXUserDataMethods;
import com.obsatro.idxlibrary.IIDXJSONStreamListener;
import com.obsatro.idxlibrary.types.UserData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class IdxNative {

    /** IL-IDX protocol version this side speaks, and the oldest one it works with. */
    public static final int CURRENT_IDX_VERSION = 2;
    public static final int MINIMUM_COMPATIBLE_IDX_VERSION = 2;

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final AtomicInteger REQUEST_IDS = new AtomicInteger(1);
    private static volatile int sRemoteVersion = 0;

    private IdxNative() {
    }

    static long add(Object o) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, o);
        return handle;
    }

    static <T> T get(long handle, Class<T> type) {
        Object o = HANDLES.get(handle);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    static void destroy(long handle) {
        HANDLES.remove(handle);
    }

    static int remoteVersion() {
        return sRemoteVersion;
    }

    static void setRemoteVersion(int version) {
        sRemoteVersion = version;
    }

    /**
     * IDXJSONStream: incoming bytes to the registered interfaces. As the IDX manager does, it calls the listeners
     * from a thread of its own, in the order the messages came, not from the thread that writes the bytes.
     */
    static final class Stream {
        private final IIDXJSONStreamListener mWriter;
        private final List<Interface> mInterfaces = new CopyOnWriteArrayList<>();
        private final IdxWire.Splitter mSplitter = new IdxWire.Splitter();
        private final ExecutorService mDispatcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "IDXManager");
                t.setDaemon(true);
                return t;
            }
        });

        Stream(IIDXJSONStreamListener writer) {
            mWriter = writer;
        }

        void register(long handle) {
            Interface i = get(handle, Interface.class);
            if (i != null && !mInterfaces.contains(i)) {
                mInterfaces.add(i);
            }
        }

        void unregister(long handle) {
            mInterfaces.remove(get(handle, Interface.class));
        }

        /** Like the native code, reads length bytes from the start of the direct buffer. */
        void write(ByteBuffer buffer, int length) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = buffer.get(i);
            }
            for (final JsonObject message : mSplitter.feed(data, 0, length)) {
                mDispatcher.execute(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(message);
                    }
                });
            }
        }

        void destroy() {
            mDispatcher.shutdown();
        }

        private void dispatch(JsonObject message) {
            if (message.has("method")) {
                String method = message.get("method").getAsString();
                for (Interface i : mInterfaces) {
                    if (method.startsWith(i.mPrefix)) {
                        i.receive(message);
                        return;
                    }
                }
                if (message.has("id")) {
                    mWriter.onJSONMessageReady(IdxWire.bytes(IdxWire.error(message.get("id").getAsInt(),
                            IdxWire.METHOD_NOT_FOUND, "no interface for " + method)));
                }
            } else if (message.has("id")) {
                int id = message.get("id").getAsInt();
                for (Interface i : mInterfaces) {
                    if (i.awaits(id)) {
                        i.receive(message);
                        return;
                    }
                }
            }
        }

        void reset() {
            mSplitter.reset();
            mDispatcher.execute(new Runnable() {
                @Override
                public void run() {
                    for (Interface i : mInterfaces) {
                        i.reset();
                    }
                }
            });
        }

        int getRequestId(int methodOrdinal) {
            String method = IDXMethodType.values()[methodOrdinal].methodName;
            int id = -1;
            for (Interface i : mInterfaces) {
                id = Math.max(id, i.lastRequestId(method));
            }
            return id;
        }
    }

    /** An IDX manager sub-interface: the methods under one prefix. */
    abstract static class Interface extends IdxPeer {
        final String mPrefix;
        private final IIDXJSONStreamListener mOut;

        Interface(String prefix, IIDXJSONStreamListener out) {
            super(REQUEST_IDS);
            mPrefix = prefix;
            mOut = out;
        }

        @Override
        protected void send(byte[] message) {
            mOut.onJSONMessageReady(message);
        }
    }

    /** IDXMeta: protocol version both ways. */
    static final class Meta extends Interface {
        private final IDXMetaMethods mMethods;

        Meta(IDXMetaMethods methods, IIDXJSONStreamListener out) {
            super("meta.", out);
            mMethods = methods;
        }

        int getVersion() {
            return request(IDXMethodType.META_GET_VERSION.methodName, null, new Reply() {
                @Override
                public void on(int id, JsonObject result, JsonObject error) {
                    if (result != null && result.has("version")) {
                        int version = result.get("version").getAsInt();
                        setRemoteVersion(version);
                        mMethods.onResponseGetVersion(id, version);
                    }
                }
            });
        }

        int onResponseGetVersion(int transaction, int version) {
            JsonObject result = new JsonObject();
            result.addProperty("version", version);
            respond(transaction, result);
            return transaction;
        }

        @Override
        protected void onRequest(String method, int id, JsonObject params) {
            if (IDXMethodType.META_GET_VERSION.methodName.equals(method)) {
                mMethods.onMethodGetVersion(id);
            } else {
                fail(id, IdxWire.METHOD_NOT_FOUND, method);
            }
        }
    }

    /** IDXUserData: udx.set_user_data / udx.get_user_data both ways. */
    static final class UserDataInterface extends Interface {
        private final IDXUserDataMethods mMethods;

        UserDataInterface(IDXUserDataMethods methods, IIDXJSONStreamListener out) {
            super("udx.", out);
            mMethods = methods;
        }

        int setUserData(UserData[] userData) {
            JsonObject params = new JsonObject();
            params.add("user_data", IdxWire.userData(userData));
            return request(IDXMethodType.UDX_SET_USER_DATA.methodName, params, new Reply() {
                @Override
                public void on(int id, JsonObject result, JsonObject error) {
                    mMethods.onResponseSetUserData(id);
                }
            });
        }

        int getUserData(int[] types) {
            JsonObject params = new JsonObject();
            params.add("types", IdxWire.types(types));
            return request(IDXMethodType.UDX_GET_USER_DATA.methodName, params, new Reply() {
                @Override
                public void on(int id, JsonObject result, JsonObject error) {
                    mMethods.onResponseGetUserData(id, result != null && result.has("user_data")
                            ? IdxWire.userData(result.getAsJsonArray("user_data")) : new UserData[0]);
                }
            });
        }

        int onResponseSetUserData(int transaction) {
            respond(transaction, new JsonObject());
            return transaction;
        }

        int onResponseUserData(int transaction, UserData[] userData) {
            JsonObject result = new JsonObject();
            result.add("user_data", IdxWire.userData(userData));
            respond(transaction, result);
            return transaction;
        }

        @Override
        protected void onRequest(String method, int id, JsonObject params) {
            if (IDXMethodType.UDX_SET_USER_DATA.methodName.equals(method)) {
                mMethods.onMethodSetUserData(id, IdxWire.userData(params.getAsJsonArray("user_data")));
            } else if (IDXMethodType.UDX_GET_USER_DATA.methodName.equals(method)) {
                mMethods.onMethodGetUserData(id, IdxWire.types(params.getAsJsonArray("types")));
            } else {
                fail(id, IdxWire.METHOD_NOT_FOUND, method);
            }
        }
    }

    /**
     * IDXMapUpdate (ft_over_idx): copies the head unit's map meta data folder into rootFolder/metaDataFolder,
     * hears the head unit's meta data change notices, tells it about updates and serves it rootFolder/updateFolder.
     */
    static final class MapUpdate extends Interface {
        private final IDXMapUpdateListener mListener;
        private final IDXErrorListener mErrors;
        private final File mMetaData;
        private final File mUpdates;

        MapUpdate(IDXMapUpdateListener listener, IIDXJSONStreamListener out, IDXErrorListener errors,
                  String rootFolder, String metaDataFolder, String updateFolder) {
            super("nds.", out);
            mListener = listener;
            mErrors = errors;
            mMetaData = new File(rootFolder, metaDataFolder);
            mUpdates = new File(rootFolder, updateFolder);
        }

        private final Reply mFailed = new Reply() {
            @Override
            public void on(int id, JsonObject result, JsonObject error) {
                mErrors.onError(error.get("code").getAsInt(), id);
            }
        };

        void fetchMapMetaDataFolder() {
            fetchFolder(IDXMethodType.NDS_GET_MAP_META_DATA.methodName, mMetaData, new Runnable() {
                @Override
                public void run() {
                    mListener.onMapMetaDataFolderFetched();
                }
            }, mFailed);
        }

        void notifyMapUpdateAvailable() {
            request(IDXMethodType.NDS_MAP_UPDATE_AVAILABLE.methodName, null, new Reply() {
                @Override
                public void on(int id, JsonObject result, JsonObject error) {
                    if (error != null) {
                        mFailed.on(id, null, error);
                    }
                }
            });
        }

        @Override
        protected void onRequest(String method, int id, JsonObject params) throws IOException {
            JsonObject result = new JsonObject();
            if (IDXMethodType.NDS_MAP_META_DATA.methodName.equals(method)) {
                respond(id, result);
                mListener.onNotifyMapMetaDataChanged();
            } else if (IDXMethodType.NDS_GET_MAP_UPDATE_PACKAGE.methodName.equals(method)) {
                result.add("file_tree", IdxWire.fileTree(mUpdates));
                respond(id, result);
            } else if (IDXMethodType.NDS_FETCH_FILE_BLOCK.methodName.equals(method)) {
                respond(id, IdxWire.readBlock(mUpdates, params));
            } else if (IDXMethodType.NDS_MAP_FILE_TRANSFER_DONE.methodName.equals(method)) {
                respond(id, result);
            } else {
                fail(id, IdxWire.METHOD_NOT_FOUND, method);
            }
        }
    }
}
