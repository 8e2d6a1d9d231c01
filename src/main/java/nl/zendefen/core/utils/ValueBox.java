/*
 * Holds one value plus a flag telling whether it has been set, and lets threads wait for it to be
 * set or cleared. setValue and clearValue change the value and the flag together under a private
 * lock and wake every waiter on it. The wait methods hold the same lock, wait on it with a
 * timeout, and then re-read the flag to decide their result. A null value still counts as set, so
 * callers go by the flag rather than the value. getIsSet, getValue and toString read the fields
 * without taking the lock.
 */
package nl.zendefen.core.utils;

/**
 * A simple wrapper class for a value of type {@code T}. The main reason to use this
 * class over a simple {@code T value} statement is because this class will support
 * notifying other threads when the box's value was changed using the usual Java
 * object locking/waiting mechanisms. This useful when one thread needs to wait until
 * another thread {@link #setValue(T)}-s the value in the box.
 * @param <T> the type of the wrapped value.
 */
public class ValueBox<T>
{
    // The wrapped value
    private T value;

    // Whether the value was explicitly set at least once so far
    private boolean isSet = false;

    // Lock object; will serve as the synchronization object for (un)setting the value
    private final Object lock = new Object();

    /**
     * Sets the value to be wrapped by the box. The method will (un)lock all threads
     * that are currently waiting until the event gets set.
     * @param o the new value to go in the box. May be {@code null}, in which case the
     *          box will be implicitly considered 'set', despite being set to {@code null}.
     */
    public void setValue(T o)
    {
        synchronized (lock)
        {
            // Both fields change before notifyAll, and waiters cannot resume until the lock is
            // released, so they never see the new flag together with the old value.
            value = o;
            isSet = true;
            lock.notifyAll();
        }
    }

    /**
     * Discards the box's current value, if any. The {@link #getIsSet()} function will
     * return {@code false} after this call, and the value will be set to {@code null}.
     */
    public void clearValue()
    {
        synchronized (lock)
        {
            // Clearing also calls notifyAll, which wakes threads in waitForClear as well as any
            // waiting in waitForEvent or waitForObject, who then find the flag false.
            isSet = false;
            value = null;
            lock.notifyAll();
        }
    }


    /**
     * Gets a boolean indicating whether the value was set explicitly, or not. Note that if & when
     * {@link #getValue()} returns {@code null}, this does <b>not</b> imply that the event has not been
     * set. Use {@code getIsSet()} to check whether the box's value has been set.
     * @return Whether the box's value has been set through the call to {@link #setValue(T)}.
     */
    public boolean getIsSet()
    {
        synchronized (lock)
        {
            return isSet;
        }
    }

    /**
     * Gets the value stored in this box. The value may be null, while still being
     * considered set by the {@link #getIsSet()} function.
     * @return the value stored in this box.
     */
    public T getValue()
    {
        synchronized (lock)
        {
            return value;
        }
    }

    /**
     * Waits at maximum the specified number of milliseconds for the box's value to be set by
     * {@link #setValue(T)}, or until the thread in which this function runs gets interrupted.
     * @param timeout the timeout in milliseconds to wait. A value of zero indicates an infinite
     *                wait time.
     * @return Whether the box's value was set when the timeout occurred. {@code true} indicates
     * that the value was set, {@code false} indicates that the timeout occurred.
     * @throws InterruptedException the thread was interrupted.
     */
    public boolean waitForEvent(long timeout) throws InterruptedException
    {
        synchronized (lock)
        {
            // The wait is skipped when the flag is already set; otherwise it returns on a notify, a timeout
            // or a spurious wake-up. Both setValue and clearValue wake it, so the returned flag
            // reports the state at that moment. A timeout of 0 waits until notified.
            if (!isSet)
                lock.wait(timeout);
            return isSet;
        }
    }

    /**
     * Waits at maximum the specified number of milliseconds for the box's value to be set by
     * {@link #setValue(T)}, or until the thread in which this function runs gets interrupted.
     * In contrast with the {@link #waitForEvent(long)} function, this function will return the
     * object in the box if the value had been set, rather than {@code true}. If the value was
     * not set when the timeout occurred, this function will throw an exception.
     * @param timeout the timeout in milliseconds to wait. A value of zero indicates an infinite
     *                wait time.
     * @return The box's value, if it was set within the specified number of milliseconds. Note that
     * if the value was set, but the object in the box itself just happened to be {@code null}, the
     * call will still succeed for this very reason. Programmers should account for the possibility
     * of {@code null} objects.
     * @throws Exception the value was not set within the specified timeout. The exception's message
     * will indicate this.
     * @throws InterruptedException the thread was interrupted.
     */
    public T waitForObject(long timeout) throws Exception
    {
        // The lock is held across the check and the wait, and wait releases it while blocked, so a
        // setValue cannot slip in between the check and the wait and go unnoticed.
        synchronized (lock)
        {
            // Avoid waiting if the value was set already
            boolean res = isSet;

            // Only one wait is performed, and whatever wakes it, the flag re-read below decides
            // the outcome.
            if (!res)
                lock.wait(timeout);

            // Re-read the state after waiting, and throw an exception if it is still not set
            res = isSet;

            if (!res)
                throw new Exception("Object was not set within the specified timeout of " + timeout + " milliseconds!");

            // value is read under the same lock as isSet, so it is the value stored along with the
            // flag that was just checked.
            return value;
        }
    }

    /**
     * Waits up to the specified number of milliseconds for the box's value to be cleared by
     * {@link #clearValue()}. If the value is not cleared within the specified number of
     * milliseconds, this function will throw an exception.
     * @param timeout the timeout in milliseconds to wait. A value of zero indicates an infinite
     *                wait time.
     * @throws Exception the value was not cleared within the specified timeout. The exception's message
     * will indicate this.
     * @throws InterruptedException the thread was interrupted.
     */
    public void waitForClear(long timeout) throws Exception
    {
        synchronized (lock)
        {
            // Avoid waiting if the value was cleared already
            boolean res = !isSet;

            // This mirrors waitForObject: it returns at once when the box is already clear, and
            // otherwise waits once and throws if the box is still set.
            if (!res)
                lock.wait(timeout);

            // Re-read the state after waiting, and throw an exception if it is still set
            res = !isSet;

            if (!res)
                throw new Exception("Object was set rather than cleared!");
        }
    }

    @Override
    public String toString()
    {
        // A value set to null prints as "null", while a box never set, or cleared, prints as
        // "unset".
        if (isSet)
            return String.valueOf(value);
        else
            return "unset";
    }
}
