/*
 * Declares shell helpers for the current directory, path lookup and launching commands. The two
 * launch methods return the started Process, and the caller then handles its streams and exit
 * status.
 */
package nl.zendefen.core.platform;

/**
 * Shell API to perform shell operations.
 */
public interface IShellApi {
    /**
     * WARNING: Coverage for this method varies significantly between different platforms!
     */
    String getCurrentWorkingDirectory();

    String lookupInPath(String file) throws Exception;

    /**
     * Arguments are passed as varargs, separate from the command, and the process starts in
     * workingDir.
     */
    Process runAsAdmin(String command, String workingDir, String... arguments) throws Exception;

    Process runAsCurrentUser(String command, String workingDir, String... arguments) throws Exception;
}
