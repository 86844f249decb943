/*
 * Lets the user edit one message text passed in by the launching Intent and hand the result back
 * to the caller. onCreate copies the Intent extras into fields, puts the trimmed message in the
 * text box and shows a reject label depending on approvalStatus. The save menu item takes one of
 * two paths. When comeFrom is "-1", it sends the text to the server through UserBCChatRequest and
 * returns it only once the UpdateDetailFinished callback arrives. Otherwise it returns the text at
 * once as the "typeVal" result. The button passes the same extras on to TypeSelectionActivity and
 * closes this screen.
 */
package com.galtetia.premium;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.UserBCChat;
import com.galtetia.premium.content.UserBCChatRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;

public class UserBCChatMsgEditActivity extends AppCompatActivity implements UserBCChatRequest.Delegate{

    private UserBCChatRequest mUserBCChatRequest;

    /**
     * Each string field starts as "" and is overwritten only when the launching Intent carries
     * that key, so later equals and putExtra calls see "" rather than an unset value.
     */
    private String emptySelectionVal = "";
    private String typeName = "";
    private String typeTitle = "";
    private String message = "";
    private String typeKey = "";
    private String approvalStatus = "";
    private String selectionVals = "";
    private String comeFrom = "";

    /**
     * The three flags default to false when absent. They are used unchanged for the server update
     * and for the hand-off to TypeSelectionActivity.
     */
    private boolean mUsedByYesNo;
    private boolean mUsedByUserBCChat;
    private boolean mNotShowSelectMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_userbcchat_msg);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Intent intent = getIntent();

        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        if (intent.hasExtra("emptySelectionVal"))
            emptySelectionVal = intent.getStringExtra("emptySelectionVal");
        if (intent.hasExtra("typeName"))
            typeName = intent.getStringExtra("typeName");
        if (intent.hasExtra("typeTitle"))
            typeTitle = intent.getStringExtra("typeTitle");
        if (intent.hasExtra("Message"))
            message = intent.getStringExtra("Message");
        if (intent.hasExtra("typeKey"))
            typeKey = intent.getStringExtra("typeKey");
        if (intent.hasExtra("approvalStatus"))
            approvalStatus = intent.getStringExtra("approvalStatus");
        if (intent.hasExtra("selectionVals"))
            selectionVals = intent.getStringExtra("selectionVals");
        if (intent.hasExtra("comeFrom"))
            comeFrom = intent.getStringExtra("comeFrom");

        mUsedByYesNo = intent.getBooleanExtra("mUsedByYesNo", false);
        mUsedByUserBCChat = intent.getBooleanExtra("mUsedByUserBCChat", false);
        mNotShowSelectMessage = intent.getBooleanExtra("mNotShowSelectMessage", false);

        // The delegate must be set before any request is sent so that the update and error
        // callbacks below reach this activity.
        mUserBCChatRequest = new UserBCChatRequest(this);
        mUserBCChatRequest.mDelegate = this;

        TextView txtEdit = (TextView) findViewById(R.id.txtEdit);
        // getStringExtra returns null when the key exists with a null value, so that case shows an
        // empty box instead of calling trim on null.
        if (message != null)
            txtEdit.setText(message.trim());
        else
            txtEdit.setText("");

        // The label is shown only when approvalStatus is non-null, is not the text "null" in any
        // letter case, and does not parse as true. For example, "false" or "pending" shows it,
        // while "TRUE", "null" and "NULL" hide it.
        if (approvalStatus != null && !approvalStatus.toLowerCase().equals("null") && !Boolean.parseBoolean(approvalStatus))
            ((TextView)findViewById(R.id.lblReject)).setVisibility(View.VISIBLE);
        else
            ((TextView)findViewById(R.id.lblReject)).setVisibility(View.GONE);

        Button btnSave = (Button) findViewById(R.id.btnSave);
        // The button does not save. It reopens the type selection screen.
        btnSave.setOnClickListener(new BtnListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "UserBCChatMsgEditActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_userbcchat_edit_msg, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save:

                // The text is read from the box at the moment Save is tapped, so edits typed since
                // onCreate are included.
                String msg = String.valueOf(((TextView)findViewById(R.id.txtEdit)).getText()).trim();

                // Only the exact string "-1" takes the server path. In that case the activity
                // stays open and its result is set later in
                // didUserBCChatRequest_UpdateDetailFinished.
                if(comeFrom.equals(String.valueOf(-1)))
                {
                    // The literal string "null" is sent as the third argument, and the last
                    // argument is the inverse of mNotShowSelectMessage.
                    mUserBCChatRequest.updateDetail(comeFrom, msg.trim(), "null", mUsedByYesNo, mUsedByUserBCChat, !mNotShowSelectMessage);
                }
                else
                {
                    // The local path returns only "typeVal", without the "typeValUpdated" flag
                    // that the server path adds.
                    Intent intent = new Intent();
                    intent.putExtra("typeVal", msg);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //region BtnListener
    class BtnListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(getApplicationContext(), TypeSelectionActivity.class);
            // With FLAG_ACTIVITY_FORWARD_RESULT, any result from TypeSelectionActivity goes to
            // whoever started this activity. That is why this screen can finish right after
            // starting it.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            intent.putExtra("emptySelectionVal", emptySelectionVal);
            intent.putExtra("typeName", typeName);
            intent.putExtra("typeTitle", typeTitle);
            // The message received at launch is sent here, not the text currently in the box.
            intent.putExtra("Message", message);
            intent.putExtra("typeKey", typeKey);
            intent.putExtra("approvalStatus", approvalStatus);
            intent.putExtra("selectionVals", selectionVals);
            intent.putExtra("mUsedByYesNo", mUsedByYesNo);
            intent.putExtra("mUsedByUserBCChat", mUsedByUserBCChat);
            intent.putExtra("mNotShowSelectMessage", mNotShowSelectMessage);
            intent.putExtra("comeFrom", comeFrom);
            startActivity(intent);
            finish();
        }
    }
    //endregion

    //region UserBCChatRequest.Delegate

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat mUserBCChat) {

    }

    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String message) {

        // The text is read again from the box rather than taken from the callback argument.
        // "typeValUpdated" is set true only on this path, which sets it apart from the local
        // return in onOptionsItemSelected.
        String msg = String.valueOf(((TextView)findViewById(R.id.txtEdit)).getText()).trim();
        Intent intent = new Intent();
        intent.putExtra("typeVal", msg);
        intent.putExtra("typeValUpdated", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat mUserBCChat) {

    }

    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat mUserBCChat, boolean mnbl, boolean mml) {

    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest sender, int id, String msg, ETConnection.ConnectionErrorType errorType, int httpStatusCode)
    {
        // When isForceReLogin returns true for this error type, no alert is shown here. In both
        // cases the activity stays open so the user can retry.
        if(!GeneralHelper.isForceReLogin(this, errorType))
        {
            msg = AppGlobal.showErrorMeesageWithType(this, msg, errorType, this, sender, id, httpStatusCode);
            AppGlobal.showAlertConfirmOnly(this, msg, null);
        }
    }

    //endregion

    @Override
    public Resources getResources() {
        // Whenever fontScale differs from 1, it is forced back to 1 and written into the shared
        // Resources in place, so every lookup made through this activity ignores the system font
        // size. updateConfiguration runs only when the scale actually differs.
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
