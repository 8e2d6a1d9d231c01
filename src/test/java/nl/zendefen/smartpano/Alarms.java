package nl.zendefen.smartpano;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import nl.zendefen.smartpano.activities.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The alarms the device's alarm service holds for the app. */
public final class Alarms {
    /** When the alarm that starts MainActivity (the app's restart after it ended its process) goes off; 0 without one. */
    public static long relaunchAt() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            PendingIntent p = a.operation;
            if (p != null && shadowOf(p).isActivity()
                    && MainActivity.class.getName().equals(shadowOf(p).getSavedIntent().getComponent().getClassName())) return a.triggerAtTime;
        }
        return 0;
    }

    /** The alarm whose operation is a broadcast with the action, or null. */
    public static ScheduledAlarm broadcast(String action) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            PendingIntent p = a.operation;
            if (p != null && shadowOf(p).isBroadcast() && action.equals(shadowOf(p).getSavedIntent().getAction())) return a;
        }
        return null;
    }
}
