/*
 * Wraps one Android package name so other code can start its services and activities, launch its
 * main activity, restart it or force-stop it. The package and activity managers are fetched from
 * the context on first use and then cached in fields. forceStop runs am force-stop through su and
 * turns a non-zero exit code into an exception carrying the command's error output.
 */
package nl.zendefen.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class ExternalApp {

    private ActivityManager activityManager;
    private PackageManager packageManager;
    private final Context context;
    private final String packageName;

    private PackageManager getPackageManager() {
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        return packageManager;
    }

    private ActivityManager getActivityManager() {
        if (this.activityManager == null) {
            this.activityManager = context.getSystemService(ActivityManager.class);
        }
        return this.activityManager;
    }

    public ExternalApp(Context context, String packageName) {
        this.context = Objects.requireNonNull(context);
        this.packageName = Objects.requireNonNull(packageName);
    }

    public String getPackageName() {
        return packageName;
    }

    public void startService(String service_class_name) {
        Objects.requireNonNull(service_class_name);
        Intent intent = new Intent();
        // An explicit component intent with no action, so only the named class in this package is
        // targeted.
        intent.setClassName(packageName, service_class_name);
        intent.setAction(null);
        context.startService(intent);
    }

    public void startActivity(String activity_class_name) {
        Objects.requireNonNull(activity_class_name);
        // ACTION_MAIN with an explicit class name starts that activity directly.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(packageName, activity_class_name);
        context.startActivity(intent);
    }

    public void startMainActivity() {
        // Uses the package's launcher entry point, so no class name is needed.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    public void restartPackage() {
        getActivityManager().restartPackage(packageName);
    }

    public void forceStop() throws Exception {
        String[] args = new String[]{
            "su", "-c", "am force-stop " + packageName
        };
        // Runs the command as root via su -c; waitFor blocks the calling thread until the process
        // exits.
        final Process process = Runtime.getRuntime().exec(args);
        final int code = process.waitFor();
        process.getOutputStream().close();
        process.getInputStream().close();
        if (code != 0) {
            // Error stream lines are joined with newlines; if reading fails, the message keeps
            // whatever was read so far and the exception is still thrown.
            String message = "";
            try (InputStream es = process.getErrorStream()) {
                try (InputStreamReader esr = new InputStreamReader(es)) {
                    try (BufferedReader br = new BufferedReader(esr)) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            message += line + "\n";
                        }
                    }
                }
            } catch (Exception ex) {
                // the error output only adds detail to the exception below
            }
            throw new Exception("Failed to am force-stop app " + packageName + "! " + message);

        }
        process.getErrorStream().close();
    }
}
