package com.galtetia.premium;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.AccountHelper;
import com.galtetia.premium.framework.Pixel.AppPixel;

/**
 * E-mail and password login through AccountHelper, with Facebook and Apple sign-in beside it and
 * links to the forgotten-password and sign-up screens. AccountHelper shows login errors itself and
 * opens the next screen after a login.
 */
public class LoginActivity extends AppCompatActivity implements AccountHelper.AccountHelperDelegate {

    private EditText mEmail;
    private EditText mPassword;
    private Button btnLogin;
    private View mProgressView;

    /**
     * Blocks a second login while one is in flight; cleared when AccountHelper reports a failure.
     */
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mEmail = (EditText) findViewById(R.id.txtEmail);
        mPassword = (EditText) findViewById(R.id.txtPassword);
        mProgressView = findViewById(R.id.login_progress);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        BtnListener btnL = new BtnListener();
        btnLogin.setOnClickListener(btnL);
        ((Button) findViewById(R.id.btnForgotPasswordLink)).setOnClickListener(btnL);
        ((Button) findViewById(R.id.btnSignup)).setOnClickListener(btnL);
        ((Button) findViewById(R.id.btnFbLogin)).setOnClickListener(btnL);
        ((Button) findViewById(R.id.btnAppleLogin)).setOnClickListener(btnL);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "LoginActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AccountHelper.APPLE_REQUEST_CODE) {
            AccountHelper.SharedHelper(this).onAppleActivityResult(requestCode, resultCode, data);
        } else {
            AccountHelper.SharedHelper(this).onFacebookActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both fields are required. The e-mail is sent trimmed, the password as typed.
     */
    private void attemptLogin() {
        if (isSending) {
            return;
        }

        mEmail.setError(null);
        mPassword.setError(null);

        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();

        if (TextUtils.isEmpty(email)) {
            mEmail.setError(getString(R.string.error_field_required));
            mEmail.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.error_field_required));
            mPassword.requestFocus();
        } else {
            showProgress(true);
            AccountHelper helper = AccountHelper.SharedHelper(this);
            helper.setDelegate(this, this);
            helper.doLoginWithUsername(email, password);
        }
    }

    private void showProgress(boolean show) {
        isSending = show;
        btnLogin.setClickable(!show);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    class BtnListener implements View.OnClickListener {
        public void onClick(View view) {
            AccountHelper helper;
            switch (view.getId()) {
                case R.id.btnLogin:
                    attemptLogin();
                    break;
                case R.id.btnForgotPasswordLink:
                    startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
                    break;
                case R.id.btnSignup:
                    startActivity(new Intent(LoginActivity.this, SignupActivity.class));
                    break;
                case R.id.btnFbLogin:
                    helper = AccountHelper.SharedHelper(LoginActivity.this);
                    helper.setDelegate(LoginActivity.this, LoginActivity.this);
                    helper.doLoginWithFacebook();
                    break;
                case R.id.btnAppleLogin:
                    helper = AccountHelper.SharedHelper(LoginActivity.this);
                    helper.setDelegate(LoginActivity.this, LoginActivity.this);
                    helper.doLoginWithApple();
                    break;
            }
        }
    }

    // AccountHelper.AccountHelperDelegate
    @Override
    public void didLoginSuccess(AccountHelper helper) {
        // AccountHelper starts the next screen right after this call.
        finish();
    }

    @Override
    public void didLoginFailure(AccountHelper helper) {
        showProgress(false);
    }
}
