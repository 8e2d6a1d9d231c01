/*
 * Runs command strings through a shell on Android, either as the current user via a plain shell or
 * with elevated rights via an su binary. Both paths are fixed at construction, either passed in or
 * found by lookupInPathImpl. Each run hands the command to that program after "-c", so the program
 * interprets the command text itself. The working directory and extra args go on to execHelper,
 * which returns the started Process.
 */
package nl.zendefen.android.platform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import nl.zendefen.core.platform.base.ShellApiBase;

public class AndroidShellApi extends ShellApiBase {

    private static final String logtag = "AndroidShellApi";

    private final String path_shell;
    private final String path_su;

    private static final String DEFAULT_SHELL = "sh";

    // --------------------------- Ctor ------------------------------------

    public AndroidShellApi(String path_shell, String path_su) throws Exception {

        this.path_shell = Objects.requireNonNull(path_shell);
        // Only the shell has to exist up front; a missing shell makes construction fail with
        // FileNotFoundException.
        if( !new File(path_shell).exists())
            throw new FileNotFoundException("Shell " + this.path_shell + " does not exist!");

        this.path_su = path_su; // we don't require su presence at ctr stage, it's ok to fail if we only
                                // use non-priveleged mode
     }

     public AndroidShellApi() throws Exception {
        // The no-arg form looks up "sh" and "su" by name. Because it passes the results straight
        // to the main constructor, the shell existence check also applies to the looked-up path.
        this( lookupInPathImpl(DEFAULT_SHELL), lookupInPathImpl("su"));
     }

    // --------------------------- ShellApiBase ------------------------------------


    @Override
    public Process runAsCurrentUser(String command, String working_dir, String... args) throws IOException {

        Objects.requireNonNull(command);

        return execHelper(
                new String[]{
                        path_shell,
                        "-c",
                        command,
                },
                working_dir,
                args);
    }

    @Override
    public Process runAsAdmin(String command, String working_dir, String... args) throws IOException {

        // The command text goes to su unchanged after "-c", so any quoting has to be done by the
        // caller.
        Objects.requireNonNull(command);

        // TODO: shall we impose some code generation in here to protect app dtata from injections?

        return execHelper(
                new String[]{
                        path_su,
                        "-c",
                        command,
                },
                working_dir,
                args);
    }
}
