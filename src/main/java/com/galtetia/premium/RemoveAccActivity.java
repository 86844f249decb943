package com.galtetia.premium;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.AccountHelper;
import com.galtetia.premium.content.AccountRequest;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;

/**
 * Removes the member's account for good after a confirmation, then logs out, which leads back to
 * the landing screen.
 */
public class RemoveAccActivity extends AppCompatActivity implements AccountRequest.Delegate {

    private AccountRequest mAccountRequest;
    private Button btnRemoveAcc;
    private boolean isSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_acc);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mAccountRequest = new AccountRequest(this);
        mAccountRequest.mDelegate = this;

        btnRemoveAcc = (Button) findViewById(R.id.btnRemoveAcc);
        btnRemoveAcc.setOnClickListener(new BtnListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "RemoveAccActivity");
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

    private void confirmRemoveAcc() {
        if (isSending) {
            return;
        }
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(getResources().getString(R.string.remove_acc_title))
                .setMessage(getResources().getString(R.string.remove_acc_confirm_message))
                .setNegativeButton(getResources().getString(R.string.remove_acc_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isSending = true;
                        btnRemoveAcc.setClickable(false);
                        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);
                        mAccountRequest.doRemoveAcc();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.Cancel), null)
                .show();
    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String message) {
        isSending = false;
        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.GONE);

        Toast.makeText(getApplicationContext(), message == null || message.trim().isEmpty() ? getResources().getString(R.string.remove_acc_success) : message, Toast.LENGTH_LONG).show();
        // The account no longer exists: the saved login goes and the app starts over.
        AccountHelper.SharedHelper(this).doLogout(this);
        finish();
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int requestType, String errorDescrption, ETConnection.ConnectionErrorType errorType, int errorStatusCode) {
        isSending = false;
        btnRemoveAcc.setClickable(true);
        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.GONE);

        if (!GeneralHelper.isForceReLogin(this, errorType)) {
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorDescrption, errorType, this, request, requestType, errorStatusCode), null);
        }
    }

    class BtnListener implements View.OnClickListener {
        public void onClick(View view) {
            confirmRemoveAcc();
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
