package com.galtetia.premium;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.ContactInfoRequest;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;

/**
 * Shows the member's contact handles from the server and saves the edited ones.
 */
public class EditContactInfoActivity extends AppCompatActivity implements ContactInfoRequest.Delegate {

    private ContactInfoRequest mContactInfoRequest;
    private EditText mFacebook, mWhatsApp, mWeChat, mLine, mWeibo, mInstagram;
    private Button btnSave;
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mFacebook = (EditText) findViewById(R.id.txtFacebook);
        mWhatsApp = (EditText) findViewById(R.id.txtWhatsApp);
        mWeChat = (EditText) findViewById(R.id.txtWeChat);
        mLine = (EditText) findViewById(R.id.txtLine);
        mWeibo = (EditText) findViewById(R.id.txtWeibo);
        mInstagram = (EditText) findViewById(R.id.txtInstagram);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new BtnListener());
        // Saving waits until the stored handles are shown, so nothing is overwritten with blanks.
        btnSave.setEnabled(false);

        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);
        mContactInfoRequest = new ContactInfoRequest(this);
        mContactInfoRequest.mDelegate = this;
        mContactInfoRequest.GetContactInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "EditContactInfoActivity");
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
     * Missing handles come as null or as the text "null"; both show an empty field.
     */
    private static String displayValue(String value) {
        return value == null || value.equals("null") ? "" : value;
    }

    private void attemptSave() {
        if (isSending) {
            return;
        }
        isSending = true;
        btnSave.setClickable(false);
        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);
        mContactInfoRequest.UpdateContactInfo(mFacebook.getText().toString().trim(), mWhatsApp.getText().toString().trim(),
                mWeChat.getText().toString().trim(), mLine.getText().toString().trim(),
                mWeibo.getText().toString().trim(), mInstagram.getText().toString().trim());
    }

    @Override
    public void didContactInfoRequest_GetFinished(Member user) {
        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.GONE);

        mFacebook.setText(displayValue(user.mFaceBook));
        mWhatsApp.setText(displayValue(user.mWhatsApp));
        mWeChat.setText(displayValue(user.mWeChat));
        mLine.setText(displayValue(user.mLine));
        mWeibo.setText(displayValue(user.mWeibo));
        mInstagram.setText(displayValue(user.mInstagram));
        btnSave.setEnabled(true);
    }

    @Override
    public void didContactInfoRequest_UpdateFinished(String message) {
        isSending = false;
        btnSave.setClickable(true);
        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.GONE);

        AppGlobal.mMember().mFaceBook = mFacebook.getText().toString().trim();
        AppGlobal.mMember().mWhatsApp = mWhatsApp.getText().toString().trim();
        AppGlobal.mMember().mWeChat = mWeChat.getText().toString().trim();
        AppGlobal.mMember().mLine = mLine.getText().toString().trim();
        AppGlobal.mMember().mWeibo = mWeibo.getText().toString().trim();
        AppGlobal.mMember().mInstagram = mInstagram.getText().toString().trim();
        Member.SaveProfile(getApplicationContext(), AppGlobal.mMember());

        Toast.makeText(this, message == null || message.trim().isEmpty() ? getResources().getString(R.string.sd_success) : message, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void didContactInfoRequest_Error(ContactInfoRequest contactInfoRequest, int requestType, String error, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        isSending = false;
        btnSave.setClickable(true);
        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.GONE);

        if (GeneralHelper.isForceReLogin(this, errorType)) {
            return;
        }
        // Without the stored handles there is nothing to edit, so a failed load closes the screen.
        DialogInterface.OnClickListener onConfirm = null;
        if (requestType == ContactInfoRequest.ContactInfoRequestType_Get) {
            onConfirm = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };
        }
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, error, errorType, this, contactInfoRequest, requestType, connectionResponseCode), onConfirm);
    }

    class BtnListener implements View.OnClickListener {
        public void onClick(View view) {
            attemptSave();
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != (float) 1.0) {
            config.fontScale = (float) 1.0;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
