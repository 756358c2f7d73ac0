/*
 * Checks how AspectRatioImageView sizes itself. Each test builds the view from an attribute set,
 * gives it a drawable of known intrinsic size, measures it with exact specs and compares the
 * measured height and width. The cases are fitMode matchWidth alone, matchWidth combined with
 * matchHeight, a ratio of an ancestor container found by parentId (including an id no ancestor
 * has), and a drawable with no intrinsic size.
 */
package com.zenreVex.laguaremafc2018;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * Takes alternating pairs: an attribute resource id written as a decimal string, then its raw
	 * value. The count must be even, since the loop reads pairs[i + 1].
	 */
	private static AttributeSet attrs(String... pairs) {
		org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet();
		for (int i = 0; i < pairs.length; i += 2) {
			b.addAttribute(Integer.parseInt(pairs[i]), pairs[i + 1]);
		}
		return b.build();
	}

	/**
	 * Both specs are EXACTLY, so any size other than the spec's must come from the view's own
	 * onMeasure.
	 */
	private static int measure(AspectRatioImageView v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		return v.getMeasuredHeight();
	}

	/**
	 * A 200 x 100 image gives a 2:1 ratio, which every test below measures against.
	 */
	private static ShapeDrawable image(int w, int h) {
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(w);
		d.setIntrinsicHeight(h);
		return d;
	}

	@Test
	public void matchWidthKeepsTheImageRatio() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AspectRatioImageView v = new AspectRatioImageView(activity,
				attrs(String.valueOf(R.attr.fitMode), "matchWidth"));
		v.setImageDrawable(image(200, 100));
		// The width follows the 300 spec, and the height becomes 300 * 100 / 200 = 150, overriding
		// the exact 1000.
		assertEquals(150, measure(v, 300, 1000));
		assertEquals(300, v.getMeasuredWidth());
	}

	@Test
	public void bothFitsInsideTheBox() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AspectRatioImageView v = new AspectRatioImageView(activity,
				attrs(String.valueOf(R.attr.fitMode), "matchWidth|matchHeight"));
		v.setImageDrawable(image(200, 100));
		// Matching the width gives 300 x 150, which fits in the 300 x 300 box, so the width-based
		// size is kept.
		assertEquals(150, measure(v, 300, 300));
		assertEquals(300, v.getMeasuredWidth());
	}

	@Test
	public void containerRatioLimitsTheSpaceAndAMissingContainerIsHarmless() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout box = new FrameLayout(activity);
		box.setId(android.R.id.button1);
		AspectRatioImageView v = new AspectRatioImageView(activity, attrs(
				String.valueOf(R.attr.fitMode), "matchWidth",
				String.valueOf(R.attr.parentId), "@android:id/button1",
				String.valueOf(R.attr.widthRatio), "0.5"));
		v.setImageDrawable(image(200, 100));
		box.addView(v);
		AspectRatioImageView h = new AspectRatioImageView(activity, attrs(
				String.valueOf(R.attr.fitMode), "matchHeight",
				String.valueOf(R.attr.parentId), "@android:id/button1",
				String.valueOf(R.attr.heightRatio), "0.5"));
		h.setImageDrawable(image(200, 100));
		box.addView(h);
		activity.setContentView(box, new FrameLayout.LayoutParams(400, 400));
		// The box is 400 x 400, so widthRatio 0.5 allows 200 wide and 200 * 100 / 200 = 100 high.
		// For h, heightRatio 0.5 allows 200 high and 400 wide.
		assertEquals(100, measure(v, 300, 1000));
		assertEquals(200, v.getMeasuredWidth());
		assertEquals(200, measure(h, 1000, 1000));
		assertEquals(400, h.getMeasuredWidth());

		// No ancestor has the id: the walk passes the window's root
		// and stops without a cast failure.
		box.setId(7);
		// With no container found, the size falls back to the 300 spec: 300 * 100 / 200 = 150.
		assertEquals(150, measure(v, 300, 1000));
	}

	@Test
	public void noIntrinsicSizeFallsBackToTheSpecs() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AspectRatioImageView v = new AspectRatioImageView(activity,
				attrs(String.valueOf(R.attr.fitMode), "matchWidth"));
		v.setImageDrawable(new ColorDrawable(0xff000000));
		// A ColorDrawable reports no intrinsic size, so the height stays at the spec's 1000.
		assertEquals(1000, measure(v, 300, 1000));
	}
}
