/*
 * Lets the user request a password-reset email for an address they type in, through
 * AccountRequest. Tapping the button runs attemptSendForgotPasswordEmail. That method uses the
 * isSending flag and the button's clickable state to block repeated sends, checks that the trimmed
 * email is not empty, and then calls doForgotPassword. The forgot-password callback re-enables the
 * button and, when the message is not blank, shows an alert whose confirm button closes the
 * screen. Errors are shown in an alert. Menu items either close this screen or open sign-up, and
 * the other AccountRequest callbacks are left empty.
 */
package com.galtetia.premium;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.AccountRequest;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;

public class ForgotPasswordActivity extends AppCompatActivity implements AccountRequest.Delegate {


    /**
     * Created in onCreate with this activity as its delegate, so every account callback arrives
     * here.
     */
    private AccountRequest mAccountRequest;
    private Button btnForgotPassword;

    private EditText mEmail;

    /**
     * Set true when a send starts and reset by the result callback, by error code 4 or by failed
     * validation; while it is true, taps are ignored.
     */
    private boolean isSending = false;
    Menu menu;

    ///////////////////////////////////////////////////////////////////
    //Basic Life Cycle
    ///////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();

        mAccountRequest = new AccountRequest(this);
        mAccountRequest.mDelegate = this;


        // Set up the email form.
        mEmail = (EditText) findViewById(R.id.txtEmail);

        btnForgotPassword = (Button) findViewById(R.id.btnForgotPassword);
        BtnListener btnL = new BtnListener();

        btnForgotPassword.setOnClickListener(btnL);

    }

    @Override
    public void onResume(){
        super.onResume();
        AppPixel.setScreenName(this,"ForgotPasswordActivity");
    }

    ///////////////////////////////////////////////////////////////////
    //Option Menu
    ///////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_forgot_password, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            // The login action just closes this screen and returns to the one that opened it.
            case R.id.action_login:
                finish();
                return true;
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_signup:
                // Sign-up opens on top, which leaves this screen on the back stack.
                Intent intent = new Intent(this, SignupActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
    ///////////////////////////////////////////////////////////////////
    //Sign Up
    ///////////////////////////////////////////////////////////////////
    @Override
    public void didAccountRequest_SignUpFinished(String msg)
    {

    }

    ///////////////////////////////////////////////////////////////////
    //Forget Password
    ///////////////////////////////////////////////////////////////////
    @Override
    public void didAccountRequest_ForgetPasswordFinished(String msg)
    {
        // The sending state is cleared before the message check, so even a blank message leaves
        // the button usable again.
        isSending = false;
        btnForgotPassword.setClickable(true);

        // When the message is null or only whitespace, no alert is shown and the user stays on the
        // form.
        if (msg == null || msg.trim().isEmpty()) {
            return;
        }

        // Confirming this alert closes the screen.
        new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        finish();
                    }
                })
                .show();

    }

    ///////////////////////////////////////////////////////////////////
    //Login
    ///////////////////////////////////////////////////////////////////
    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo)
    {

    }


    ///////////////////////////////////////////////////////////////////
    //Reset Password Gate
    ///////////////////////////////////////////////////////////////////
    @Override
    public void didAccountRequest_ResetPasswordFinished(String resetPasswordGate, TokenInfo tokenInfo)
    {

    }

    ///////////////////////////////////////////////////////////////////
    //Change Password
    ///////////////////////////////////////////////////////////////////
    @Override
    public void didAccountRequest_ChangePasswordFinished(String msg)
    {

    }

    ///////////////////////////////////////////////////////////////////
    //didUpdateLoginRecord
    ///////////////////////////////////////////////////////////////////
    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member member, String LoginTime, boolean isError){

    }

    ///////////////////////////////////////////////////////////////////
    //didAccountRequest_ChangeEmailFinished
    ///////////////////////////////////////////////////////////////////
    @Override
    public void didAccountRequest_ChangeEmailFinished(String email, TokenInfo tokenInfo){

    }

    ///////////////////////////////////////////////////////////////////
    //didAccountRequest_ResendEmailConfirmationFinished
    ///////////////////////////////////////////////////////////////////
    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String email, TokenInfo tokenInfo){

    }

    ///////////////////////////////////////////////////////////////////
    //Error Delegate
    ///////////////////////////////////////////////////////////////////
    @Override
    public void didAccountRequest_Error(AccountRequest request, int errorCode, String errorDesc, ETConnection.ConnectionErrorType errorConnectionType, int connectionErrorCode)
    {


        // Error code 4 reopens the form: the sending state is cleared, focus moves to the email
        // field and the button becomes clickable again.
        if (errorCode == 4)
        {
            isSending = false;
            mEmail.requestFocus();
            btnForgotPassword.setClickable(true);

        }

        final ForgotPasswordActivity ac = this;

        // The alert appears for every error, including code 4, and dismissing it takes no further
        // action.
        AppGlobal.showAlertConfirmOnly(ac, AppGlobal.showErrorMeesageWithType(ac, errorDesc, errorConnectionType,ac, request, errorCode, connectionErrorCode),null);
    }


    /**
     * Guards against a double send, validates the field and then starts the request; every path
     * that does not send restores the button and the flag.
     */
    private void attemptSendForgotPasswordEmail() {

        // A tap while a request is pending does nothing.
        if (isSending) {
            return;
        }

        // The button is disabled and the flag set before validation; the empty-field branch below
        // undoes both.
        btnForgotPassword.setClickable(false);

        isSending = true;
        // Reset errors.
        mEmail.setError(null);

        // Check for a non-empty email address.

        if (TextUtils.isEmpty(mEmail.getText().toString().trim())) {
            // For example, an input of three spaces trims to empty, so the required-field error is
            // shown, the state is restored and no request is made.
            mEmail.setError(getString(R.string.error_field_required));
            isSending = false;
            btnForgotPassword.setClickable(true);
            mEmail.requestFocus();

        } else {
            // The address is trimmed before sending, so any leading or trailing spaces are
            // dropped.
            mAccountRequest.doForgotPassword(mEmail.getText().toString().trim());
        }

    }


    /**
     * An inner class so it can call the private attemptSendForgotPasswordEmail.
     */
    class BtnListener implements View.OnClickListener {
        public void onClick(View view) {
            attemptSendForgotPasswordEmail();
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Locks the font scale to 1.0 so sp text sizes ignore the system font size setting.
        if ( config.fontScale != (float) 1.0 ) {
            config.fontScale = (float) 1.0;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
