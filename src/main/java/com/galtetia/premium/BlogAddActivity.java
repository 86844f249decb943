/*
 * Lets the user write and post a blog entry, returning the trimmed text to the caller with
 * RESULT_OK once the post succeeds. Tapping confirm disables the menu item and the text field,
 * then hands the text to BlogRequest. The activity is the delegate of both BlogRequest and
 * AccountRequest, so their callbacks re-enable the inputs and report the result. A particular
 * error opens a full-screen popup asking the user to confirm their email. From that popup the user
 * can resend the confirmation through AccountRequest, and a successful resend saves the returned
 * token and email to the stored member profile.
 */
package com.galtetia.premium;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.AccountRequest;
import com.galtetia.premium.content.Blog;
import com.galtetia.premium.content.BlogRequest;
import com.galtetia.premium.content.DataLoader;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;

import java.util.ArrayList;

public class BlogAddActivity extends AppCompatActivity implements BlogRequest.Delegate, AccountRequest.Delegate {

    /**
     * Set in onCreateOptionsMenu; attemptAddBlog and both blog callbacks read the confirm item
     * from it, so they rely on the menu having been created first.
     */
    private Menu mMenu;
    private BlogRequest mBlogRequest;
    private AccountRequest mAccountRequest;
    /**
     * The email-confirmation popup, held in a field so the resend callbacks and onDestroy can
     * reach it after didBlogRequest_Error returns.
     */
    private PopupWindow pw;
    /**
     * Holds the address sent with a resend request until the success callback stores it or an
     * error-type-7 reply clears it.
     */
    private String newEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitle = (TextView) findViewById(R.id.my_toolbar_title);
        mTitle.setText(getResources().getString(R.string.mood_share));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        TextView tvTextDesc = ((TextView) findViewById(R.id.tvTextDesc));
        tvTextDesc.setText(getResources().getString(R.string.add_blog_hint));

        // The layout is shared with another screen, so its reply hint is hidden here.
        findViewById(R.id.cs_reply_hint).setVisibility(View.GONE);

