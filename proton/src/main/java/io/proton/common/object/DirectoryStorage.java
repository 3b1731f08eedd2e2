package io.proton.common.object;

/**
 * Directory storage is a special ObjectStorage that stores objects in directory structure.
 */
public interface DirectoryStorage extends ObjectStorage {
    /**
     * List the objects under "dir", descending into subdirectories if "recursive" is set.
     */
    Iterable<ObjectInfo> listDir(String dir, boolean recursive);

    /**
     * When recursive is false, the contents of the directory are not removed along with it.
     */
    void deleteDir(String dir, boolean recursive);

    boolean isEmptyDir(String key);
}
