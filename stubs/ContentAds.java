// Stand-in for the ad service: the app's screens call it where an ad would load. It shows no ad.
package com.calretra.songs.chifayarab;

import android.app.Activity;
import android.widget.LinearLayout;

public final class ContentAds
{
	static void load(Activity activity, LinearLayout adLayout) {
	}
}
