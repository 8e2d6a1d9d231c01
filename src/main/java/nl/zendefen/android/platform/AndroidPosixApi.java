/*
 * Implements the PosixApiBase file-sync calls by passing the descriptor straight to
 * android.system.Os, which flushes it to storage. requireNonNull rejects a null descriptor with
 * NullPointerException before the system call is made. Errors raised by Os propagate to the caller
 * through the throws Exception clause.
 */
package nl.zendefen.android.platform;

import android.system.Os;

import java.io.FileDescriptor;
import java.util.Objects;

import nl.zendefen.core.platform.base.PosixApiBase;

public class AndroidPosixApi extends PosixApiBase {

    private static final String logtag = "AndroidPosixApi";

    // --------------------------- Ctor ------------------------------------


    public AndroidPosixApi() {
    }

    // --------------------------- PosixApiBase ------------------------------------


    @Override
    public void fsync(FileDescriptor fd) throws Exception {
        // Android supports fsync directly.
        Os.fsync(Objects.requireNonNull(fd));
    }

    @Override
    public void fdatasync(FileDescriptor fd) throws Exception {
        // Android supports fdatasync directly.
        Os.fdatasync(Objects.requireNonNull(fd));
    }
}
