/*
 * Places a drawable at the start of a Button and, after the first layout pass, sets horizontal
 * padding so the icon and text sit nearer the middle. Both methods measure the text once, when
 * called, and compute the padding when a one-shot global-layout listener fires and the button
 * width is known.
 */
package com.galtetia.premium.content;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.Button;

public class ButtonDrawable {
	public static void setDrawableStart(final Button button, Drawable drawable) {
		final int width = drawable.getIntrinsicWidth();
		// Compound drawables need explicit bounds; intrinsic size is used and the width is kept
		// for the padding calculation.
		drawable.setBounds(0, 0, width, drawable.getIntrinsicHeight());
		button.setCompoundDrawables(drawable, null, null, null);

		final Rect bounds = new Rect();
		Paint textPaint = button.getPaint();
		// Text is measured when the method runs, so text set later is not reflected in the
		// padding.
		textPaint.getTextBounds(button.getText().toString(),0,button.getText().length(),bounds);

		button.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
					// Half of the free width, minus 20 px; for example, width 300, text 100 and
					// icon 40 give (300-100-40)/2-20 = 60 on each side.
					int margin = ((button.getWidth() - bounds.width()-width)/2)-20;
					button.setPadding(margin, 0, margin, 0);

					// The listener removes itself so the padding is set only once;
					// removeOnGlobalLayoutListener exists from API 16, and older versions use
					// removeGlobalOnLayoutListener.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					else {
						button.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					}
				});
	}

	public static void setDrawableStart2(final Button button, Drawable drawable) {
		final int width = drawable.getIntrinsicWidth();
		drawable.setBounds(0, 0, width, drawable.getIntrinsicHeight());
		button.setCompoundDrawables(drawable, null, null, null);

		final Rect bounds = new Rect();
		Paint textPaint = button.getPaint();
		textPaint.getTextBounds(button.getText().toString(),0,button.getText().length(),bounds);

		button.getViewTreeObserver().addOnGlobalLayoutListener(
		new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
			// A third of the free width, applied as negative padding; for example, 300, 100 and 40
			// give 53, so the padding is -53 on each side.
			int margin = (button.getWidth() - bounds.width()-width)/3;
			button.setPadding(-margin, 0, -margin, 0);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			else {
				button.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			}
		});
	}
}
