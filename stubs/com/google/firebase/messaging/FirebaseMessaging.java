/*
 * Stand-in for the push service's client (Firebase Cloud Messaging), which no registry here serves:
 * getToken() hands back a task that has already succeeded with a token made once per run.
 */
package com.google.firebase.messaging;

import java.util.UUID;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	/**
	 * Never fails or waits here, unlike Firebase.
	 */
	public Task<String> getToken() {
		return new Task<String>(token);
	}
}
