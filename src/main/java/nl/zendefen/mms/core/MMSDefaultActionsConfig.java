/*
 * Holds public flags that switch the default worker actions on or off. All start enabled except
 * save_config_enable.
 */
package nl.zendefen.mms.core;

public class MMSDefaultActionsConfig {
    public boolean kill_enable       = true;
    public boolean stop_enable       = true;
    public boolean restart_enable    = true;
    public boolean restart_process_enable = true;
    public boolean save_config_enable = false;

    /**
     * Overwrites all five flags at once, including save_config_enable, which is otherwise off by
     * default.
     */
    public void setAll(boolean enable) {
        kill_enable = enable;
        stop_enable = enable;
        restart_enable = enable;
        restart_process_enable = enable;
        save_config_enable = enable;
    }
}
