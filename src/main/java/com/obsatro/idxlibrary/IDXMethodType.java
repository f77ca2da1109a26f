/*
 * Lists the IDX protocol methods, each carrying its protocol method name string in methodName.
 */
package com.obsatro.idxlibrary;

/**
 * Enumeration with IDX protocol method types.
 */
public enum IDXMethodType {
    /**
     * Declaration order matters because IDXJSONStream.getRequestId sends ordinal() to native code.
     * UNKNOWN is ordinal 0, so inserting or reordering constants shifts the value sent for every
     * later one.
     */
    UNKNOWN("Unknown"),
    UDX_SET_USER_DATA("udx.set_user_data"),
    UDX_GET_USER_DATA("udx.get_user_data"),
    META_GET_VERSION("meta.get_version"),
    NDS_GET_MAP_META_DATA("nds.get_map_meta_data"),
    NDS_GET_FILE_CRC32S("nds.get_file_crc32s"),
    NDS_FETCH_FILE_BLOCK("nds.fetch_file_block"),
    NDS_MAP_UPDATE_AVAILABLE("nds.map_update_available"),
    NDS_MAP_META_DATA("nds.map_meta_data"),
    NDS_MAP_FILE_TRANSFER_DONE("nds.get_map_file_transfer_done"),
    NDS_GET_MAP_UPDATE_PACKAGE("nds.get_map_update_package");

    /**
     * The method name.
     */
    public final String methodName;

    /**
     * Private constructor.
     * @param methodName The method name.
     */
    IDXMethodType(String methodName) {
        this.methodName = methodName;
    }
}
