/*
 * Caps how many retries a caller may record: canRetry stays true until recordRetry has been called
 * maxRetries times, which defaults to 20.
 */
package cn.m4399.operate.control.update;

public class RetryCounter {
	private final int maxRetries;
	private int retryCount;

	public RetryCounter(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public RetryCounter() {
		this(20);
	}

	public boolean canRetry() {
		if (retryCount < maxRetries) {
			return true;
		}
		return false;
	}

	public void recordRetry() {
		retryCount++;
	}
}
