// Stand-in for the Google Mobile Ads AdView: no ad service is rebuilt here; no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** An empty view that draws nothing and, with no ad, takes no room. */
public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	/** Does nothing: there is no ad service. */
	public void loadAd(AdRequest request) {
	}

	/** Keeps no listener: with no ad, none of its events happen. */
	public void setAdListener(AdListener listener) {
	}
}
