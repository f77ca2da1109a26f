/*
 * Root of a file tree: a name plus top-level FileInfo entries and Directory subtrees. MapMetaData
 * and MapUpdatePackage each wrap one.
 */
package com.obsatro.idxlibrary.types;

public class FileTree {

    private final String mName;

    private final FileInfo[] mFileInfos;

    private final Directory[] mDirectories;

    /**
     * The arrays are kept by reference, not copied.
     */
    public FileTree(String name,
                    FileInfo[] files,
                    Directory[] directories) {
        mName = name;
        mFileInfos = files;
        mDirectories = directories;
    }

    @SuppressWarnings("unused")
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
        sb.append("FileTree[");
        sb.append("name: ").append(mName);
        sb.append(", files: [");
        // Both arrays must be non-null. Printing recurses through every Directory, so the output
        // grows with the size of the whole tree.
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
