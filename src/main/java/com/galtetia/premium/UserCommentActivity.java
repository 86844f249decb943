/*
 * Collects a free-text comment and submits it through UserCommentRequest. A comeFrom extra of
 * "faq", in any letter case, switches the toolbar title and hides the description text. Otherwise
 * the description is shown, with a line limit chosen by locale. Confirming disables the menu item
 * and the text box, rejects blank input, then calls addComment. Both delegate callbacks re-enable
 * the controls: success shows a toast and closes the screen, while an error shows an alert and
 * keeps the screen open.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.UserCommentRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.plugin.AutoResizeTextView;

public class UserCommentActivity extends AppCompatActivity implements UserCommentRequest.Delegate {
    private UserCommentRequest mUserCommentRequest;
    private String comeFrom = "";
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title =  (TextView) findViewById(R.id.my_toolbar_title);
        Intent intent = getIntent();

        // Both checks are needed because a key that is present can still hold null, and comeFrom
        // must stay non-null for the equalsIgnoreCase calls below.
        if (intent.hasExtra("comeFrom") && intent.getStringExtra("comeFrom") != null) {
            comeFrom = intent.getStringExtra("comeFrom");
        }

        // equalsIgnoreCase makes "FAQ" and "Faq" take this branch too.
        if (comeFrom.equalsIgnoreCase("faq")) {
            toolbar_title.setText(getResources().getString(R.string.faq_ask_other_question));
        } else {
            toolbar_title.setText(getResources().getString(R.string.user_comment));
        }

        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        AutoResizeTextView mDesc = (AutoResizeTextView) findViewById(R.id.tvTextDesc);

        if (comeFrom.equalsIgnoreCase("faq")) {
            mDesc.setVisibility(View.GONE);
        } else {
            mDesc.setVisibility(View.VISIBLE);
            mDesc.setText(getResources().getString(R.string.user_cm_desc));

            // The locale string is lowercased before comparing. For example, en_US matches and
            // gets two lines, while zh_HK or en_GB gets one.
            if (LocalizationHelper.CurrentAppLocale.toString().toLowerCase().equals("en_us")) {
                mDesc.setMaxLines(2);
            } else {
                mDesc.setMaxLines(1);
            }
        }

        mUserCommentRequest = new UserCommentRequest(this);
        mUserCommentRequest.mDelegate = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "UserCommentActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        // The menu is kept so that attemptAddUserComment and both callbacks can toggle the confirm
        // item. They rely on onCreateOptionsMenu having already run.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_confirm:
                attemptAddUserComment();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void attemptAddUserComment() {

        // The item and the box are disabled before validation so that a second tap cannot send a
        // duplicate comment while a request is pending.
        mMenu.findItem(R.id.action_confirm).setEnabled(false);
        EditText mContent = (EditText) findViewById(R.id.txtContent);
        mContent.setEnabled(false);

        // Store values at the time of the comment attempt.
        String info = String.valueOf(mContent.getText()).trim();

        // Any error left over from an earlier attempt is cleared first, so only the current check
        // can mark the field.
        mContent.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Because the text was trimmed, input made only of spaces counts as empty and is rejected
        // here.
        if (TextUtils.isEmpty(info)) {
            mContent.setError(getString(R.string.error_field_required));
            focusView = mContent;
            cancel = true;
        }

        // On the cancel path no request is sent, so no callback will re-enable the controls. They
        // must be re-enabled here.
        if (cancel) {
            focusView.requestFocus();
            mMenu.findItem(R.id.action_confirm).setEnabled(true);
            mContent.setEnabled(true);
        } else {
            // The controls stay disabled until one of the two delegate callbacks below runs.
            mUserCommentRequest.addComment(info);
        }

    }

    @Override
    public void didUserCommentRequest_AddCommentFinished(String message) {
        mMenu.findItem(R.id.action_confirm).setEnabled(true);
        ((EditText) findViewById(R.id.txtContent)).setEnabled(true);

        // A null or blank server message falls back to the sd_success string. Otherwise the
        // server's text is shown as is.
        Toast.makeText(this, message == null || message.trim().isEmpty() ? getResources().getString(R.string.sd_success) : message, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void didUserCommentRequest_Error(UserCommentRequest sender, int id, String msg, ETConnection.ConnectionErrorType errorType, int httpStatusCode) {
        // The controls are re-enabled and the box refocused so the user can edit the comment and
        // retry.
        mMenu.findItem(R.id.action_confirm).setEnabled(true);
        ((EditText) findViewById(R.id.txtContent)).setEnabled(true);
        ((EditText) findViewById(R.id.txtContent)).requestFocus();

        if (!GeneralHelper.isForceReLogin(this, errorType)) {
            msg = AppGlobal.showErrorMeesageWithType(this, msg, errorType, this, sender, id, httpStatusCode);
            AppGlobal.showAlertConfirmOnly(this, msg, null);
        }
    }

    @Override
    public Resources getResources() {
        // This applies the same font-scale reset as the other screens, pinning fontScale to 1 only
        // when it differs.
        final Resources res = super.getResources();
        Configuration configuration = res.getConfiguration();
        if (configuration.fontScale != 1) { //1 - default font size
            configuration.fontScale = 1;
            DisplayMetrics metrics = res.getDisplayMetrics();
            res.updateConfiguration(configuration, metrics);
        }
        return res;
    }
}
