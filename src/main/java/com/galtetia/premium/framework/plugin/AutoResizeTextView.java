package com.galtetia.premium.framework.plugin;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shrinks its text until it fits: within maxLines lines of the view's width (and
 * within its height when that is fixed). It starts again from the size given in the layout or by
 * setTextSize whenever the text, the width or the line count changes, and stops at a minimum size.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float mMaxTextSize;
    private boolean mResizing;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!mResizing) {
            mMaxTextSize = getTextSize();
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width <= 0 || mMaxTextSize <= 0) {
            return;
        }
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom()
                : Integer.MAX_VALUE;

        float size = fittingTextSize(getText(), width, height);
        if (size != getTextSize()) {
            mResizing = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            mResizing = false;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The largest size, from the original one down in 1 px steps to the minimum, at which the
     * text takes no more than maxLines lines and no more than the available height.
     */
    private float fittingTextSize(CharSequence text, int width, int height) {
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        if (text == null || text.length() == 0) {
            return mMaxTextSize;
        }
        int maxLines = getMaxLines() > 0 ? getMaxLines() : Integer.MAX_VALUE;
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        while (size > minSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
            if (layout.getLineCount() <= maxLines && layout.getHeight() <= height) {
                return size;
            }
            size -= 1f;
        }
        return Math.max(size, minSize);
    }
}
