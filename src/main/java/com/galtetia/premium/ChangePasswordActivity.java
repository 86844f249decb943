/*
 * Checks the current password and the new password typed twice, then sends both through
 * AccountRequest, whose callbacks come back to this activity. isSending and the button's clickable
 * state allow one request at a time. On success a non-cancelable dialog shows the server's
 * message, or a local one, and its Confirm button closes the screen. On failure the fields stay as
 * typed for another attempt.
 */
package com.galtetia.premium;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.AccountRequest;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;

/**
 * Changes the login password: the current password and the new one typed twice. The fields are
 * checked here first; the server then checks the current password.
 */
public class ChangePasswordActivity extends AppCompatActivity implements AccountRequest.Delegate {

    /**
     * Used for the length check and passed as the argument of the error text, so both stay in
     * step.
     */
    public static final int PASSWORD_MIN_LENGTH = 6;

    private AccountRequest mAccountRequest;
    /**
     * The three fields are checked in onClick order from bottom to top.
     */
    private EditText mOldPassword, mNewPassword, mConfirmPassword;
    private Button btnChangePassword;
    /**
     * Set before a send and cleared in both callbacks; while it is true, taps are ignored.
     */
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mAccountRequest = new AccountRequest(this);
        mAccountRequest.mDelegate = this;

        mOldPassword = (EditText) findViewById(R.id.txtOldPassword);
        mNewPassword = (EditText) findViewById(R.id.txtNewPassword);
        mConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);

        btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(new BtnListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ChangePasswordActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks the fields from the bottom up so the focus ends on the first field in error.
     */
    private void attemptChangePassword() {
        if (isSending) {
            return;
        }

        mOldPassword.setError(null);
        mNewPassword.setError(null);
        mConfirmPassword.setError(null);

        // The passwords are not trimmed, so spaces count toward the length and the match.
        String oldPassword = mOldPassword.getText().toString();
        String newPassword = mNewPassword.getText().toString();
        String confirmPassword = mConfirmPassword.getText().toString();

        View focusView = null;

        // A later check on the same field replaces this error: an empty confirm that differs from
        // the new password ends up showing only the required message.
        if (!confirmPassword.equals(newPassword)) {
            mConfirmPassword.setError(getString(R.string.error_password_not_match));
            focusView = mConfirmPassword;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            mConfirmPassword.setError(getString(R.string.error_field_required));
            focusView = mConfirmPassword;
        }
        // An empty new password also fails this length test, and the empty check below then
        // replaces the message with the required one.
        if (newPassword.length() < PASSWORD_MIN_LENGTH) {
            mNewPassword.setError(getString(R.string.error_invalid_password, PASSWORD_MIN_LENGTH));
            focusView = mNewPassword;
        }
        if (TextUtils.isEmpty(newPassword)) {
            mNewPassword.setError(getString(R.string.error_field_required));
            focusView = mNewPassword;
        }
        // The last check to fail sets the focus: with the old password empty and the new password
        // "abc", errors appear on both, and the focus lands on the old password.
        if (TextUtils.isEmpty(oldPassword)) {
            mOldPassword.setError(getString(R.string.error_field_required));
            focusView = mOldPassword;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            isSending = true;
            btnChangePassword.setClickable(false);
            // Both passwords are sent as typed; whether the old one is correct is decided by the
            // server and arrives in one of the two callbacks.
            mAccountRequest.doChangePassword(oldPassword, newPassword);
        }
    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String message) {
        isSending = false;
        btnChangePassword.setClickable(true);

        // A null or blank server message falls back to the local success string.
        if (message == null || message.trim().isEmpty()) {
            message = getString(R.string.change_password_success);
        }
        // The dialog cannot be cancelled, so the only way out is Confirm, which finishes the
        // activity.
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int requestType, String errorDescrption, ETConnection.ConnectionErrorType errorType, int errorStatusCode) {
        isSending = false;
        btnChangePassword.setClickable(true);
        // The focus moves to the current-password field, since the server's check on it is what
        // usually fails here.
        mOldPassword.requestFocus();

        // When isForceReLogin reports true for the error type, no alert is shown; otherwise the
        // formatted error is shown with a single confirm button.
        if (!GeneralHelper.isForceReLogin(this, errorType)) {
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorDescrption, errorType, this, request, requestType, errorStatusCode), null);
        }
    }

    class BtnListener implements View.OnClickListener {
        public void onClick(View view) {
            attemptChangePassword();
        }
    }

    @Override
    public Resources getResources() {
        // Resets the font scale to 1.0 whenever it differs, so this screen's text ignores the
        // system text size.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != (float) 1.0) {
            config.fontScale = (float) 1.0;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
