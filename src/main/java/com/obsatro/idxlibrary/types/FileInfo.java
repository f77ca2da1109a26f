/*
 * Immutable description of one file that holds its name, URI, size, modification time and hash
 * exactly as given; FileTree and Directory list these as their files.
 */
package com.obsatro.idxlibrary.types;

public class FileInfo {

    private final String mName;

    private final String mUri;

    /**
     * Stored as an int, so a size above 2,147,483,647 cannot be represented.
     */
    private final int mSize;

    private final String mModificationTime;

    private final String mHash;

    public FileInfo(String name,
                    String uri,
                    int size,
                    String modificationTime,
                    String hash) {
        mName = name;
        mUri = uri;
        mSize = size;
        mModificationTime = modificationTime;
        mHash = hash;
    }

    public String getName() {
        return mName;
    }

    public String getUri() {
        return mUri;
    }

    public int getSize() {
        return mSize;
    }

    public String getModificationTime() {
        return mModificationTime;
    }

    public String getHash() {
        return mHash;
    }

    /**
     * A null field prints as "null" instead of throwing.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FileInfo[");
        sb.append("name: ").append(mName);
        sb.append(", uri: ").append(mUri);
        sb.append(", size: ").append(mSize);
        sb.append(", mtime: ").append(mModificationTime);
        sb.append(", hash: ").append(mHash);
        sb.append("]");
        return sb.toString();
    }
}