        // Each request gets this activity as its delegate, which is how the did... callbacks below
        // are reached.
        mBlogRequest = new BlogRequest(this);
        mBlogRequest.mDelegate = this;
        mAccountRequest = new AccountRequest(this);
        mAccountRequest.mDelegate = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "BlogAddActivity");
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the popup's window from staying attached to a destroyed activity.
        if (pw != null && pw.isShowing()) {
            pw.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        mMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_confirm:
                attemptAddBlog();
                return true;
            case android.R.id.home:
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void attemptAddBlog() {
        // The item and field stay disabled while a post is in flight; only the empty-text branch
        // below, didBlogRequest_AddBlogFinished and didBlogRequest_Error turn them back on, which
        // prevents a double post.
        mMenu.findItem(R.id.action_confirm).setEnabled(false);
        EditText etcBlog = (EditText) findViewById(R.id.txtContent);
        etcBlog.setEnabled(false);
        // Trimming means text made only of spaces or newlines counts as empty and gets the
        // required-field error instead of being sent.
        String strBlog = String.valueOf(etcBlog.getText()).trim();
        etcBlog.setError(null);

        if (TextUtils.isEmpty(strBlog)) {
            etcBlog.setError(getString(R.string.error_field_required));
            etcBlog.requestFocus();
            mMenu.findItem(R.id.action_confirm).setEnabled(true);
            etcBlog.setEnabled(true);
        } else {
            mBlogRequest.addBlog(strBlog);
        }
    }

    @Override
    public void didBlogRequest_AddBlogFinished(String strSuccess) {
        // Clears the data stored under the user's own blog-listing key, so that cached list isn't
        // reused after this post.
        DataLoader.SharedLoader(this).clearDataWithKey("kType_BlogListing_MySelf");
        mMenu.findItem(R.id.action_confirm).setEnabled(true);
        ((EditText) findViewById(R.id.txtContent)).setEnabled(true);
        // A null or blank server message falls back to the local success string.
        if (strSuccess == null || strSuccess.trim().isEmpty())
            strSuccess = getResources().getString(R.string.add_blog_success_msg);
        Toast.makeText(getApplicationContext(), strSuccess, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();
        // The field is never cleared, so it still holds the posted text, which is trimmed again
        // for the caller.
        intent.putExtra("blogContent", String.valueOf(((EditText)findViewById(R.id.txtContent)).getText()).trim());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Listing, latest-blog and remove results are not used on this screen.
     */
    @Override
    public void didBlogRequest_GetListFinished(BlogRequest blogRequest, ArrayList<Blog> userBlogs, String nextPage, boolean isForceReload) {

    }

    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog blog) {

    }

    @Override
    public void didBlogRequest_RemoveBlogFinished(String strSuccess) {

    }

    @Override
    public void didBlogRequest_Error(BlogRequest blogRequest, int error_type, String error_message, int error_no,
                                     int error_code, ETConnection.ConnectionErrorType connectionError, int status_code) {
        // Error type 3 with error code 5 is the email-not-confirmed case; the popup is skipped
        // when the activity is finishing, but the toast below still shows.
        if(error_type == 3 && error_code == 5 ){
            if(!isFinishing()) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.email_confirm_reminder_popup,
                        null, false);
                // -1 for width and height is MATCH_PARENT, so the popup covers the window; passing
                // true makes it focusable so it can receive the back key.
                pw = new PopupWindow(layout, -1, -1, true);
                pw.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                ((TextView) layout.findViewById(R.id.txtEmail)).setText(AppGlobal.mMember().mEmail);
                Button btnResend = ((Button) layout.findViewById(R.id.btnResend));
                btnResend.setFocusable(true);
                btnResend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button btnPopReSend = ((Button) pw.getContentView().findViewById(R.id.btnResend));
                        btnPopReSend.setEnabled(false);
                        // Kept in newEmail so the success callback can store the address that was
                        // actually sent.
                        newEmail = ((TextView) pw.getContentView().findViewById(R.id.txtEmail)).getText().toString();
                        mAccountRequest.doResendEmailConfirmation(newEmail);
                    }
                });

                ImageButton btnClosePopup = ((ImageButton) layout.findViewById(R.id.btnClose));
                btnClosePopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pw.dismiss();
                    }
                });

                // Tapping the dimmed background outside the card closes the popup.
                LinearLayout linearLayoutBackground = ((LinearLayout) layout.findViewById(R.id.popup_bg));
                linearLayoutBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pw.dismiss();
                    }
                });
                LinearLayout linearLayoutParent = ((LinearLayout) layout.findViewById(R.id.popup_parent));
                // Setting any listener, even null, makes the card clickable, so taps inside it are
                // consumed instead of falling through to the background that dismisses.
                linearLayoutParent.setOnClickListener(null);

                String mQAStr = getResources().getString(R.string.email_confirm_popup_qa);
                String strPush = getResources().getString(R.string.email_confirm_popup_qa_push);
                int pushLength = strPush.length();
                // The push text must occur inside mQAStr for the spans below to be placed; for
                // example "Need help? Tap here" with push text "Tap here" gives startindex 11 and
                // a span from 11 to 19.
                int startindex = mQAStr.indexOf(strPush);
                SpannableString ss = new SpannableString(mQAStr);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        Intent toShowQnA = new Intent(BlogAddActivity.this, FAQAnsActivity.class);
                        // Second arguments are fallbacks passed to getEmailConfirmFAQ alongside
                        // each key.
                        toShowQnA.putExtra("question", AppGlobal.getEmailConfirmFAQ("question", "Question"));
                        toShowQnA.putExtra("questionKey", AppGlobal.getEmailConfirmFAQ("questionKey", "7"));
                        startActivity(toShowQnA);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        super.updateDrawState(ds);
                    }
                };
                ss.setSpan(clickableSpan, startindex, startindex + pushLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorAccent));
                ss.setSpan(foregroundColorSpan, startindex, startindex+pushLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                UnderlineSpan underlineSpan = new UnderlineSpan();
                ss.setSpan(underlineSpan, startindex, startindex+pushLength, 0);
                ((TextView) layout.findViewById(R.id.tvConfirmQA)).setText(ss);
                ((TextView) layout.findViewById(R.id.tvConfirmQA)).setMovementMethod(LinkMovementMethod.getInstance());

                // Touch-mode focus lets the content view get key events, so back closes the popup;
                // the listener returns true for every key, consuming them all.
                pw.getContentView().setFocusableInTouchMode(true);
                pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            pw.dismiss();
                        }
                        return true;
                    }
                });
            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.add_blog_email_confirm_alert), Toast.LENGTH_LONG).show();
        }
        // Runs for every error, popup or not, so the user can edit and retry.
        mMenu.findItem(R.id.action_confirm).setEnabled(true);
        ((EditText) findViewById(R.id.txtContent)).setEnabled(true);
        ((EditText) findViewById(R.id.txtContent)).requestFocus();
        // The alerts below show only when isForceReLogin returns false for this connection error.
        if (!GeneralHelper.isForceReLogin(this, connectionError)) {
            // has specific handler, for this message and functions.
            if (error_type == 3 && error_no == 1) {
                AppGlobal.showAlertConfirmOnly(
                        this,
                        AppGlobal.showErrorMeesageWithType(this, error_message, connectionError, this, blogRequest,
                                error_type, status_code),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the alert opens the payment plan screen and closes
                                // this one without setting a result.
                                Intent paymentPlanActivity = new Intent(BlogAddActivity.this, PaymentPlanActivity.class);
                                startActivity(paymentPlanActivity);
                                finish();
                            }
                        });
            } else if (error_type == 3 && error_code == 5) {
                // already handled by the email confirmation popup above
            }
            else {
                AppGlobal.showAlertConfirmOnly(
                        this,
                        AppGlobal.showErrorMeesageWithType(this, error_message, connectionError, this, blogRequest,
                                error_type, status_code),
                        null
                );
            }
        }
    }

    @Override
    public void didAccountRequest_SignUpFinished(String result) {

    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo newTokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String result) {

    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String result) {

    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String result, TokenInfo newTokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String result, TokenInfo newTokenInfo) {

    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String result, TokenInfo newTokenInfo) {
        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        // The profile is updated only when a token with a non-empty access token comes back;
        // otherwise the toast shows and the popup simply closes.
        if(newTokenInfo!=null && !newTokenInfo.mAccessToken.isEmpty()){
            AppGlobal.mMember().mEmail = newEmail;
            AppGlobal.mMember().mTokenInfo = newTokenInfo;
            // The token is stored in the member, set as the selected token and saved, and the
            // profile is saved as well.
            TokenHelper.Selected_TokenInfo = newTokenInfo;
            TokenHelper.SaveSelectedToken(getApplicationContext());
            Member.SaveProfile(getApplicationContext(), AppGlobal.mMember());
            newEmail = "";
        }
        // Reached only after a resend started from the popup, so pw has already been set.
        pw.dismiss();
    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member updatedMember, String result, boolean isFromLogin) {

    }

    @Override
    public void didAccountRequest_Error(AccountRequest accountRequest, int error_type, String error_message,
                                        ETConnection.ConnectionErrorType connectionError, int status_code) {
        // Error type 7 re-enables the popup's resend button so the user can try again, and drops
        // the pending address.
        if(error_type == 7){
            if(pw!=null && pw.isShowing()){
                ((Button) pw.getContentView().findViewById(R.id.btnResend)).setEnabled(true);
            }
            newEmail = "";
        }
        if (!GeneralHelper.isForceReLogin(this, connectionError)) {
            AppGlobal.showAlertConfirmOnly(
                    this,
                    AppGlobal.showErrorMeesageWithType(this, error_message, connectionError, this, accountRequest,
                            error_type, status_code),
                    null
            );
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Forces a font scale of 1 on every call, so for example a system text size of 1.3 is
        // reset and this screen's text is not enlarged.
        if (config.fontScale != 1) {
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
