/*
 * Implements fsync by asking the FileDescriptor to force its buffered data to the device. A null
 * descriptor throws NullPointerException.
 */
package nl.zendefen.core.platform.base;

import java.io.FileDescriptor;
import java.util.Objects;

import nl.zendefen.core.platform.IPosixApi;

public abstract class PosixApiBase implements IPosixApi {
	
	public PosixApiBase() {
	}
	
	
	@SuppressWarnings("SyncOrFsyncCalledOnStream")
	@Override
	public void fsync(FileDescriptor fd) throws Exception {
		Objects.requireNonNull(fd).sync();
	}
	
	
}
