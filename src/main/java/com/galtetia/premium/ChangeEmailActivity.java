/*
 * Takes a new e-mail, checks it locally and sends it through AccountRequest, whose delegate
 * callbacks come back to this activity. isSending and the button's clickable state block a second
 * send until one of the two callbacks clears them. On success the in-memory member gets the new
 * address marked unconfirmed, and the token is replaced when the reply carries a non-empty one.
 * The profile is then saved and the activity finishes with RESULT_OK.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.AccountRequest;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;

/**
 * Changes the member's login e-mail through AccountRequest. The server answers with a new token,
 * which replaces the saved one. The result goes back to SettingFragment (CHANGE_EMAIL_REQUEST) as
 * RESULT_OK with the server's message in "message".
 */
public class ChangeEmailActivity extends AppCompatActivity implements AccountRequest.Delegate {

    /**
     * Created in onCreate with this activity as its delegate, so the success and error callbacks
     * both arrive here.
     */
    private AccountRequest mAccountRequest;
    private EditText mEmail;
    private Button btnChangeEmail;
    private boolean isSending = false;
    /**
     * Keeps the address that was sent, because the success callback receives only a message and a
     * token, not the address.
     */
    private String newEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mAccountRequest = new AccountRequest(this);
        mAccountRequest.mDelegate = this;

        ((TextView) findViewById(R.id.tvCurrentEmail)).setText(AppGlobal.mMember().mEmail);
        mEmail = (EditText) findViewById(R.id.txtEmail);

        btnChangeEmail = (Button) findViewById(R.id.btnChangeEmail);
        btnChangeEmail.setOnClickListener(new BtnListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ChangeEmailActivity");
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

    private void attemptChangeEmail() {
        if (isSending) {
            return;
        }

        mEmail.setError(null);
        // Trimmed, so surrounding spaces are neither checked nor sent.
        String email = mEmail.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            mEmail.setError(getString(R.string.error_field_required));
            mEmail.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getString(R.string.error_invalid_email));
            mEmail.requestFocus();
        } else if (email.equalsIgnoreCase(AppGlobal.mMember().mEmail)) {
            mEmail.setError(getString(R.string.error_same_email));
            mEmail.requestFocus();
        } else {
            // The flag and the unclickable button together hold off repeated taps until a callback
            // resets them.
            isSending = true;
            btnChangeEmail.setClickable(false);
            newEmail = email;
            mAccountRequest.doChangeEmail(email);
        }
    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String message, TokenInfo tokenInfo) {
        isSending = false;
        btnChangeEmail.setClickable(true);

        AppGlobal.mMember().mEmail = newEmail;
        // The new address has not been confirmed yet, so the confirmed flag is cleared along with
        // the change.
        AppGlobal.mMember().mEmailConfirmed = false;
        // The old token belongs to the old e-mail; the one handed out with the reply replaces it.
        if (tokenInfo != null && !tokenInfo.mAccessToken.isEmpty()) {
            AppGlobal.mMember().mTokenInfo = tokenInfo;
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(getApplicationContext());
        }
        // Saved after the token assignment, so the stored profile holds the new token too.
        Member.SaveProfile(getApplicationContext(), AppGlobal.mMember());

        Intent data = new Intent();
        // A blank message is left out, so the caller finds no "message" extra at all.
        if (message != null && !message.trim().isEmpty()) {
            data.putExtra("message", message);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int requestType, String errorDescrption, ETConnection.ConnectionErrorType errorType, int errorStatusCode) {
        isSending = false;
        btnChangeEmail.setClickable(true);
        // The focus returns to the e-mail field so the user can edit and try again.
        mEmail.requestFocus();

        // When GeneralHelper.isForceReLogin reports true for the error type, no alert is shown
        // here; otherwise the text built by showErrorMeesageWithType is shown with a single
        // confirm button.
        if (!GeneralHelper.isForceReLogin(this, errorType)) {
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorDescrption, errorType, this, request, requestType, errorStatusCode), null);
        }
    }

    class BtnListener implements View.OnClickListener {
        public void onClick(View view) {
            attemptChangeEmail();
        }
    }

    @Override
    public Resources getResources() {
        // Holds the font scale at 1.0 for this screen, in the same way as the other account
        // screens.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != (float) 1.0) {
            config.fontScale = (float) 1.0;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
