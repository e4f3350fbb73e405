/*
 * Keeps an ImageView's drawable at its intrinsic aspect ratio by rewriting the measure specs
 * before ImageView measures itself. The constructor reads the adjust flags, an optional ancestor
 * id and two ratios into final fields once. onMeasure first works out the content size (spec minus
 * padding) and, if an ancestor with the target id is found, caps it at that ancestor's size times
 * the ratios. It then picks a branch from the adjust flags and hands ImageView EXACTLY specs
 * derived from the drawable's intrinsic size, or the original specs when no drawable or intrinsic
 * size is available.
 */
package com.mivorio.dev662530.app842556;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 when the targetView attribute is absent, which turns off the ancestor lookup in
	 * onMeasure.
	 */
	private final int targetViewId;
	/**
	 * Both ratios default to 1, and onMeasure consults the target ancestor only when at least one
	 * of them differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Two-argument form used by layout inflation; it delegates with defStyle 0.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Every value is copied into a final field before recycle(), because the TypedArray must
		// not be read after it is recycled.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust holds bit flags: bit 1 adjusts width and bit 2 adjusts height, so a value of 3
		// adjusts both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		// With adjust absent, both flags are false and onMeasure falls through to the plain
		// ImageView measure.
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

		// get paddings
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		int paddingWidth = paddingLeft + paddingRight;
		int paddingHeight = paddingTop + paddingBottom;

		// Content size, which is negative when padding exceeds the spec size.
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// Walks up the parent chain and stops at the first View whose id matches; if none matches,
		// the desired sizes stay as they are.
		if (targetViewId != -1 && (widthRatio != 1d || heightRatio != 1d)) {
			ViewParent p = getParent();
			while (p instanceof View) {
				View v = (View)p;
				if (v.getId() == targetViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A fixed pixel width is used directly; MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the measured width, which is 0 if the
						// ancestor is not yet measured.
						double x = lp.width > 0 ? lp.width : v.getMeasuredWidth();
						// Example: ancestor 400 wide, widthRatio 0.5, horizontal padding 20 gives
						// w = 180.
						double w = x * widthRatio - paddingWidth;
						double h;
						if (lp.height > 0) {
							h = lp.height * heightRatio - paddingHeight;
						}
						else {
							x = v.getMeasuredHeight();
							h = x * heightRatio - paddingHeight;
						}
						// The caps only shrink the desired sizes, and a non-positive result is
						// ignored so an unmeasured ancestor cannot force a zero size.
						if (w > 0 && desiredWidth > w) {desiredWidth = w;}
						if (h > 0 && desiredHeight > h) {desiredHeight = h;}
					}
					break;
				}
				p = v.getParent();
			}
		}

		// Get the intrinsic dimensions of the drawable
		Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		if (adjustWidth && adjustHeight) {
			// fit the image within the available width and height
			double rw = drawable.getIntrinsicWidth();
			double rh = drawable.getIntrinsicHeight();
			// Drawables with no intrinsic size report -1, so the default measure is used instead
			// of dividing by it.
			if (rw <= 0 || rh <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// One uniform scale fits both sides. Example: a 200x100 drawable in 300x300 gives
			// scale 1.5 and 300x150, plus padding.
			// An unspecified side does not limit the scale; if both are unspecified, intrinsic size is kept.
			double scale;
			if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
				scale = 1d;
			}
			else if (widthMode == MeasureSpec.UNSPECIFIED) {
				scale = Math.abs(desiredHeight / rh);
			}
			else if (heightMode == MeasureSpec.UNSPECIFIED) {
				scale = Math.abs(desiredWidth / rw);
			}
			else {
				// Math.abs turns a negative content size, when padding exceeds the spec, into a
				// positive scale.
				scale = Math.min(Math.abs(desiredWidth / rw), Math.abs(desiredHeight / rh));
			}
			// Adding 0.5 before the int cast rounds to the nearest pixel, and EXACTLY makes
			// ImageView take these sizes whatever the parent's mode was.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(rw * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(rh * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
		}
		else if (adjustWidth) {
			double rw = drawable.getIntrinsicWidth();
			if (rw <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// The width spec is passed unchanged and the height is derived from it; a 200x100
			// drawable with a desired width of 300 gets height 150 plus vertical padding.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(0.5 + desiredWidth * drawable.getIntrinsicHeight() / rw) + paddingHeight, MeasureSpec.EXACTLY));
		}
		else if (adjustHeight) {
			double rh = drawable.getIntrinsicHeight();
			if (rh <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// Mirror of the width case: a 200x100 drawable with a desired height of 50 gets width
			// 100 plus horizontal padding.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + desiredHeight * drawable.getIntrinsicWidth() / rh) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
