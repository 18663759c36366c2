package com.google.android.gms.appstate;

/**
 * Stand-in for the cloud save status codes.
 */
public final class AppStateStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	public static final int STATUS_STATE_KEY_NOT_FOUND = 2002;
}
