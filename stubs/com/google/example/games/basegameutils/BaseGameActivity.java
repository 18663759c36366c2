package com.google.example.games.basegameutils;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play Games sign-in base activity: no server, one player on this device, signed
 * in by the sign-in button for as long as the process lives.
 */
public abstract class BaseGameActivity extends Activity {
	private static final GoogleApiClient client = new GoogleApiClient();
	private static boolean signedIn;
	/**
	 * The helper runs only where isLandscape answered true in onCreate.
	 */
	private boolean helperWorks;

	public BaseGameActivity() {
		super();
	}

	/**
	 * The stand-in has one client for every API, so the choice changes nothing.
	 */
	protected void setRequestedClients(int requestedClients) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helperWorks = isLandscape();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (helperWorks) {
			if (signedIn)
				onSignInSucceeded();
			else
				onSignInFailed();
		}
	}

	protected boolean isLandscape() {
		return true;
	}

	protected GoogleApiClient getApiClient() {
		return client;
	}

	protected boolean isSignedIn() {
		return signedIn;
	}

	public void beginUserInitiatedSignIn() {
		// Signs in at once with no account picker, and calls back before returning.
		signedIn = true;
		onSignInSucceeded();
	}

	public void signOut() {
		signedIn = false;
	}

	/**
	 * The stand-in's client never loses its connection.
	 */
	protected void reconnectClient() {
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();
}
