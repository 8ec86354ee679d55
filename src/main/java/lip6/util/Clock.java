package lip6.util;

/**
 * Source of the current time in milliseconds, behind one method so any implementation can be
 * passed in.
 */
public interface Clock {
	/**
	 * Return current system time in miliseconds
	 */
	public long currentTimeMillis();
}
