package com.calretra.songs.chifayarab;

/**
 * The attribute sets of the app's custom views (res/values/attrs.xml).
 */
public final class CustomAttrs
{
	public static final class Styleables
	{
		/** 0 aspectMatch (flags: 1 width, 2 height), 1 heightRatio, 2 ratioParent, 3 widthRatio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
