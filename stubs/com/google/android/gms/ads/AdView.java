package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the AdMob banner: no ads; once loaded it shows a plain grey placeholder.
 */
public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// Only paints the view grey; the real AdView requests and shows an ad.
		setBackgroundColor(Color.LTGRAY);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
