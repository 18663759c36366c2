package com.google.android.gms.ads;

/**
 * Stand-in for an AdMob request: there is nothing to ask for.
 */
public class AdRequest {
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
