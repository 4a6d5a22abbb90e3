/*
 * Stand-in for Google Play services' Task, as the push service stand-in uses it: a task that has
 * already succeeded with its result; a listener added to it is called at once.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return true;
	}

	public TResult getResult() {
		return result;
	}

	/**
	 * Calls the listener at once on the caller's thread, whereas Play services posts it to the
	 * main thread.
	 */
	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		listener.onComplete(this);
		return this;
	}
}
