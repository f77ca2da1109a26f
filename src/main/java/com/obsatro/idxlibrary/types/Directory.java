/*
 * Named node in a recursive file tree: each Directory holds its files and its child Directory
 * objects, and toString descends through every level.
 */
package com.obsatro.idxlibrary.types;

public class Directory {

    private final String mName;

    private final FileInfo[] mFileInfos;

    private final Directory[] mDirectories;

    /**
     * The arrays are stored as passed, and the getters return those same arrays, so a later change
     * made by either side shows up for the other.
     */
    public Directory(String name,
                     FileInfo[] files,
                     Directory[] directories) {
        mName = name;
        mFileInfos = files;
        mDirectories = directories;
    }

    public String getName() {
        return mName;
    }

    public FileInfo[] getFiles() {
        return mFileInfos;
    }

    public Directory[] getDirectories() {
        return mDirectories;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("name: ").append(mName);
        sb.append(", FileInfo[");
        sb.append("files: [");
        // Both arrays must be non-null here, because the enhanced for loop dereferences them; an
        // empty array prints as "files: []".
        for (FileInfo file : mFileInfos) {
            sb.append(" file: ").append(file);
        }
        sb.append("]");
        sb.append(", directories: [");
        for (Directory directory : mDirectories) {
            sb.append(" directory: ").append(directory);
        }
        sb.append("]");
        sb.append("]");
        return sb.toString();
    }
}
