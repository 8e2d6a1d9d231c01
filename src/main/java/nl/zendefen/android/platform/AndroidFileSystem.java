package nl.zendefen.android.platform;

import nl.zendefen.core.platform.IFileSystemApi;
import nl.zendefen.core.platform.base.FileSystemApiBase;

/**
 * Provides miscellaneous file system operations on Android
 */
public class AndroidFileSystem extends FileSystemApiBase implements IFileSystemApi {
}
