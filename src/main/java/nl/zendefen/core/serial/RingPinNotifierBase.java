/*
 * Polls a ring line on a background thread and tells observers when its level changes. Subclasses
 * supply readRingState. start launches the polling thread, which keeps the last reading as a
 * timestamped value. stop clears the run flag, waits for the thread and drops that reading, so the
 * next start begins fresh. Trigger and sleep conditions choose which edges are reported and after
 * which edges polling pauses.
 */
package nl.zendefen.core.serial;

import java.io.IOException;

import nl.zendefen.core.Logger;
import nl.zendefen.core.datastructures.TimedValue;
import nl.zendefen.core.framework.observable.ObservableBase;
import nl.zendefen.core.timing.TimeUnit;

public abstract class RingPinNotifierBase extends ObservableBase<TimedValue<Boolean>>{
    
    private static final String logtag = "RingPinNotifierBase";
    
    private Thread thread;
    
    private TimedValue<Boolean> last_state = null;
    
    /**
     * Called again and again from the polling thread with no pause unless a sleep edge occurs;
     * throwing UnsupportedOperationException ends polling with an error logged.
     */
    protected abstract boolean readRingState() throws IOException;
    
    private long sleep_time_millis = 800;
    /**
     * A null trigger reports both edges, while true or false reports only changes to that level; a
     * null sleep condition never pauses.
     */
    private Boolean trigger_condition = false, sleep_condition = false;
    /**
     * Default 2,000,000 ns, that is 2 ms, moved off each change's timestamps.
     */
    private long time_subtract_nanos = 2000000;
    private volatile boolean should_run = false;
    
    public boolean isRunning() {
        return thread != null && thread.isAlive();
    }
    
    public void start() {
        if(isRunning())
            return;        
        
        should_run = true;
        thread = new Thread(this::threadBody, "RingPinNotifierBase");
        thread.start();        
    }
    
    public void stop() throws InterruptedException {
        if(!isRunning())
            return;        
        
        should_run = false;
        if(thread != null) {
            // On the polling thread itself a join would wait forever, so only the flag is cleared
            // and the loop exits after its current pass.
            if(!Thread.currentThread().equals(thread))
                thread.join();
            else
                Logger.warning(logtag, 
                        "Not waiting for ring pin notifier thread to exit as we "
                        + "are on that same thread and otherwise it would "
                        + "deadlock");
        }
        thread = null;
        last_state = null;
    }
    
    private void threadBody() {
        Logger.debug(logtag, "RingPinNotifier::threadBody start");
        
        try {
            while(should_run) {
                boolean rs = readRingState();
                // The first reading is only recorded; since it then equals rs, the first reading
                // never produces a notification.
                if(last_state == null) {
                    last_state = new TimedValue<>("ri");
                    last_state.set(rs);
                }
                
                if(rs != last_state.getValue()) {
                    last_state.set(rs);
                    last_state.getTimestamps().addToAll(
                        -time_subtract_nanos, TimeUnit.NANOSECOND);
                    
                    // The null check comes first so a null Boolean is never unboxed; with trigger
                    // true, a true-to-false change is stored but not reported.
                    if(trigger_condition == null || trigger_condition == rs)
                        notifyObserversInternal(last_state);
                    
                    if(sleep_condition != null && sleep_condition == rs) {
                        if(sleep_time_millis > 0)
                            try {
                                // An interrupt only cuts the pause short; polling then carries on.
                                Thread.sleep(sleep_time_millis);
                            }catch(InterruptedException ex) {}
                    }
                }
            }
        }catch(UnsupportedOperationException ex) {
            Logger.error(logtag, "Seems like polling the RING line for this device is not supported! Quitting");
            should_run = false;
        }catch(Exception ex) {
            Logger.error(logtag, "Got fatal error in RingPinNotifier thread causing it to stop! " + ex.toString());
        }
        // Reached on normal exit and after both error paths, so observers always learn that the
        // stream ended.
        notifyDoneInternal();
        
        Logger.debug(logtag, "RingPinNotifier::threadBody end");
    }

    public long getSleepTimeMillis() {
        return sleep_time_millis;
    }

    public void setsleepTimeMillis(long sleep_time_millis) {
        this.sleep_time_millis = sleep_time_millis;
    }

    public Boolean getTriggerCondition() {
        return trigger_condition;
    }

    public void setTriggerCondition(Boolean trigger_condition) {
        this.trigger_condition = trigger_condition;
    }

    public Boolean getSleepCondition() {
        return sleep_condition;
    }

    public void setSleepCondition(Boolean sleep_condition) {
        this.sleep_condition = sleep_condition;
    }

    public long getTimeSubtractionNanos() {
        return time_subtract_nanos;
    }

    public void setTimeSubtractionNanos(long time_subtract_nanos) {
        this.time_subtract_nanos = time_subtract_nanos;
    }

    public boolean getShouldRun() {
        return should_run;
    }

}
