/*
 * Wraps a single FileTree as map metadata and adds only a labelled toString around it.
 */
package com.obsatro.idxlibrary.types;

public class MapMetaData {

    private final FileTree mFileTree;

    public MapMetaData(FileTree fileTree) {
        mFileTree = fileTree;
    }

    public FileTree getFileTree() {
        return mFileTree;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MapMetaData[");
        sb.append("fileTree: ").append(mFileTree);
        sb.append("]");
        return sb.toString();
    }
}
