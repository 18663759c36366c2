package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' API client: each instance is one device's connection to the
 * stand-in services.
 */
public class GoogleApiClient {
	/**
	 * The real GoogleApiClient is abstract and made by its Builder.
	 */
	public GoogleApiClient() {
	}
}
