/*
 * Builds a terms-of-service or privacy page at runtime by stacking TextViews inside the layout's
 * RelativeLayout instead of declaring them in XML. The "type" argument set by newInstance chooses
 * which set of string resources initTerms loads. Each addTextView overload creates one row, places
 * it below the view whose ID it is given, and returns the ID of the view it added. initTerms
 * threads that ID through every call, so the rows form a single vertical chain. Section headings
 * are tinted with a span and added without a number, while the lines under them are numbered from
 * 1 by the two-view overload.
 */
package com.galtetia.premium;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galtetia.premium.framework.ui.id.ViewIDGenerater;

/**
 * The fragment keeps no state besides its root view; everything shown is rebuilt from resources
 * and arguments each time onCreateView runs.
 */
public class TermsFragment extends BaseFragment {

    /**
     * Holds the root inflated by onCreateView; initTerms receives that root as a parameter rather
     * than reading this field.
     */
    private View view;

    /**
     * Argument values compared in initTerms; only the service value is tested, so any string other
     * than "0" selects the privacy text.
     */
    public static final String TermsType_Service = "0";
    public static final String TermsType_Privacy = "1";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the type in the arguments Bundle under "type", the key initTerms reads back.
     * Arguments survive fragment recreation by the framework, unlike constructor parameters.
     */
    public static TermsFragment newInstance(String type) {
        TermsFragment fragment = new TermsFragment();

        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Inflates without attaching to the container, since the fragment framework attaches the
     * returned view itself, and fills it before returning so the page is complete on first
     * display.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.view = inflater.inflate(R.layout.fragment_terms, container, false);

        initTerms(this.view);

        return this.view;
    }

