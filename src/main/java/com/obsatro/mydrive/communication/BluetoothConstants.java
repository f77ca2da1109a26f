package com.obsatro.mydrive.communication;

import java.util.UUID;

/**
 * The SPP service records of the applink: the phone accepts the head unit on
 * {@link #BT_MYDRIVE_UUID}; {@link #BT_LISTEN_UUID} is the record it only advertises (and the one a
 * phone-side client connects to).
 */
public final class BluetoothConstants {
    public static final String BT_SERVER_NAME = "MyDrive Applink";
    public static final UUID BT_MYDRIVE_UUID = UUID.fromString("3183f817-00d7-4dfc-ab30-94835a16dd0c");
    public static final String BT_LISTEN_NAME = "MyDrive Applink Listen";
    public static final UUID BT_LISTEN_UUID = UUID.fromString("70e96d87-1f69-4996-8a04-35dacbfbffd8");

    private BluetoothConstants() {
    }
}
