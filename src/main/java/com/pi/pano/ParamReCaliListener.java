/*
 * Base class for parameter recalibration callbacks, holding an execution interval that defaults to
 * 1 and an overridable package-private error hook.
 */
package com.pi.pano;

public abstract class ParamReCaliListener {
    /** 默认1 **/
    protected int mExecutionInterval = 1;

    public ParamReCaliListener() {}

    public ParamReCaliListener(int executionInterval) {
        mExecutionInterval = executionInterval;
    }

	void onError(int code) {}
}
