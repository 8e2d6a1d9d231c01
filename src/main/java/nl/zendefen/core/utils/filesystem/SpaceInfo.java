/*
 * Plain holder for the capacity, available and free sizes of a volume, as returned by
 * FileSystem.getVolumeSpace.
 */
package nl.zendefen.core.utils.filesystem;

public class SpaceInfo {
    public long capacity;  // The size of the filesystem
    public long available; // The free space, available for current user
    public long free;      // The free space, free for privileged user
};