    /**
     * Reads the type, turns each string resource into a spannable, then appends rows in reading
     * order. The calls must stay in this order, because each row is placed below the one added
     * just before it.
     */
    private void initTerms(View view) {

        // The progress overlay is shown at the start and hidden at the end of this same
        // synchronous call.
        View progress_layout = view.findViewById(R.id.progress_layout);
        progress_layout.setVisibility(View.VISIBLE);

        RelativeLayout relativeLayout = view.findViewById(R.id.rlContext);
        // Zero means there is no previous row yet. The addTextView overloads only add a BELOW rule
        // for values greater than zero, so the first row sits at the top of the RelativeLayout.
        int nextTextViewId = 0;

        // A missing "type" argument falls back to "0", which shows the service terms.
        if (getArguments().getString("type", "0").equals(TermsType_Service)) {
            SpannableString terms_0_0 = new SpannableString(getResources().getString(R.string.terms_0_0));
            SpannableString terms_0_1 = new SpannableString(getResources().getString(R.string.terms_0_1));

            // Heading strings are the only ones given a span below; the other lines are shown with
            // the view's own text color.
            Spannable terms_1_0 = new SpannableString(getResources().getString(R.string.terms_1_0));
            SpannableString terms_1_1 = new SpannableString(getResources().getString(R.string.terms_1_1));
            SpannableString terms_1_2 = new SpannableString(getResources().getString(R.string.terms_1_2));
            SpannableString terms_1_3 = new SpannableString(getResources().getString(R.string.terms_1_3));
            SpannableString terms_1_4 = new SpannableString(getResources().getString(R.string.terms_1_4));
            SpannableString terms_1_5 = new SpannableString(getResources().getString(R.string.terms_1_5));
            SpannableString terms_1_6 = new SpannableString(getResources().getString(R.string.terms_1_6));

            Spannable terms_2_0 = new SpannableString(getResources().getString(R.string.terms_2_0));
            SpannableString terms_2_1 = new SpannableString(getResources().getString(R.string.terms_2_1));
            SpannableString terms_2_2 = new SpannableString(getResources().getString(R.string.terms_2_2));
            SpannableString terms_2_3 = new SpannableString(getResources().getString(R.string.terms_2_3));

            Spannable terms_3_0 = new SpannableString(getResources().getString(R.string.terms_3_0));
            SpannableString terms_3_1 = new SpannableString(getResources().getString(R.string.terms_3_1));
            SpannableString terms_3_2 = new SpannableString(getResources().getString(R.string.terms_3_2));
            SpannableString terms_3_3 = new SpannableString(getResources().getString(R.string.terms_3_3));
            SpannableString terms_3_4 = new SpannableString(getResources().getString(R.string.terms_3_4));
            SpannableString terms_3_5 = new SpannableString(getResources().getString(R.string.terms_3_5));
            SpannableString terms_3_6 = new SpannableString(getResources().getString(R.string.terms_3_6));
            SpannableString terms_3_7 = new SpannableString(getResources().getString(R.string.terms_3_7));
            SpannableString terms_3_8 = new SpannableString(getResources().getString(R.string.terms_3_8));
            SpannableString terms_3_9 = new SpannableString(getResources().getString(R.string.terms_3_9));

            Spannable terms_4_0 = new SpannableString(getResources().getString(R.string.terms_4_0));
            SpannableString terms_4_1 = new SpannableString(getResources().getString(R.string.terms_4_1));
            SpannableString terms_4_2 = new SpannableString(getResources().getString(R.string.terms_4_2));
            SpannableString terms_4_3 = new SpannableString(getResources().getString(R.string.terms_4_3));
            SpannableString terms_4_4 = new SpannableString(getResources().getString(R.string.terms_4_4));
            SpannableString terms_4_5 = new SpannableString(getResources().getString(R.string.terms_4_5));
            SpannableString terms_4_6 = new SpannableString(getResources().getString(R.string.terms_4_6));

            Spannable terms_5_0 = new SpannableString(getResources().getString(R.string.terms_5_0));
            SpannableString terms_5_1 = new SpannableString(getResources().getString(R.string.terms_5_1));

            Spannable terms_6_0 = new SpannableString(getResources().getString(R.string.terms_6_0));
            SpannableString terms_6_1 = new SpannableString(getResources().getString(R.string.terms_6_1));

            Spannable terms_7_0 = new SpannableString(getResources().getString(R.string.terms_7_0));
            SpannableString terms_7_1 = new SpannableString(getResources().getString(R.string.terms_7_1));
            SpannableString terms_7_2 = new SpannableString(getResources().getString(R.string.terms_7_2));

            // Each heading gets a color span covering its whole length, from 0 to length().
            // SPAN_EXCLUSIVE_EXCLUSIVE means text inserted later at either end would not take the
            // color. The color is looked up again for each span.
            terms_1_0.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.textColorPrimary)), 0, terms_1_0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            terms_2_0.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.textColorPrimary)), 0, terms_2_0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            terms_3_0.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.textColorPrimary)), 0, terms_3_0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            terms_4_0.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.textColorPrimary)), 0, terms_4_0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            terms_5_0.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.textColorPrimary)), 0, terms_5_0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            terms_6_0.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.textColorPrimary)), 0, terms_6_0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            terms_7_0.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.textColorPrimary)), 0, terms_7_0.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The first row gets a top margin of 10 raw pixels, because setMargins takes pixels,
            // not dp. Every later row passes 0 and sits flush under the row before it.
            nextTextViewId = addTextView(terms_0_0, relativeLayout, nextTextViewId, 10);
            nextTextViewId = addTextView(terms_0_1, relativeLayout, nextTextViewId, 0);

            // Headings use the overload without a number, so they start at the left margin, while
            // numbered lines are shifted right by their number label.
            nextTextViewId = addTextView(terms_1_0, relativeLayout, nextTextViewId, 0);
            // Numbering restarts at 1 in every section and is passed by hand. For example,
            // inserting a line after terms_1_2 means changing the 3, 4, 5 and 6 on the next four
            // calls to 4, 5, 6 and 7.
            nextTextViewId = addTextView(1, terms_1_1, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(2, terms_1_2, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(3, terms_1_3, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(4, terms_1_4, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(5, terms_1_5, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(6, terms_1_6, relativeLayout, nextTextViewId, 0);

            nextTextViewId = addTextView(terms_2_0, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(1, terms_2_1, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(2, terms_2_2, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(3, terms_2_3, relativeLayout, nextTextViewId, 0);

            nextTextViewId = addTextView(terms_3_0, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(1, terms_3_1, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(2, terms_3_2, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(3, terms_3_3, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(4, terms_3_4, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(5, terms_3_5, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(6, terms_3_6, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(7, terms_3_7, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(8, terms_3_8, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(9, terms_3_9, relativeLayout, nextTextViewId, 0);

            nextTextViewId = addTextView(terms_4_0, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(1, terms_4_1, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(2, terms_4_2, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(3, terms_4_3, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(4, terms_4_4, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(5, terms_4_5, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(6, terms_4_6, relativeLayout, nextTextViewId, 0);

            nextTextViewId = addTextView(terms_5_0, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(1, terms_5_1, relativeLayout, nextTextViewId, 0);

            nextTextViewId = addTextView(terms_6_0, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(1, terms_6_1, relativeLayout, nextTextViewId, 0);

            nextTextViewId = addTextView(terms_7_0, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(1, terms_7_1, relativeLayout, nextTextViewId, 0);
            // The returned ID is stored, but nothing is placed after it, so this row ends the
            // chain.
            nextTextViewId = addTextView(2, terms_7_2, relativeLayout, nextTextViewId, 0);
        } else {
            SpannableString privacy_0_1 = new SpannableString(getResources().getString(R.string.privacy_0_1));
            SpannableString privacy_0_2 = new SpannableString(getResources().getString(R.string.privacy_0_2));
            SpannableString privacy_0_3 = new SpannableString(getResources().getString(R.string.privacy_0_3));
            SpannableString privacy_0_4 = new SpannableString(getResources().getString(R.string.privacy_0_4));
            SpannableString privacy_0_5 = new SpannableString(getResources().getString(R.string.privacy_0_5));
            SpannableString privacy_0_6 = new SpannableString(getResources().getString(R.string.privacy_0_6));
            SpannableString privacy_0_7 = new SpannableString(getResources().getString(R.string.privacy_0_7));

            nextTextViewId = addTextView(1, privacy_0_1, relativeLayout, nextTextViewId, 10);
            nextTextViewId = addTextView(2, privacy_0_2, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(3, privacy_0_3, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(4, privacy_0_4, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(5, privacy_0_5, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(6, privacy_0_6, relativeLayout, nextTextViewId, 0);
            nextTextViewId = addTextView(7, privacy_0_7, relativeLayout, nextTextViewId, 0);
        }

        // GONE removes the overlay from layout rather than only making it invisible.
        progress_layout.setVisibility(View.GONE);
    }

    /**
     * Adds a single full-width-text row: left-aligned to the parent, with the Value_10dp dimension
     * on both sides, and placed below nextTextViewId when that ID is positive. Returns the new
     * view's ID so the caller can chain the next row under it.
     */
    public int addTextView(Spannable spannable, ViewGroup viewGroup, int nextTextViewId, int margin_Top) {
        TextView textView = new TextView(getContext());
        // The ID must be set before the view is returned, because the next row's BELOW rule refers
        // to this view by ID.
        textView.setId(ViewIDGenerater.generateViewId());
        // The whole view's text color is set as well as any span, so lines without a span still
        // use textColorPrimary.
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary));
        textView.setText(spannable);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // getDimension returns a float in pixels for the current density, and the cast drops the
        // fraction. Only the left and right margins use it; the top margin is the caller's raw
        // pixel value and the bottom is always 0.
        params.setMargins((int) getContext().getResources().getDimension(R.dimen.Value_10dp), margin_Top, (int) getContext().getResources().getDimension(R.dimen.Value_10dp), 0);
        // ALIGN_PARENT_LEFT pins the row to the left edge whatever is above it, so only the
        // vertical position depends on the chain.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // When nextTextViewId is 0, as for the first row, no BELOW rule is added and the row
        // aligns to the top of the parent.
        if (nextTextViewId > 0)  {
            params.addRule(RelativeLayout.BELOW, nextTextViewId);
        }

        viewGroup.addView(textView, params);

        return textView.getId();
    }

    /**
     * Adds a numbered row as two views: a label such as "3. " at the left edge, and the text
     * placed RIGHT_OF that label. Both get the same BELOW anchor and top margin so their first
     * lines line up. Returns the ID of the text view, not the label, so the next row goes below
     * the text, which can wrap to more lines than the one-line label.
     */
    public int addTextView(int number, Spannable spannable, ViewGroup viewGroup, int nextTextViewId, int margin_Top) {

        TextView textView_number = new TextView(getContext());
        textView_number.setId(ViewIDGenerater.generateViewId());
        textView_number.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary));
        // Concatenation turns the number into the label text; for example, number 3 gives "3. ".
        textView_number.setText(number + ". ");

        RelativeLayout.LayoutParams params_textView_number = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The label has only a left margin. Because the text view's left margin is 0, the gap
        // between number and text comes only from the trailing space in the label.
        params_textView_number.setMargins((int) getContext().getResources().getDimension(R.dimen.Value_10dp), margin_Top, 0, 0);
        params_textView_number.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        if (nextTextViewId > 0)  {
            params_textView_number.addRule(RelativeLayout.BELOW, nextTextViewId);
        }

        viewGroup.addView(textView_number, params_textView_number);

        TextView textView = new TextView(getContext());
        textView.setId(ViewIDGenerater.generateViewId());
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary));
        textView.setText(spannable);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The right margin keeps wrapped text away from the parent's edge, and the left margin of
        // 0 starts the text right after the label.
        params.setMargins(0, margin_Top, (int) getContext().getResources().getDimension(R.dimen.Value_10dp), 0);
        // This rule needs the label's ID, which is why the label is given its ID when it is
        // created.
        params.addRule(RelativeLayout.RIGHT_OF, textView_number.getId());

        if (nextTextViewId > 0)  {
            params.addRule(RelativeLayout.BELOW, nextTextViewId);
        }

        viewGroup.addView(textView, params);

        return textView.getId();
    }
}
