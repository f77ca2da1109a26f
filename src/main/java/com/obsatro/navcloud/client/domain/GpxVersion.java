/*
 * Lists the supported GPX versions, each pairing a version string with a schema file name; find
 * maps a string back to its constant.
 */
package com.obsatro.navcloud.client.domain;

import com.google.common.base.Preconditions;

public enum GpxVersion {
    GPX_1_1("1.1", "gpx-1.1.xsd"), 
    GPX_1_0("1.0", "gpx-1.0.xsd");

    private final String versionString;
    private final String schemaFile;

    private GpxVersion(String versionString, String schemaFile) {
        this.versionString = versionString;
        this.schemaFile = schemaFile;
    }

    /**
     * Looks for an exact, case-sensitive match among the constants. A null argument throws
     * NullPointerException, and any string that matches no constant throws
     * IllegalArgumentException.
     */
    public static GpxVersion find(String versionString) {
        Preconditions.checkNotNull(versionString);

        for (GpxVersion version : GpxVersion.values()) {
            if (version.versionString.equals(versionString)) {
                return version;
            }
        }

        throw new IllegalArgumentException("GPX Version " + versionString + " is not supported");
    }

    public String getVersionString() {
        return versionString;
    }

    public String getSchemaFile() {
        return schemaFile;
    }
}
