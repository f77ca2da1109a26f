/*
 * Keeps the last-seen NDS file-tree format version and IDX protocol version in a private
 * SharedPreferences file, and reports when the compiled-in versions are newer so callers can clean
 * up. Each check method both compares and overwrites, so a second call in the same state returns
 * false. The static getters expose the compiled-in constants and the library's versions.
 */
package com.obsatro.aivi.idxproxy.idxservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsatro.idxlibrary.IDXMeta;

public class ProtocolVersions {

    /** File tree format major version. */
    private static final int NDS_FILE_TREE_FORMAT_VERSION_MAJOR = 3;
    /** File tree format minor version. */
    private static final int NDS_FILE_TREE_FORMAT_VERSION_MINOR = 0;

    private static final String PROTOCOL_VERSIONS_PREFS_NAME = "protocol_versions";
    private static final String NDS_FILE_TREE_FORMAT_MAJOR_VALUE =
            "nds_file_tree_format_version_major";
    private static final String NDS_FILE_TREE_FORMAT_MINOR_VALUE =
            "nds_file_tree_format_version_minor";
    private static final String IDX_PROTOCOL_VALUE = "idx_protocol_version";
    private static final int NDS_FILE_TREE_VERSION_MAJOR_INITIAL_VALUE = 0;
    private static final int NDS_FILE_TREE_VERSION_MINOR_INITIAL_VALUE = 0;
    private static final int IDX_PROTOCOL_VERSION_INITIAL_VALUE = 0;
    private static final int SHARED_PREFS_MODE = Context.MODE_PRIVATE;

    private final SharedPreferences mPrefs;

    public ProtocolVersions(Context context) {
        mPrefs = context.getSharedPreferences(PROTOCOL_VERSIONS_PREFS_NAME, SHARED_PREFS_MODE);
    }

    public boolean checkAndUpdateNdsFileTreeVersion() {
        int major = mPrefs.getInt(NDS_FILE_TREE_FORMAT_MAJOR_VALUE,
                NDS_FILE_TREE_VERSION_MAJOR_INITIAL_VALUE);
        int minor = mPrefs.getInt(NDS_FILE_TREE_FORMAT_MINOR_VALUE,
                NDS_FILE_TREE_VERSION_MINOR_INITIAL_VALUE);
        // A stored version older than the current one is replaced and reported as an upgrade
        if (NDS_FILE_TREE_FORMAT_VERSION_MAJOR > major || minor < NDS_FILE_TREE_FORMAT_VERSION_MINOR) {
            setNdsFileTreeFormatVersion(NDS_FILE_TREE_FORMAT_VERSION_MAJOR,
                    NDS_FILE_TREE_FORMAT_VERSION_MINOR);
            return true;
        }
        return false;
    }

    public boolean checkAndUpdateIdxVersion() {
        int idxProtocolVersion = mPrefs.getInt(IDX_PROTOCOL_VALUE, IDX_PROTOCOL_VERSION_INITIAL_VALUE);
        // Stores the library's current IDX version only when it exceeds the stored one (0 when
        // absent), and reports whether it did.
        if (IDXMeta.getCurrentIDXVersion() > idxProtocolVersion) {
            setIdxProtocolVersion(IDXMeta.getCurrentIDXVersion());
            return true;
        }
        return false;
    }

    public static int getNdsFileTreeFormatVersionMajor() {
        return NDS_FILE_TREE_FORMAT_VERSION_MAJOR;
    }

    public static int getNdsFileTreeFormatVersionMinor() {
        return NDS_FILE_TREE_FORMAT_VERSION_MINOR;
    }

    public static int getIdxProtocolVersion() {
        return IDXMeta.getCurrentIDXVersion();
    }

    public static int getIdxMinimumCompatibleVersion() {
        return IDXMeta.getMinimumCompatibleIDXVersion();
    }

    private void setIdxProtocolVersion(int version) {
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt(IDX_PROTOCOL_VALUE, version);
        // apply writes to disk asynchronously, but the new value is visible to the next getInt at
        // once.
        edit.apply();
    }

    private void setNdsFileTreeFormatVersion(int major, int minor) {
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putInt(NDS_FILE_TREE_FORMAT_MAJOR_VALUE, major);
        edit.putInt(NDS_FILE_TREE_FORMAT_MINOR_VALUE, minor);
        edit.apply();
    }
}
