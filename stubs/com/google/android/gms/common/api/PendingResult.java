package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' pending result: the stand-in services answer at once, so the
 * callback gets the result as soon as it is set.
 */
public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<R> callback) {
		// Calls back before returning, on the caller's thread; Play services posts the result to
		// the main thread.
		callback.onResult(result);
	}
}
