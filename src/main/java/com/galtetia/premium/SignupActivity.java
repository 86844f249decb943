package com.galtetia.premium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.AccountHelper;
import com.galtetia.premium.framework.Pixel.AppPixel;

/**
 * Registration: e-mail, password, display name, gender (picked in TypeSelectionActivity "gender")
 * and birthday (picked in CalendarActivity), sent through AccountHelper.doSignUp. AccountHelper
 * logs the new member in and opens the photo upload step. Facebook and Apple sign-in register a
 * new member too. The terms and privacy texts open in TermsActivity.
 */
public class SignupActivity extends AppCompatActivity implements AccountHelper.AccountHelperDelegate {

    private static final int REQUEST_GENDER = 1;
    private static final int REQUEST_BIRTHDAY = 2;

    private EditText mEmail;
    private EditText mPassword;
    private EditText mName;
    private TextView mGender;
    private TextView mBirthday;
    private Button btnSignup;
    private View mProgressView;

    /**
     * The gender key ("male" / "female") that is posted; mGender shows its label.
     */
    private String mGenderKey = "";
    /**
     * yyyy-MM-dd, as CalendarActivity returns it.
     */
    private String mBirthdayValue = "";

    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mEmail = (EditText) findViewById(R.id.txtEmail);
        mPassword = (EditText) findViewById(R.id.txtPassword);
        mName = (EditText) findViewById(R.id.txtName);
        mGender = (TextView) findViewById(R.id.tvGender);
        mBirthday = (TextView) findViewById(R.id.tvBirthday);
        mProgressView = findViewById(R.id.signup_progress);
        btnSignup = (Button) findViewById(R.id.btnSignup);

        BtnListener btnL = new BtnListener();
        btnSignup.setOnClickListener(btnL);
        mGender.setOnClickListener(btnL);
        mBirthday.setOnClickListener(btnL);
        ((Button) findViewById(R.id.btnTerms)).setOnClickListener(btnL);
        ((Button) findViewById(R.id.btnPrivacy)).setOnClickListener(btnL);
        ((Button) findViewById(R.id.btnFbLogin)).setOnClickListener(btnL);
        ((Button) findViewById(R.id.btnAppleLogin)).setOnClickListener(btnL);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "SignupActivity");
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
        if (requestCode == REQUEST_GENDER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                mGenderKey = data.getStringExtra("typeKey");
                mGender.setText(data.getStringExtra("typeVal"));
                mGender.setError(null);
            }
        } else if (requestCode == REQUEST_BIRTHDAY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                mBirthdayValue = data.getStringExtra("birthday");
                mBirthday.setText(mBirthdayValue);
                mBirthday.setError(null);
            }
        } else if (requestCode == AccountHelper.APPLE_REQUEST_CODE) {
            AccountHelper.SharedHelper(this).onAppleActivityResult(requestCode, resultCode, data);
        } else {
            AccountHelper.SharedHelper(this).onFacebookActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Every field is required; the first empty one gets the error and the focus.
     */
    private void attemptSignup() {
        if (isSending) {
            return;
        }

        TextView[] fields = {mEmail, mPassword, mName, mGender, mBirthday};
        for (TextView field : fields) {
            field.setError(null);
        }

        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        String name = mName.getText().toString().trim();

        TextView missing = null;
        if (TextUtils.isEmpty(email)) {
            missing = mEmail;
        } else if (TextUtils.isEmpty(password)) {
            missing = mPassword;
        } else if (TextUtils.isEmpty(name)) {
            missing = mName;
        } else if (TextUtils.isEmpty(mGenderKey)) {
            missing = mGender;
        } else if (TextUtils.isEmpty(mBirthdayValue)) {
            missing = mBirthday;
        }

        if (missing != null) {
            missing.setError(getString(R.string.error_field_required));
            missing.requestFocus();
        } else {
            showProgress(true);
            AccountHelper helper = AccountHelper.SharedHelper(this);
            helper.setDelegate(this, this);
            helper.doSignUp(email, password, name, mGenderKey, mBirthdayValue);
        }
    }

    private void showProgress(boolean show) {
        isSending = show;
        btnSignup.setClickable(!show);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    class BtnListener implements View.OnClickListener {
        public void onClick(View view) {
            Intent intent;
            AccountHelper helper;
            switch (view.getId()) {
                case R.id.btnSignup:
                    attemptSignup();
                    break;
                case R.id.tvGender:
                    intent = new Intent(SignupActivity.this, TypeSelectionActivity.class);
                    intent.putExtra("typeName", "gender");
                    intent.putExtra("typeKey", mGenderKey);
                    intent.putExtra("typeTitle", getString(R.string.signup_gender));
                    startActivityForResult(intent, REQUEST_GENDER);
                    break;
                case R.id.tvBirthday:
                    intent = new Intent(SignupActivity.this, CalendarActivity.class);
                    intent.putExtra("birthday", mBirthdayValue);
                    startActivityForResult(intent, REQUEST_BIRTHDAY);
                    break;
                case R.id.btnTerms:
                    intent = new Intent(SignupActivity.this, TermsActivity.class);
                    intent.putExtra("type", TermsFragment.TermsType_Service);
                    startActivity(intent);
                    break;
                case R.id.btnPrivacy:
                    intent = new Intent(SignupActivity.this, TermsActivity.class);
                    intent.putExtra("type", TermsFragment.TermsType_Privacy);
                    startActivity(intent);
                    break;
                case R.id.btnFbLogin:
                    helper = AccountHelper.SharedHelper(SignupActivity.this);
                    helper.setDelegate(SignupActivity.this, SignupActivity.this);
                    helper.doLoginWithFacebook();
                    break;
                case R.id.btnAppleLogin:
                    helper = AccountHelper.SharedHelper(SignupActivity.this);
                    helper.setDelegate(SignupActivity.this, SignupActivity.this);
                    helper.doLoginWithApple();
                    break;
            }
        }
    }

    // AccountHelper.AccountHelperDelegate
    @Override
    public void didLoginSuccess(AccountHelper helper) {
        // AccountHelper starts the photo upload step (or the main screen) right after this call.
        finish();
    }

    @Override
    public void didLoginFailure(AccountHelper helper) {
        showProgress(false);
    }
}
