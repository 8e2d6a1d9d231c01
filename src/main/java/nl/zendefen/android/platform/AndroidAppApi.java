/*
 * Implements the app-related platform calls on Android. It lists installed packages through the
 * PackageManager, reads version details, launches an app through the Context and force-stops one
 * with an admin shell command. The constructor takes the shell API from the AndroidPlatform it is
 * given, so that platform must already hold its shell API when this object is built. Lookups of
 * unknown packages log an error and return null instead of throwing, while killApp throws when the
 * shell command fails.
 */
package nl.zendefen.android.platform;

import android.content.Context;
import android.content.pm.PackageManager;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.platform.IAppApi;
import nl.zendefen.core.platform.IShellApi;

public class AndroidAppApi implements IAppApi {

    private static final String logtag = "AndroidAppApi";

    private static final String SMD_APP_PREFIX = "nl.zendefen.";

    @NotNull
    private PackageManager pm;
    @NotNull
    private Context context;
    @NotNull
    private IShellApi api_shell;
    @NotNull
    private AndroidPlatform platform;

    public AndroidAppApi(@NotNull final AndroidPlatform platform, @NotNull Context context) {
        this.context = Objects.requireNonNull(context);
        this.pm = Objects.requireNonNull(context.getPackageManager());
        this.platform = Objects.requireNonNull(platform);
        this.api_shell = Objects.requireNonNull(platform.getShellApi());
    }

    @Override
    @NotNull
    public String[] getInstalledAppNames() {
        // Flag 0 asks for basic ApplicationInfo only; the package names are copied into the array
        // in the order the PackageManager returns them.
        var apps = pm.getInstalledApplications(0);
        var count = apps.size();
        var result = new String[count];
        for (var i = 0; i < count; i++) {
            var app = apps.get(i);
            result[i] = app.packageName;
        }
        return result;
    }

    @Override
    public String getCurrentAppName() {
        return context.getPackageName();
    }

    @Override
    @NotNull
    public Collection<String> getInstalledZendeFenAppNames() {
        var result = new ArrayList<String>();
        // Keeps packages whose name starts with the case-sensitive "nl.zendefen." prefix, plus
        // one extra package matched by its full name with case ignored.
        Arrays.stream(getInstalledAppNames())
                .filter(n -> n.startsWith(SMD_APP_PREFIX) || n.equalsIgnoreCase("com.termux"))
                .forEach(result::add);
        return result;
    }

    @Override
    public String getAppVersionName(@NotNull String appPackageName) {
        Objects.requireNonNull(appPackageName);
        // Fetches the PackageManager from the context again, shadowing the field;
        // getAppVersionCode uses the field instead.
        var pm = context.getPackageManager();
        try {
            var info = pm.getPackageInfo(appPackageName, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Exit point for non-existent version
            Logger.error(logtag, "Could not find package " + appPackageName);
            return null;
        }
    }

    @Override
    public Integer getAppVersionCode(@NotNull String appPackageName) {
        Objects.requireNonNull(appPackageName);
        try {
            var info = pm.getPackageInfo(appPackageName, 0);
            // versionCode is the int form of the version; it is boxed to Integer so the not-found
            // path can return null.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Exit point for non-existent version
            Logger.error(logtag, "Could not find package " + appPackageName);
            return null;
        }
    }

    // Wraps a value in single quotes so the shell passes it on as one literal argument
    private static String shellQuote(@NotNull final String value) {
        // Ends the quote, adds an escaped quote and opens the quote again: it's becomes 'it'\''s',
        // which the shell reads as the single word it's.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static void runOrDumpStdErr(@NotNull final Process process) throws Exception {
        // Blocks until the process exits. Exit code 0 returns normally; any other code throws with
        // the stderr text from Utils.readAllText appended. If reading stderr fails, that failure
        // is logged and the exception still carries the exit code.
        var exitCode = process.waitFor();
        if (exitCode != 0) {
            var message = "Process ended with non-zero exit code " + exitCode;
            try (Reader stdErr = new InputStreamReader(process.getErrorStream())) {
                message += "\n" + Utils.readAllText(stdErr, 4096, false);
            } catch (IOException ioex) {
                Logger.error(logtag, "Failed to read stderr of failed process! " + ioex.toString());
            }
            throw new Exception(message);
        }
    }

    @Override
    public void killApp(@NotNull String appPackageName) throws Exception {
        Objects.requireNonNull(appPackageName);
        Logger.debug(logtag, "Force-stopping app " + appPackageName);
        // Quoting keeps the package name a single argument to am force-stop; the exit check in
        // runOrDumpStdErr turns a failed stop into an exception.
        final var process = api_shell.runAsAdmin(String.format(Locale.ENGLISH, "am force-stop %s", shellQuote(appPackageName)), null);
        runOrDumpStdErr(process);
    }

    @Override
    public void startApp(@NotNull String appPackageName) {
        Objects.requireNonNull(appPackageName);
        var intent = pm.getLaunchIntentForPackage(appPackageName);
        if (intent == null) {
            Logger.error(logtag, "No launch intent for package " + appPackageName);
            return;
        }
        context.startActivity(intent);
    }
}
