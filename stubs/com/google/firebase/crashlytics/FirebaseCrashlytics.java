package com.google.firebase.crashlytics;

/**
 * Stand-in for the crash-reporting service's client, whose real package needs the service's
 * servers and the project's keys. It keeps the collection switch and sends nothing.
 */
public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
	private boolean collectionEnabled = true;

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	/**
	 * Only stores the flag; the real client switches reporting.
	 */
	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}
}
