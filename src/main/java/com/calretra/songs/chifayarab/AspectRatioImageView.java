/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, with an optional
 * cap set by a fraction of a chosen ancestor's size. The constructor reads the match flags, the
 * two ratios and the ancestor id from styled attributes once, and stores them in final fields.
 * onMeasure first works out the content area left inside the incoming specs. It may shrink that
 * area using the ancestor, then turns one or both dimensions into EXACTLY specs before passing
 * them to ImageView's own measuring.
 */
package com.calretra.songs.chifayarab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioParentId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		 this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray arr =
	             context.obtainStyledAttributes(attrs, CustomAttrs.Styleables.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a bit set: 0x01 turns on width matching and 0x02 turns on height
		// matching, so a value of 3 turns on both.
		matchWidth = (arr.getInt(0, 0) & 0x01) == 0x01;
		matchHeight = (arr.getInt(0, 0) & 0x02) == 0x02;
		// -1 means no ancestor cap. With both ratios at their 1.0 default, the cap is skipped as
		// well.
		ratioParentId = arr.getResourceId(2, -1);
		widthRatio = arr.getFloat(3, 1.0f);
		heightRatio = arr.getFloat(1, 1.0f);
        arr.recycle();

	}

	 @Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	     final int horizontalPadding = getPaddingLeft() + getPaddingRight();
	     final int verticalPadding = getPaddingTop() + getPaddingBottom();
	     // These limits cover the content area only; the padding is added back when the final
	     // specs are built.
	     double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
	     double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
	     // Limit the available size by a ratio of the size of the ancestor with the given id
	     if ((ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
		     ViewGroup.LayoutParams layoutParams = null;
		     ViewParent view = getParent();
		     while (view instanceof View) {
		    	 if (((View)view).getId() == ratioParentId) {
		    		 layoutParams = ((View)view).getLayoutParams();
		    		 if (layoutParams != null) {
		    			 // This uses the ancestor's fixed layout size when it is positive, and
		    			 // otherwise its last measured size. For example, a widthRatio of 0.5 with
		    			 // an 800px ancestor and 20px of horizontal padding gives 380.
		    			 double widthLimitRatio = widthRatio * ((layoutParams.width > 0) ? layoutParams.width : ((View)view).getMeasuredWidth()) - horizontalPadding;
		    			 double heightLimitRatio = heightRatio * ((layoutParams.height > 0) ? layoutParams.height : ((View)view).getMeasuredHeight()) - verticalPadding;
		    			 // A non-positive cap is ignored, and a cap can only shrink the limit,
		    			 // never grow it.
		    			 if (widthLimitRatio > 0.0 && (widthLimit > widthLimitRatio)) {
		    				 widthLimit = widthLimitRatio;
		    			 }
		    			 if (heightLimitRatio > 0.0 && (heightLimit > heightLimitRatio)) {
		    				 heightLimit = heightLimitRatio;
		    			 }
		    		 }
		    		 // The walk stops at the first ancestor with the id, even when that ancestor
		    		 // has no layout params.
		    		 break;
		    	 }
		    	 view = ((View)view).getParent();
		     }
	     }
	     
	     Drawable d = getDrawable();

	     if (d != null) {
	    	 if (matchWidth && matchHeight) {
	    		 double dWidth = d.getIntrinsicWidth();
	    		 double dHeight = d.getIntrinsicHeight();
	    		 if (dWidth > 0 && dHeight > 0) {
		    		 // The smaller scale makes the drawable fit inside both limits. For example, a
		    		 // 200x100 drawable with 300x300 limits gives min(1.5, 3) = 1.5, which
		    		 // produces 300x150 plus padding.
		    		 double scaleFactor = Math.min(
		    				 Math.abs(widthLimit / dWidth),
		    				 Math.abs(heightLimit / dHeight));
		    		 // Adding 0.5 before the int cast rounds to the nearest pixel.
		    		 int widthMeasure = (MeasureSpec.makeMeasureSpec((int)((dWidth * scaleFactor) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY));
		    		 int heightMeasure = (MeasureSpec.makeMeasureSpec((int)((dHeight * scaleFactor) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
		    		 super.onMeasure(widthMeasure, heightMeasure);
	    		 } else {
	    			 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		 }
	    	 } else if (matchWidth) {
	    		 double dWidth = d.getIntrinsicWidth();
	    		 double dHeight = d.getIntrinsicHeight();
	    		 if (dWidth > 0) {
		    		 double newWidth = widthLimit;
		    		 // The incoming width spec is kept, and only the height is derived. For
		    		 // example, a 400 width limit and a 200x100 drawable give a content height of
		    		 // 200.
		    		 double newHeight = newWidth * dHeight / dWidth;
		    		 int heightMeasure = (MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
		    		 super.onMeasure(widthMeasureSpec, heightMeasure);
	    		 } else {
	    			 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		 }
	    	 } else if (matchHeight) {
	    		 double dWidth = d.getIntrinsicWidth();
	    		 double dHeight = d.getIntrinsicHeight();
	    		 if (dHeight > 0) {
		    		 double newHeight = heightLimit;
		    		 // This mirrors the width-matching case: the incoming height spec is kept and
		    		 // the width follows the drawable's ratio.
		    		 double newWidth = newHeight * dWidth / dHeight;
		    		 int widthMeasure = (MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY));
		    		 super.onMeasure(widthMeasure, heightMeasureSpec);
	    		 } else {
	    			 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		 }
	    	 } else {
	    		 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	 }
	     } else {
	    	 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	     }
	 }

}
