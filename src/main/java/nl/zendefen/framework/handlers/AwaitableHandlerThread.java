/*
 * A HandlerThread that starts itself in its constructor and runs queued work items on its looper,
 * so other threads can wait for each item to end and get its result or exception. Work items are
 * AwaitableMessageBase subclasses. submit wraps one in an android Message with code
 * ProcessAwaitableMessage, the handler callback passes it to handleMessageInternal, and that calls
 * run() on the looper thread. run moves the item from Pending to Running and then to Finished or
 * Faulted, stores any exception, and wakes all waiters on a per-message monitor; await waits on
 * that monitor and rethrows the stored exception. When called from the handler thread itself,
 * invoke and getResult run the item inline instead of posting it, because that thread would
 * otherwise wait on a message only it can process.
 */
package nl.zendefen.framework.handlers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.Objects;

import nl.zendefen.core.framework.delegates.Action;
import nl.zendefen.core.framework.delegates.Function;
import nl.zendefen.core.framework.delegates.ParameterizedAction;

public class AwaitableHandlerThread extends HandlerThread {
    private static final String logtag = "AwaitableHandlerThread";

    //region Enums
    public enum AwaitableHandlerMessageCode {
        /**
         * This code is the Message.what value that handleMessageInternal dispatches to run(); any
         * other what value is only logged.
         */
        ProcessAwaitableMessage(0);

        public final int code;

        AwaitableHandlerMessageCode(int value) {
            this.code = value;
        }
    }

    public enum AwaitableMessageState {
        /**
         * Each message goes from Pending to Running and ends in Finished or Faulted; no code sets
         * it back to Pending, so each message instance can run only once.
         */
        Pending(0), Running(1), Faulted(2), Finished(3);

        public final int value;

        private AwaitableMessageState(int value) {
            this.value = value;
        }

    }
    //endregion

    //region Inner classes

    //region Messages
    public abstract class AwaitableMessageBase {
        private ParameterizedAction<Exception> onException;
        private Action onFinished;

        /**
         * This monitor is shared by the thread running the message and every thread in await; run
         * notifies all waiters on it once the message ends, whether it succeeded or failed.
         */
        private final Object mSynchronizationObject = new Object();

        private Exception mException = null;
        private AwaitableMessageState state = AwaitableMessageState.Pending;

        protected void assertState(AwaitableMessageState state) {
            if (this.state != state) {
                throw new IllegalStateException(
                        "Awaitable message state must be: " + state.toString() + ", but was: " + this.state.toString());
            }
        }

        protected void assertStateNot(AwaitableMessageState state) {
            if (this.state == state) {
                throw new IllegalStateException("Awaitable message state may not be: " + state.toString());
            }
        }

        private void waitForNotify() throws InterruptedException {
            synchronized (mSynchronizationObject) {
                while (shouldAwait()) {
                    mSynchronizationObject.wait();
                }
            }
        }

        private void waitForNotify(long millis) throws InterruptedException {
            synchronized (mSynchronizationObject) {
                if (shouldAwait()) mSynchronizationObject.wait(millis);
            }
        }

        private void waitForNotify(long millis, int nanos) throws InterruptedException {
            synchronized (mSynchronizationObject) {
                if (shouldAwait()) mSynchronizationObject.wait(millis, nanos);
            }
        }

        /**
         * assertState throws IllegalStateException if the message was already run, for example
         * when it is submitted twice. Any exception from runInternal or onFinished is stored and
         * marks the message Faulted before onException sees it, and the finally block wakes
         * waiters in both cases. The stored exception leaves this method only when
         * rethrowException is true.
         */
        private void run(boolean rethrowException) throws Exception {
            assertState(AwaitableMessageState.Pending);
            try {
                state = AwaitableMessageState.Running;

                runInternal();

                // Invoke finished delegate
                if (onFinished != null) onFinished.invoke();

                state = AwaitableMessageState.Finished;
            } catch (Exception exception) {
                mException = exception;
                state = AwaitableMessageState.Faulted;

                // Invoke exception delegate
                if (onException != null) onException.invoke(exception);

            } finally {
                synchronized (mSynchronizationObject) {
                    mSynchronizationObject.notifyAll();
                }
            }

            // Re-throw
            if (rethrowException) {
                if (mException != null) {
                    throw mException;
                }
            }
        }

        /** Run on AwaitableHandlerThread */
        void run() {
            try {
                // This is the path used on the looper thread. The exception is dropped here
                // because run has already stored it in mException, where await and getException
                // pick it up.
                run(false);

            } catch (Exception ignore) {
                // Ignore, will be forwarded when invoked from outside
            }
        }

        /** Run within the context of the caller, re-throwing any exception that occurred. */
        public void runSynchronous() throws Exception {
            // Runs on the caller's thread, so an exception from runInternal reaches the caller
            // directly.
            run(true);
        }

