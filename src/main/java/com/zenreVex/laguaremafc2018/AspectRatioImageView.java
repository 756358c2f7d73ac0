/*
 * Sizes an ImageView from its drawable's intrinsic proportions. The constructor reads a fit-mode
 * bit mask, an ancestor id and width/height ratios from XML attributes. onMeasure first caps the
 * available space at a fraction of that ancestor's size, then derives the missing dimension(s)
 * from the drawable and passes exact specs to ImageView's measuring. With no drawable, no flag
 * set, or non-positive intrinsic sizes, the incoming specs are measured unchanged.
 */
package com.zenreVex.laguaremafc2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Controls the aspect ratio of this ImageView.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit 1 of the fit mode; alone, it derives the height from the available width.
	 */
	private final boolean matchWidth;
	/**
	 * Set from bit 2; alone, it derives the width from the height, while mode 3 fits the image
	 * inside both.
	 */
	private final boolean matchHeight;

	// Container
	private final int parentId;

	/**
	 * Fraction of the ancestor's size that caps the available space, e.g. 0.5 of a 600 px ancestor
	 * with 20 px padding gives 280; when both ratios are 1.0 the ancestor is never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Default 0 sets neither flag, so onMeasure ends in the plain ImageView measuring.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			final int paddingX = getPaddingLeft() + getPaddingRight();
			final int paddingY = getPaddingTop() + getPaddingBottom();
			// Content space excludes padding; padding is added back when the final specs are
			// built.
			double screenWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
			double screenHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
			
			// Walks up the ancestors until one has the configured id; if none matches, the loop
			// ends at the last View ancestor and the measured space stays as given by the specs.
			if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
				ViewParent parentObj = getParent();
				View parentView = null;
				// Find parent view or top if none is found
				while(parentObj instanceof View && null != (parentView = (View)parentObj)) {
					if (parentView.getId() == parentId) {
						ViewGroup.LayoutParams params = parentView.getLayoutParams();
						if (null != params) {
							// A fixed positive layout width is preferred; MATCH_PARENT and
							// WRAP_CONTENT are negative and fall back to the ancestor's last
							// measured width.
							double parentWidth = params.width > 0 ?
									 params.width : parentView.getMeasuredWidth();
							parentWidth = parentWidth * widthRatio - paddingX;
							
							double parentHeight = params.height > 0 ?
									params.height : parentView.getMeasuredHeight();
							parentHeight = parentHeight * heightRatio - paddingY;
							
							// Caps only shrink the space; a non-positive or larger cap leaves the
							// spec size.
							if (parentWidth > 0 && screenWidth > parentWidth) {
								screenWidth = parentWidth;
							}
							if (parentHeight > 0 && screenHeight > parentHeight) {
								screenHeight = parentHeight;
							}
						}
						// Stops at the first ancestor with the id, even if it has no layout
						// params.
						break;
					}
					parentObj = parentView.getParent();
				}
			}
			
			final Drawable d = getDrawable();

			if (d != null) {
				double imgWidth = d.getIntrinsicWidth();
				double imgHeight = d.getIntrinsicHeight();
				
				if (matchWidth && matchHeight) {
					// E.g. 400x300 space and a 200x100 image: scale is min(2, 3) = 2, giving
					// 400x200 plus padding; adding 0.5 before the cast rounds.
					if (imgWidth > 0 && imgHeight > 0) {
						// Scale to fit inside the available space keeping the image's ratio
						double scale = Math.min(Math.abs(screenWidth / imgWidth),
								Math.abs(screenHeight / imgHeight));

						super.onMeasure(
								MeasureSpec.makeMeasureSpec((int) (imgWidth * scale + 0.5) + paddingX, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec((int) (imgHeight * scale + 0.5) + paddingY, MeasureSpec.EXACTLY));							
						return;
					}
				} else if (matchWidth) {
					if (imgWidth > 0) {
						// Height follows the width in the same proportion, e.g. 300 wide for a
						// 200x100 image gives 150. The width is the container-limited one.
						imgHeight = screenWidth * d.getIntrinsicHeight() / imgWidth;
						// Width keeps the parent's mode while the derived height is forced
						// EXACTLY.
						super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(screenWidth) + paddingX, widthMode),
								MeasureSpec.makeMeasureSpec((int) (imgHeight + 0.5) + paddingY, MeasureSpec.EXACTLY));
						return;
					}
				} else if (matchHeight) {
					if (imgHeight > 0) {
						// Mirrors the width case: 200 tall for a 200x100 image gives 400 wide.
						imgWidth = screenHeight * d.getIntrinsicWidth() / imgHeight;
						super.onMeasure(
								MeasureSpec.makeMeasureSpec((int) (imgWidth + 0.5) + paddingX, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec((int) Math.round(screenHeight) + paddingY, heightMode));
						return;
					}
				}
			}
		// Reached when the chosen dimension's intrinsic size is zero or negative, as a color
		// drawable's -1 is.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
