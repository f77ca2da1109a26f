/*
 * Wraps a single FileTree as a map update package; toString prints the tree's text under the label
 * fileTree.
 */
package com.obsatro.idxlibrary.types;

public class MapUpdatePackage {

    private final FileTree mFileTree;

    public MapUpdatePackage(FileTree fileTree) {
        mFileTree = fileTree;
    }

    public FileTree getFileTree() {
        return mFileTree;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MapUpdatePackage[");
        sb.append("fileTree: ").append(mFileTree);
        sb.append("]");
        return sb.toString();
    }
}