        protected abstract void runInternal() throws Exception;

        public AwaitableMessageState getState() {
            return state;
        }

        public Exception getException() {
            return mException;
        }

        public boolean shouldAwait() {
            // Returns true while Pending or Running. Calling await after the message has ended
            // skips the wait, so a message that finished early does not block its caller.
            return state != AwaitableMessageState.Faulted && state != AwaitableMessageState.Finished;
        }

        public void await() throws Exception {
            // After waking, a stored exception is rethrown; a successful run returns normally.
            if (shouldAwait()) {
                waitForNotify();
            }
            if (mException != null) {
                throw mException;
            }
        }

        public void await(long timeoutMillis, int nanos) throws Exception {
            // With a timeout, wait can return before the message ends; with no exception stored,
            // the method then returns normally, and getState tells whether the message really
            // finished.
            if (shouldAwait()) {
                waitForNotify(timeoutMillis, nanos);
            }
            if (mException != null) {
                throw mException;
            }
        }

        public void await(long timeoutMillis) throws Exception {
            if (shouldAwait()) {
                // Behaves like the overload above: after a timeout this returns normally, and the
                // state may still be Pending or Running.
                waitForNotify(timeoutMillis);
            }
            if (mException != null) {
                throw mException;
            }
        }

        public void setOnFinished(Action onFinished) {
            this.onFinished = onFinished;
        }

        public void setOnException(ParameterizedAction<Exception> onException) {
            this.onException = onException;
        }
    }

    public abstract class AwaitableResultMessageBase<TResult> extends AwaitableMessageBase {
        private TResult result = null;

        @Override
        protected void runInternal() throws Exception {
            // The result is kept in a field so awaitResult can return it after await. It stays
            // null when the message faulted (await throws first) or when a timed wait ended before
            // the run.
            result = getResultInternal();
        }

        protected abstract TResult getResultInternal() throws Exception;

        public TResult awaitResult() throws Exception {
            await();
            return result;
        }

        public TResult awaitResult(long millis) throws Exception {
            await(millis);
            return result;
        }

        public TResult awaitResult(long millis, int nanos) throws Exception {
            await(millis, nanos);
            return result;
        }

        public TResult getResultSynchronous() throws Exception {
            runSynchronous();
            return result;
        }
    }

    public class AwaitableActionMessage extends AwaitableMessageBase {
        private final Action action;

        public AwaitableActionMessage(Runnable runnable) {
            Objects.requireNonNull(runnable);
            // The Runnable is wrapped as an Action through a method reference, so runInternal has
            // only one path for both constructors.
            this.action = runnable::run;
        }

        public AwaitableActionMessage(Action action) {
            this.action = Objects.requireNonNull(action);
        }

        @Override
        protected void runInternal() throws Exception {
            action.invoke();
        }
    }


    public class AwaitableFunctionMessage<TResult> extends AwaitableResultMessageBase<TResult> {
        private final Function<TResult> func;

        public AwaitableFunctionMessage(Function<TResult> function) {
            super();
            // A null function fails here on the constructing thread, not later when the message
            // runs on the looper.
            this.func = Objects.requireNonNull(function);
        }

        @Override
        protected TResult getResultInternal() throws Exception {
            return func.getResult();
        }
    }

    //endregion

    //endregion

    //region Fields
    private Handler mHandler;

    //endregion

    //region Constructor
    public AwaitableHandlerThread(String name) {
        super(name);
        setupHandler();
    }

    public AwaitableHandlerThread(String name, int priority) {
        super(name, priority);
        setupHandler();
    }
    //endregion

    //region Setup Handler

    private void setupHandler() {
        // start() has to come before getLooper(), which waits until the new thread has prepared
        // its Looper; the field initializer has already set mHandlerCallback, so the Handler is
        // bound to this thread's queue before the constructor returns.
        start();
        mHandler = new Handler(getLooper(), mHandlerCallback);
    }

    private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            handleMessageInternal(msg);

