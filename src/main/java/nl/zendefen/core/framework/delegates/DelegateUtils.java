/*
 * Static helpers for running callbacks: on a new named thread after an optional delay, at most
 * once per thread name, a fixed number of times with pauses, with exceptions logged instead of
 * thrown, or with a limit on how long the caller waits for a result. Every asynchronous helper
 * ends in invokeAsync, which runs the action through tryInvoke, so a failure on a background
 * thread is logged and never reaches the caller. getWithin passes the result or the exception from
 * its worker thread back to the caller through two ValueBox objects.
 */
package nl.zendefen.core.framework.delegates;

import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.utils.ValueBox;

public class DelegateUtils {
	private final static String logtag = "DelegateUtils";

	private DelegateUtils() {

	}

    /**
     * This returns as soon as the thread starts; if the delay is interrupted it ends early and the
     * action still runs.
     */
    public static void invokeAsync(final Action action, boolean isDaemon, String threadName, final long delayBeforeInvoke) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (delayBeforeInvoke > 0) {
                    try {
                        Thread.sleep(delayBeforeInvoke);
                    } catch (InterruptedException e) {
                    }
                }
                tryInvoke(action);
            }
        }, threadName);
        // Daemon threads do not keep the JVM alive, so a daemon action may be cut off at shutdown.
        thread.setDaemon(isDaemon);
        thread.start();
    }

    public static synchronized void invokeAsyncIfNotAlready(final Action action, boolean isDaemon, String threadName, final long delayBeforeInvoke) {
		Objects.requireNonNull(action);
		if(threadName == null || threadName.isEmpty()) {
			throw new IllegalArgumentException("invokeAsyncIfNotAlready requires a non-empty thread name to be specified!");
		}

		/*
			Loop through all currently existing threads
		 */
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			// Thread.getAllStackTraces covers every live thread in the JVM, so any thread with the
			// same name, whatever started it, stops a new one from being started.
			String existingThreadName = thread.getName();
			if(existingThreadName != null && existingThreadName.equals(threadName)) {
				return;
			}
		}

		/* No existing thread with same name found, so start it ... */
		invokeAsync(action, isDaemon, threadName, delayBeforeInvoke);
	}

    public static synchronized void invokeAsyncIfNotAlreadyInGroup(final Action action, boolean isDaemon, String threadName, final long delayBeforeInvoke) {
		Objects.requireNonNull(action);
		if(threadName == null || threadName.isEmpty()) {
			throw new IllegalArgumentException("invokeAsyncIfNotAlready requires a non-empty thread name to be specified!");
		}

		/*
			Loop through all threads in the current thread group
		 */
		Thread[] allThreads = new Thread[16];
		int threadCount;
		// Thread.enumerate copies at most one array's length of threads from the current group and
		// its subgroups, so a full array may have left some out; it is doubled and retried until
		// the count falls short. For example, with 20 threads, 16 fills the array, then 32 returns
		// 20 and the loop stops.
		while(true) {
			threadCount = Thread.enumerate(allThreads);
			if(threadCount != allThreads.length) {
				break;
			}
			/* Expand array */
			allThreads = new Thread[allThreads.length * 2];
		}
		// Unlike invokeAsyncIfNotAlready, a thread with the same name outside the current group
		// does not prevent a new one from starting.
		for(int threadIdx = 0; threadIdx < threadCount; ++threadIdx) {
			Thread thread = allThreads[threadIdx];
			String existingThreadName = thread.getName();
			if(existingThreadName != null && existingThreadName.equals(threadName)) {
				return;
			}
		}

		/* No existing thread with same name found, so start it ... */
		invokeAsync(action, isDaemon, threadName, delayBeforeInvoke);
	}

	/**
	 * Invokes action repeatedly, the given number of times,
	 * waiting repeatDelay milliseconds after each invocation
	 * @param repeatCount
	 * @param repeatDelay
	 * @param <TEx>
	 * @throws TEx
	 */
	public static <TEx extends Throwable> void invokeRepeated(ActionExcept<TEx> action,
															  int repeatCount,
															  long repeatDelay) throws TEx {
		Objects.requireNonNull(action);
		// A count of zero is allowed and runs nothing.
		if(repeatCount < 0) {
			throw new IllegalArgumentException("Repeat count must be zero or greater!");
		}
		// The delay also follows the last invocation, so 3 repetitions at 100 ms sleep about 300
		// ms in all; an exception from the action ends the loop and propagates.
		for(int repetition = 0; repetition < repeatCount; ++repetition) {
			action.invoke();

			/* Wait before repeating, if delay is set */
			if(repeatDelay > 0) {
				try {
					Thread.sleep(repeatDelay);
				}
				catch(InterruptedException ex) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public static void invokeRepeated(Action action, int repeatCount, long repeatDelay) throws Exception {
		// wrapExcept adapts the Action so the generic overload rethrows its Exception unchanged.
		invokeRepeated(Objects.requireNonNull(action).wrapExcept(), repeatCount, repeatDelay);
	}

	/**
	 *
	 * Synchronously executes function, logging any exception
	 *
	 */
	public static void tryInvoke(Action func) {
		Objects.requireNonNull(func);
		// Only Exception is caught, so Errors still propagate; a failure is logged as two lines.
		try {
			func.invoke();
		}
		catch(Exception ex) {
			Logger.error(logtag, "Got exception invoking function!");
			Logger.error(logtag, ex.toString());
		}
	}

	public static ActionNoExcept wrapTryInvoke(final Action func) {
		Objects.requireNonNull(func);
		// The action is checked for null now but runs only when the returned delegate is invoked.
		return () -> DelegateUtils.tryInvoke(func);
	}

	/**
	 *
	 * Invokes the transform function, logging any exception and returning null in that case
	 *
	 */

	public static <TSrc, TDst> TDst tryInvoke(TransformExcept<TSrc, TDst> func, TSrc arg) {
		Objects.requireNonNull(func);
		try {
			return func.transform(arg);
		}
		catch(Exception ex) {
			Logger.error(logtag, "Got exception invoking function! Returning null");
			Logger.error(logtag, ex.toString());
			// Callers cannot tell this null from a transform that returns null on its own.
			return null;
		}
	}

	/**
	 *
	 * Wraps transform function in method that logs errors and returns null instead of throwing
	 * @param func
	 * @return
	 */
	public static <TSrc, TDst> Transform<TSrc, TDst> wrapTryInvoke(final TransformExcept<TSrc, TDst> func) {
		Objects.requireNonNull(func);
		return new Transform<TSrc, TDst>() {
			@Override
			public TDst transform(TSrc arg) {
				return tryInvoke(func, arg);
			}
		};
	}

	/**
	 * Blocks calling thread for a maximum of timeout milliseconds
	 * Forwards exception to caller if timeout was not reached
	 */
	public static <TRes> TRes getWithin(final Function<TRes> method, final long timeout) throws Exception {
		Objects.requireNonNull(method);

		/*
			Create box which is used to transfer value from thread methodThread
			to the caller
		 */
		final ValueBox<TRes> result = new ValueBox<TRes>();
		final ValueBox<Exception> errorBox = new ValueBox<Exception>();

		/* Create thread that invokes the method */
		Thread methodThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					result.setValue(method.getResult());
				}
				catch(InterruptedException ex) {
					Logger.warning(logtag, "Got interrupted while waiting for a method to return a value");
				}
				catch(Exception ex) {
					Logger.error(logtag, "Method threw exception before we timed out! " + ex.getMessage());
					errorBox.setValue(ex);
					result.clearValue();
				}
			}
		});
		methodThread.start();

		// A true result from waitForEvent returns whatever the result box holds.
		if(result.waitForEvent(timeout)) {
			return result.getValue();
		}
		else {
			/* Signal thread to interrupt its wait */
			methodThread.interrupt();
			// On a false result the worker is interrupted, then a recorded exception is rethrown;
			// failing that, a generic Exception reports that nothing arrived, and the value comes
			// back when one is set without an exception.
			if(errorBox.getIsSet()) {
				throw errorBox.getValue();
			}
			else if(!result.getIsSet() && !errorBox.getIsSet()) {
				/* Neither a value nor an exception arrived within the timeout */
				throw new Exception("Method returned no value and did not raise an exception!");
			}
			else {
				return result.getValue();
			}
		}
	}

	/**
	 * Delegate for lambda functions (i.e. function that have a return value),
	 * but which may raise an exception
	 * @param <TFrom>
	 * @param <TTo>
	 */
	public interface TransformExcept<TFrom, TTo> {
		TTo transform(TFrom input) throws Exception;
	}
}