            // Returning true marks the message as handled, so Handler.handleMessage is not called
            // after the callback.
            return true;
        }
    };

    //endregion

    /** Override this method and use #mHandler to post your messages! */
    protected void handleMessageInternal(Message msg) {
        // Process awaitable task message
        if (msg.what == AwaitableHandlerMessageCode.ProcessAwaitableMessage.code) {
            ((AwaitableMessageBase)msg.obj).run();
        } else {
            // Subclasses that post their own what codes through getHandler must handle them in an
            // override; otherwise they end up logged and dropped here.
            Log.e(logtag, "Got unsupported message code in AwaitableHandlerThread::handleMessageInternal: " + msg.what);
        }
    }

    private Message createAndroidMessage(AwaitableMessageBase message) {
        // obtainMessage takes a Message from the pool with mHandler as target; requireNonNull
        // makes a null item fail on the caller's thread, not on the looper.
        return mHandler.obtainMessage(AwaitableHandlerMessageCode.ProcessAwaitableMessage.code, Objects.requireNonNull(message));
    }

    //region Assert Thread

    //region Assert
    protected void assertRunning() {
        // Once the thread has ended, for example after its looper quits, submissions are rejected
        // at once instead of being posted to a dead queue.
        if (!isAlive()) {
            throw new IllegalStateException(AwaitableHandlerThread.class.getSimpleName() + " is not running!");
        }
    }

    public boolean runningOnHandlerThread() {
        // The check compares thread ids to tell whether the caller is this looper thread; invoke
        // and getResult use it to pick inline execution.
        return Thread.currentThread().getId() == this.getId();
    }

    protected void assertRunsOnHandlerThread() throws IllegalAccessException {
        if(!runningOnHandlerThread()) {
            throw new IllegalAccessException("Code is not executing on the " + HandlerThread.class.getSimpleName() + "!");
        }
    }

    protected void assertRunsOnDifferentThread() throws IllegalAccessException {
        // The timed invoke and submitAndGetResult variants have no inline path, so calling them
        // from the handler thread throws instead of waiting on its own queue.
        if(runningOnHandlerThread()) {
            throw new IllegalAccessException("Code must not be run on the " + HandlerThread.class.getSimpleName() + "!");
        }
    }

    //endregion

    //endregion

    //region Handler methods

    /**  Posts the specified task to this thread without waiting for it. */
    public void submit(AwaitableMessageBase messageBase) {
        assertRunning();
        // The caller does not wait; the message runs later in queue order, and the caller can
        // still await it or read its state.
        createAndroidMessage(messageBase).sendToTarget();
    }

    /**  Runs the specified task on this thread, and awaits completion. Note that it automatically behaves synchronously if it is called
     * from this {@link AwaitableHandlerThread} itself. Use {@link #submit} to stay asynchronous!
     */
    public void invoke(AwaitableMessageBase message) throws Exception {
        // Execute synchronously
        if (runningOnHandlerThread()){
            // Running inline avoids waiting on a message that only this same thread could process;
            // any exception comes back through runSynchronous.
            Objects.requireNonNull(message).runSynchronous();
        } else {
            submit(message);
            // await rethrows the exception stored by run on the looper thread in the caller's own
            // thread.
            message.await();
        }
    }

    public void invoke(AwaitableMessageBase message, long maxWaitMillis) throws Exception {
        assertRunsOnDifferentThread();

        submit(message);
        // If the timeout elapses first, this returns normally while the message may still be
        // pending or running.
        message.await(maxWaitMillis);
    }

    public void invoke(AwaitableMessageBase message, long maxWaitMillis, int nanos) throws Exception {
        assertRunsOnDifferentThread();

        submit(message);
        message.await(maxWaitMillis, nanos);
    }

    public <TResult> TResult getResult(AwaitableResultMessageBase<TResult> message) throws Exception {
        // Execute synchronously
        if (runningOnHandlerThread()) {
            // Inline execution on the handler thread, with the same reason as in invoke.
            return Objects.requireNonNull(message).getResultSynchronous();
        } else {
            submit(message);
            return message.awaitResult();
        }
    }

    public <TResult> TResult submitAndGetResult(AwaitableResultMessageBase<TResult> message, long maxWaitMillis) throws Exception {
        assertRunsOnDifferentThread();

        submit(message);
        // After a timeout this returns the result field, which is still null if the message has
        // not yet run.
        return message.awaitResult(maxWaitMillis);
    }

    public <TResult> TResult submitAndGetResult(AwaitableResultMessageBase<TResult> message, long maxWaitMillis, int nanos) throws Exception {
        assertRunsOnDifferentThread();

        submit(message);
        return message.awaitResult(maxWaitMillis, nanos);
    }

    /** Executes a function on this HandlerThread, and returns its result when this task has finished. */
    public <T> T getResult(Function<T> func) throws Exception {
        if (!runningOnHandlerThread()) {
            // Off the handler thread the function is wrapped in a message and waited for; on the
            // handler thread it is called directly, with no state, callbacks or message wrapper.
            return getResult(new AwaitableFunctionMessage<>(func));
        } else {
            return Objects.requireNonNull(func).getResult();
        }
    }

    /** Executes an action on this HandlerThread, and waits until its execution has finished. */
    public void invokeAndAwait(Action action) throws Exception {
        // invoke chooses between inline and posted execution, so this is safe to call from either
        // thread.
        invoke(new AwaitableActionMessage(action));
    }

    //endregion

    public Handler getHandler() {
        // Messages posted through this handler go to handleMessageInternal on this thread.
        return mHandler;
    }
}
