/*
 * Lets a member set up a chat message on a settings screen or in a popup, chosen by the "comeFrom"
 * intent extra: "-1" or no extra gives the settings screen, "0" the home popup, and any other
 * value a generic popup. The activity is the delegate of UserBCChatRequest; the settings screen
 * loads the saved setting and then the template list, while a popup builds its model from intent
 * extras and loads only the templates. Tapping the message opens a picker or editor for result,
 * and onActivityResult stages the choice in updatingVal and updatingKey, which hold "-1" while
 * nothing is staged. The settings screen saves each change at once, whereas a popup saves only
 * when its send button is pressed and then closes. The success and error callbacks commit or roll
 * back the staged change, and updatingObjID lets only one switch save run at a time.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.UserBCChat;
import com.galtetia.premium.content.UserBCChatRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePair;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class UserBCChatActivity extends AppCompatActivity implements UserBCChatRequest.Delegate
{
    /**
     * Chat model. On the settings screen it stays null until
     * didUserBCChatRequest_GetSettingFinished assigns the server copy; in a popup it is built from
     * intent extras. The templates callback writes into it, so it must exist before that callback
     * runs.
     */
    private UserBCChat mUserBCChat;
    /**
     * Issues the setting, template and update requests; each answer comes back through the
     * delegate methods below.
     */
    private UserBCChatRequest mUserBCChatRequest;
    // "-1" shows the settings screen, "0" the home popup, anything else the generic popup
    private String comeFrom = String.valueOf(-1);
    /**
     * When true, the popup hides the message row and the send button saves without a message.
     */
    private boolean notShowSelectMessage = false;
    /**
     * View id of the switch whose save is in flight, or -1 when none is; the switch listener and
     * the update and error callbacks use it to route results to that switch.
     */
    private int updatingObjID = -1;
    /**
     * Message value and template key staged for saving. "-1" in both means nothing is staged, and
     * an empty key with a value means a custom message.
     */
    private String updatingVal = "-1", updatingKey = "-1";
    /**
     * Set by ignorePopup so that results of the dismissal save, which arrive after finish, show no
     * toast or error dialog.
     */
    private boolean isIgnorePopup = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A popup (extra present and not "-1") keeps the theme the activity already has and gets
        // no toolbar.
        if(getIntent().hasExtra("comeFrom") && !getIntent().getStringExtra("comeFrom").equals(String.valueOf(-1)))
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_userbcchat);
        }
        else
        {
            // setTheme has to come before super.onCreate and setContentView, otherwise the views
            // are inflated with the previous theme.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_userbcchat);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar is non-null here because setSupportActionBar has just installed
            // the toolbar; the Up arrow is handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Runs after setContentView because initUserBCChat looks up and wires views of the
        // inflated layout.
        initUserBCChat();
    }

    // Keep text size fixed regardless of the system font scale
    @Override
    public Resources getResources()
    {
        // Every resource lookup resets the font scale, so sp sizes ignore the system setting; with
        // a system scale of 1.3, for example, text renders as at 1.0. The configuration is updated
        // only when the scale differs.
        Resources res = super.getResources();
        Configuration conf = res.getConfiguration();
        if (conf.fontScale != 1.0f)
        {
            conf.fontScale = 1.0f;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Passes the screen name to AppPixel on every resume, not just on first creation.
        AppPixel.setScreenName(this, "UserBCChatActivity");
    }

    private void initUserBCChat()
    {
        // The delegate is set before any request is issued, so every callback reaches this
        // activity.
        mUserBCChatRequest = new UserBCChatRequest(this);
        mUserBCChatRequest.mDelegate = this;

        Intent intentRec = getIntent();

        if (intentRec.hasExtra("comeFrom"))
        {
            comeFrom = intentRec.getStringExtra("comeFrom");
        }

        // Blank values keep the default false; Boolean.valueOf gives true only for "true" in any
        // letter case, so "yes" or "1" also give false.
        if (intentRec.hasExtra("notShowSelectMessage") && !intentRec.getStringExtra("notShowSelectMessage").trim().isEmpty())
        {
            notShowSelectMessage = Boolean.valueOf(intentRec.getStringExtra("notShowSelectMessage"));
        }

        if (comeFrom.equals(String.valueOf(-1)))
        {
            // The answer arrives in didUserBCChatRequest_GetSettingFinished, which then asks for
            // templates and fills the message row and switches.
            mUserBCChatRequest.getSetting();

            // Settings mode hides the popup backdrop and shows the settings layout; the popup
            // branch does the reverse.
            LinearLayout popup_bg = findViewById(R.id.popup_bg);
            popup_bg.setVisibility(View.GONE);

            RelativeLayout setting_layout = findViewById(R.id.setting_layout);
            setting_layout.setVisibility(View.VISIBLE);
        }
        else
        {
            LinearLayout popup_bg = findViewById(R.id.popup_bg);
            popup_bg.setVisibility(View.VISIBLE);

            RelativeLayout setting_layout = findViewById(R.id.setting_layout);
            setting_layout.setVisibility(View.GONE);

            // Templates arrive in didUserBCChatRequest_GetTemplatesFinished, which enables the
            // message view and send button and may pick a default template.
            mUserBCChatRequest.getTemplates();

            mUserBCChat = new UserBCChat();

            // Each extra is optional; a missing one leaves the model's own default, and
            // autoSelectFirstMsg is read as a boolean with false as default.
            if (intentRec.hasExtra("customMessage"))
            {
                mUserBCChat.mCustomMessage = intentRec.getStringExtra("customMessage");
            }
            if (intentRec.hasExtra("templateKey"))
            {
                mUserBCChat.mTemplateKey = intentRec.getStringExtra("templateKey");
            }
            if (intentRec.hasExtra("approvalStatus"))
            {
                mUserBCChat.mApprovalStatus = intentRec.getStringExtra("approvalStatus");
            }
            if (intentRec.hasExtra("autoSelectFirstMsg"))
            {
                mUserBCChat.mAutoSelectFirstMsg = intentRec.getBooleanExtra("autoSelectFirstMsg", false);
            }

            TextView tvMsg = findViewById(R.id.tvPopUpMsg);
            // A non-blank custom message is shown as it is; a missing, blank or literal "null"
            // template key shows the gray hint; a real key leaves the text for the templates
            // callback to resolve into that template's wording.
            if (mUserBCChat.mCustomMessage != null && !mUserBCChat.mCustomMessage.trim().isEmpty())
            {
                tvMsg.setText(mUserBCChat.mCustomMessage);
                tvMsg.setTextColor(getTextColour());
            }
            else if (mUserBCChat.mTemplateKey == null || mUserBCChat.mTemplateKey.trim().isEmpty() || mUserBCChat.mTemplateKey.trim().toLowerCase().equals("null"))
            {
                tvMsg.setText(getResources().getString(R.string.enter_message));
                tvMsg.setTextColor(getResources().getColor(R.color.textColorGray));
            }

            // Home popup: a member whose gender is "female" (any case, spaces trimmed) sees the
            // "him" title, and any other or missing gender sees the "her" title.
            if (comeFrom.equals(String.valueOf(0)))
            {
                TextView tvTitle = findViewById(R.id.tvPopUpTitle);
                tvTitle.setText((AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) ? getResources().getString(R.string.want_know_him) : getResources().getString(R.string.want_know_her));

                TextView tvcontent1 = findViewById(R.id.tvContent1);
                tvcontent1.setVisibility(View.GONE);

                // For the en_US locale both format arguments are empty; other locales fill them
                // with the opposite gender's noun and pronoun, chosen by the same gender test as
                // the title.
                if (LocalizationHelper.CurrentAppLocale.toString().toLowerCase().equals("en_us"))
                {
                    TextView tvcontent2 = findViewById(R.id.tvContent2);
                    tvcontent2.setText(getResources().getString(R.string.userbcchat_popup_content2_2, "", ""));
                }
                else
                {
                    TextView tvcontent2 = findViewById(R.id.tvContent2);
                    tvcontent2.setText(getResources().getString(R.string.userbcchat_popup_content2_2, (AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) ? getResources().getString(R.string.male) : getResources().getString(R.string.female), (AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) ? getResources().getString(R.string.he) : getResources().getString(R.string.she)));
                }
            }
            else
            {
                TextView tvTitle = findViewById(R.id.tvPopUpTitle);
                tvTitle.setText(getResources().getString(R.string.userbcchat));

                TextView tvcontent1 = findViewById(R.id.tvContent1);
                tvcontent1.setVisibility(View.VISIBLE);

                TextView tvcontent2 = findViewById(R.id.tvContent2);
                tvcontent2.setText(getResources().getString(R.string.userbcchat_popup_content2_1));
            }

            // With the message row hidden no picker can be opened, and the send button saves
            // without a message.
            if (notShowSelectMessage)
            {
                TextView tvMsgTitle = findViewById(R.id.tvPopUpMsgTitle);
                tvMsgTitle.setVisibility(View.GONE);

                TextView tvMsgHint = findViewById(R.id.tvPopUpMsg);
                tvMsgHint.setVisibility(View.GONE);
            }
            else
            {
                TextView tvMsgTitle = findViewById(R.id.tvPopUpMsgTitle);
                tvMsgTitle.setVisibility(View.VISIBLE);

                TextView tvMsgHint = findViewById(R.id.tvPopUpMsg);
                tvMsgHint.setVisibility(View.VISIBLE);
                // Tapping the message opens the picker or editor; its result comes back in
                // onActivityResult.
                BtnListener listener = new BtnListener();
                tvMsgHint.setOnClickListener(listener);
            }

            ImageView ivAdminProfilePic = findViewById(R.id.ivAdminProfilePic);
            // The admin photo follows the member's gender test; Picasso crops it to a circle,
            // shows the empty circle while loading or on failure, and tags the request with this
            // activity.
            Picasso.with(this)
                    .load(AppGlobal.getPhotoUrl((AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.trim().toLowerCase().equals("female")) ? AppGlobal.AdminPhotoForFemale : AppGlobal.AdminPhotoForMale))
                    .transform(new CropCircleTransformation())
                    .placeholder(R.drawable.empty_circle_photo)
                    .error(R.drawable.empty_circle_photo)
                    .tag(this)
                    .into(ivAdminProfilePic);

            Button btnFreeSend = findViewById(R.id.btnFreeSend);
            btnFreeSend.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // notShowSelectMessage saves an empty message with key "null" straight away.
                    // Otherwise the staged pair decides: nothing staged (both "-1") or both blank
                    // shows an alert, a blank key saves updatingVal as a custom message, and any
                    // other key saves that template. The home popup passes true for the yes/no
                    // flag and false for the chat flag, other popups the reverse, following the
                    // argument order of the settings calls below.
                    if (notShowSelectMessage)
                    {
                        mUserBCChatRequest.updateDetail(comeFrom, "", "null", true, false, false);
                    }
                    else if ((updatingVal.trim().isEmpty() && updatingKey.trim().isEmpty()) || (updatingVal.equals("-1") && updatingKey.equals("-1")))
                    {
                        new AlertDialog.Builder(v.getContext(), R.style.Theme_AppCompat_Light_Dialog)
                                .setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                                .setMessage(getResources().getString(R.string.empty_message_err))
                                .setPositiveButton(getResources().getString(R.string.Confirm), null)
                                .show();
                    }
                    else if (updatingKey.trim().isEmpty())
                    {
                        // For example, after the editor returns typeVal "Hello" with no typeKey,
                        // updatingKey is "" and this branch saves "Hello" with key "null".
                        if (comeFrom.equals(String.valueOf(0)))
                        {
                            mUserBCChatRequest.updateDetail(comeFrom, updatingVal.trim(), "null", true, false, true);
                        }
                        else
                        {
                            mUserBCChatRequest.updateDetail(comeFrom, updatingVal.trim(), "null", false, true, true);
                        }
                    }
                    else
                    {
                        if (comeFrom.equals(String.valueOf(0)))
                        {
                            mUserBCChatRequest.updateDetail(comeFrom, "", updatingKey.trim(), true, false, true);
                        }
                        else
                        {
                            mUserBCChatRequest.updateDetail(comeFrom, "", updatingKey.trim(), false, true, true);
                        }
                    }
                }
            });

            ImageButton btnClose = findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Closing records the dismissal first (home popup only) and finishes without
                    // waiting for the result; isIgnorePopup keeps the late callback silent.
                    ignorePopup();
                    finish();
                }
            });

            popup_bg = findViewById(R.id.popup_bg);
            // A tap on the dimmed background dismisses the popup the same way as the close button.
            popup_bg.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    ignorePopup();
                    finish();
                }
            });

            LinearLayout popup_parent = findViewById(R.id.popup_parent);
            // setOnClickListener makes a view clickable even with a null listener, so taps on the
            // popup body are consumed here and do not reach popup_bg, which would dismiss the
            // popup.
            popup_parent.setOnClickListener(null);
        }
    }

    /**
     * Shared by the popup message and the settings message row; it opens a screen with request
     * code 0 whose result onActivityResult handles.
     */
    class BtnListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Intent intent;

            // A stored custom message opens the text editor, otherwise the template picker; both
            // get the same extras, including the template list serialised as JSON and the current
            // mode.
            if (mUserBCChat.mCustomMessage != null && !mUserBCChat.mCustomMessage.trim().isEmpty())
            {
                intent = new Intent(v.getContext(), UserBCChatMsgEditActivity.class);
            }
            else
            {
                intent = new Intent(v.getContext(), TypeSelectionActivity.class);
            }
            intent.putExtra("emptySelectionVal", getResources().getString(R.string.dun_custMsg));
            intent.putExtra("typeName", "userbcchat");
            intent.putExtra("typeTitle", getResources().getString(R.string.default_message));
            intent.putExtra("Message", mUserBCChat.mCustomMessage);
            intent.putExtra("typeKey", mUserBCChat.mTemplateKey);
            intent.putExtra("approvalStatus", mUserBCChat.mApprovalStatus);
            intent.putExtra("selectionVals", mUserBCChat.mTemplatesSelection.toJSONString());
            intent.putExtra("mUsedByYesNo", mUserBCChat.mUsedByYesNo);
            intent.putExtra("mUsedByUserBCChat", mUserBCChat.mUsedByUserBCChat);
            intent.putExtra("mNotShowSelectMessage", mUserBCChat.mNotShowSelectMessage);
            intent.putExtra("comeFrom", comeFrom);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Only the home popup records a dismissal: it sets isIgnorePopup and saves an empty message
     * with key "null" and all three flags false. In any other mode it does nothing, so callers may
     * invoke it without checking the mode.
     */
    private void ignorePopup()
    {
        if (comeFrom.equals(String.valueOf(0)))
        {
            isIgnorePopup = true;
            mUserBCChatRequest.updateDetail(comeFrom, "", "null", false, false, false);
        }
    }

    /**
     * The settings screen uses the primary text colour and the popups the secondary one; hints use
     * fixed gray instead.
     */
    private int getTextColour()
    {
        if (comeFrom.equals(String.valueOf(-1)))
        {
            return ContextCompat.getColor(this, R.color.textColorPrimary);
        }
        else
        {
            return ContextCompat.getColor(this, R.color.textColorSecondary);
        }
    }

    /**
     * Saves a switch change at once; updatingObjID stays set until the update or error callback,
     * and meanwhile that switch and the message row are not clickable.
     */
    class SwitchCompatListener implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b)
        {
            // Example: turning scUsedByBC on records its id, locks it and sends the model's
            // message, key and yes/no flag with the chat flag true; the model takes the new value
            // only in didUserBCChatRequest_UpdateDetailFinished.
            if (updatingObjID == -1)
            {
                updatingObjID = compoundButton.getId();
                compoundButton.setClickable(false);

                TextView tvCustomMsg = findViewById(R.id.tvMsg);
                tvCustomMsg.setClickable(false);

                switch (compoundButton.getId())
                {
                    case R.id.scUsedByBC:
                        mUserBCChatRequest.updateDetail(comeFrom, mUserBCChat.mCustomMessage, mUserBCChat.mTemplateKey, mUserBCChat.mUsedByYesNo, compoundButton.isChecked(), !mUserBCChat.mNotShowSelectMessage);
                        break;
                    case R.id.scUsedByYN:
                        mUserBCChatRequest.updateDetail(comeFrom, mUserBCChat.mCustomMessage, mUserBCChat.mTemplateKey, compoundButton.isChecked(), mUserBCChat.mUsedByUserBCChat, !mUserBCChat.mNotShowSelectMessage);
                        break;
                }
            }
            else if (updatingObjID != compoundButton.getId())
            {
                // Another switch is still being saved; revert this change
                compoundButton.setChecked(!compoundButton.isChecked());
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Records a home-popup dismissal and finishes directly, without calling
        // super.onBackPressed.
        if (comeFrom.equals(String.valueOf(0)))
        {
            ignorePopup();
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Only the toolbar's Up arrow is handled here; it finishes without calling ignorePopup,
        // and the Up arrow is enabled only on the settings screen.
        if (id != android.R.id.home)
        {
            return super.onOptionsItemSelected(item);
        }

        finish();
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat UserBCChat)
    {
        // Stored before getTemplates is issued, so the templates callback has a model to write the
        // template list into.
        mUserBCChat = UserBCChat;

        mUserBCChatRequest.getTemplates();

        // The rejection label shows when the status is present, not the text "null", and not
        // "true" in any letter case: "false" shows it, while null, "null" and "TRUE" hide it.
        if (UserBCChat.mApprovalStatus != null && !UserBCChat.mApprovalStatus.toLowerCase().equals("null") && !Boolean.parseBoolean(UserBCChat.mApprovalStatus))
        {
            TextView lblReject = findViewById(R.id.lblReject);
            lblReject.setVisibility(View.VISIBLE);
        }
        else
        {
            TextView lblReject = findViewById(R.id.lblReject);
            lblReject.setVisibility(View.GONE);
        }

        TextView tvMsg = findViewById(R.id.tvMsg);
        // Same text rules as the popup's message view, applied to the settings message row.
        if (UserBCChat.mCustomMessage != null && !UserBCChat.mCustomMessage.trim().isEmpty())
        {
            tvMsg.setText(UserBCChat.mCustomMessage);

            tvMsg.setTextColor(getTextColour());
        }
        else if (UserBCChat.mTemplateKey == null || UserBCChat.mTemplateKey.trim().isEmpty() || UserBCChat.mTemplateKey.trim().toLowerCase().equals("null"))
        {
            tvMsg.setText(getResources().getString(R.string.enter_message));
            tvMsg.setTextColor(getResources().getColor(R.color.textColorGray));
        }

        // The settings row gets the BtnListener regardless of notShowSelectMessage.
        BtnListener listener = new BtnListener();
        tvMsg.setOnClickListener(listener);

        SwitchCompat scUsedByBC = findViewById(R.id.scUsedByBC);
        SwitchCompat scUsedByYN = findViewById(R.id.scUsedByYN);

        // Initial states are set before the listeners are attached, so loading the setting does
        // not trigger a save.
        scUsedByBC.setChecked(UserBCChat.mUsedByUserBCChat);
        scUsedByYN.setChecked(UserBCChat.mUsedByYesNo);

        SwitchCompatListener compatListener = new SwitchCompatListener();
        scUsedByBC.setOnCheckedChangeListener(compatListener);
        scUsedByYN.setOnCheckedChangeListener(compatListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave the staged pair and the model unchanged.
        if (resultCode == RESULT_OK)
        {
            // Missing extras become empty strings, which replaces the "-1" sentinels;
            // typeValUpdated defaults to false.
            updatingVal = data.hasExtra("typeVal") ? data.getStringExtra("typeVal") : "";
            updatingKey = data.hasExtra("typeKey") ? data.getStringExtra("typeKey") : "";
            boolean valUpdated = data.getBooleanExtra("typeValUpdated", false);


            // Neither a value nor a key came back and nothing was saved, so the text editor is
            // opened with the same extras as BtnListener; its result comes back here again.
            if ((updatingVal.trim().isEmpty() && updatingKey.trim().isEmpty()) && !valUpdated)
            {
                Intent intent = new Intent(getApplicationContext(), UserBCChatMsgEditActivity.class);
                intent.putExtra("emptySelectionVal", getResources().getString(R.string.dun_custMsg));
                intent.putExtra("typeName", "userbcchat");
                intent.putExtra("typeTitle", getResources().getString(R.string.default_message));
                intent.putExtra("Message", mUserBCChat.mCustomMessage);
                intent.putExtra("typeKey", mUserBCChat.mTemplateKey);
                intent.putExtra("approvalStatus", mUserBCChat.mApprovalStatus);
                intent.putExtra("selectionVals", mUserBCChat.mTemplatesSelection.toJSONString());
                intent.putExtra("mUsedByYesNo", mUserBCChat.mUsedByYesNo);
                intent.putExtra("mUsedByUserBCChat", mUserBCChat.mUsedByUserBCChat);
                intent.putExtra("mNotShowSelectMessage", mUserBCChat.mNotShowSelectMessage);
                intent.putExtra("comeFrom", comeFrom);
                startActivityForResult(intent, 0);
            }
            else
            {
                // Without typeValUpdated the settings screen saves the choice at once and commits
                // it in the update callback, while a popup only stages it in the model for the
                // send button. A blank key means a custom message with key "null"; otherwise the
                // template key is kept with an empty message and approval "true".
                if (!valUpdated)
                {
                    if (updatingKey.trim().isEmpty())
                    {
                        if (comeFrom.equals(String.valueOf(-1)))
                        {
                            mUserBCChatRequest.updateDetail(comeFrom, updatingVal.trim(), "null", mUserBCChat.mUsedByYesNo, mUserBCChat.mUsedByUserBCChat, !mUserBCChat.mNotShowSelectMessage);
                        }
                        else
                        {
                            mUserBCChat.mCustomMessage = updatingVal.trim();
                            mUserBCChat.mTemplateKey = "null";
                        }
                    }
                    else
                    {
                        if (comeFrom.equals(String.valueOf(-1)))
                        {
                            mUserBCChatRequest.updateDetail(comeFrom, "", updatingKey.trim(), mUserBCChat.mUsedByYesNo, mUserBCChat.mUsedByUserBCChat, !mUserBCChat.mNotShowSelectMessage);
                        }
                        else
                        {
                            mUserBCChat.mCustomMessage = "";
                            mUserBCChat.mTemplateKey = updatingKey.trim();
                            mUserBCChat.mApprovalStatus = "true";
                        }
                    }
                }

                // Popups show the returned text straight away; the settings row is updated by the
                // update callback instead.
                if (!comeFrom.equals(String.valueOf(-1)))
                {
                    TextView tvMsg = findViewById(R.id.tvPopUpMsg);
                    tvMsg.setText(updatingVal.trim());
                    tvMsg.setTextColor(getTextColour());
                }

                // With typeValUpdated set no request is sent; the update callback runs directly,
                // so the settings screen commits the staged pair and a popup shows its toast and
                // finishes.
                if (valUpdated)
                {
                    didUserBCChatRequest_UpdateDetailFinished("Update Success from Edit Activity");
                }
            }
        }
    }

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat UserBCChat)
    {
        // Only the template list is copied; the rest of the model keeps the setting or intent
        // values.
        mUserBCChat.mTemplatesSelection = UserBCChat.mTemplatesSelection;

        if (comeFrom.equals(String.valueOf(-1)))
        {
            TextView tvMsg = findViewById(R.id.tvMsg);
            // The message view is enabled here, once the list it passes to the picker has arrived.
            tvMsg.setEnabled(true);

            // With no template key and auto-select on, the first list entry's key is taken; an
            // empty list leaves the key unset and the view keeps its hint or custom text.
            if ((mUserBCChat.mTemplateKey == null || mUserBCChat.mTemplateKey.trim().isEmpty() || mUserBCChat.mTemplateKey.trim().toLowerCase().equals("null")) && mUserBCChat.mAutoSelectFirstMsg)
            {
                if (UserBCChat.mTemplatesSelection.size() > 0)
                {
                    mUserBCChat.mTemplateKey = ((ETKeyValuePair) UserBCChat.mTemplatesSelection.get(0)).key;
                }
            }

            // A real key is resolved to its text through the list, and updatingKey and updatingVal
            // are primed with that pair; in a popup this is what the send button saves if the user
            // picks nothing. Any exception during the lookup falls back to the gray hint.
            if (mUserBCChat.mTemplateKey != null && !mUserBCChat.mTemplateKey.trim().isEmpty() && !mUserBCChat.mTemplateKey.trim().toLowerCase().equals("null"))
            {
                try
                {
                    if (UserBCChat != null && UserBCChat.mTemplatesSelection != null && UserBCChat.mTemplatesSelection.size() > 0)
                    {
                        updatingKey = mUserBCChat.mTemplateKey;
                        updatingVal = UserBCChat.mTemplatesSelection.get(mUserBCChat.mTemplateKey.trim()).value.toString().trim();

                        tvMsg.setText(updatingVal);
                        tvMsg.setTextColor(getTextColour());
                    }
                    else
                    {
                        tvMsg.setText(getResources().getString(R.string.enter_message));
                        tvMsg.setTextColor(getResources().getColor(R.color.textColorGray));
                    }
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                    tvMsg.setText(getResources().getString(R.string.enter_message));
                    tvMsg.setTextColor(getResources().getColor(R.color.textColorGray));
                }
            }
        }
        else
        {
            // Same steps for the popup view, which also enables the send button.
            TextView tvMsg = findViewById(R.id.tvPopUpMsg);
            tvMsg.setEnabled(true);

            Button btnFreeSend = findViewById(R.id.btnFreeSend);
            btnFreeSend.setEnabled(true);

            if ((mUserBCChat.mTemplateKey == null || mUserBCChat.mTemplateKey.trim().isEmpty() || mUserBCChat.mTemplateKey.trim().toLowerCase().equals("null")) && mUserBCChat.mAutoSelectFirstMsg)
            {
                if (UserBCChat.mTemplatesSelection.size() > 0)
                {
                    mUserBCChat.mTemplateKey = ((ETKeyValuePair) UserBCChat.mTemplatesSelection.get(0)).key;
                }
            }

            if (mUserBCChat.mTemplateKey != null && !mUserBCChat.mTemplateKey.trim().isEmpty() && !mUserBCChat.mTemplateKey.trim().toLowerCase().equals("null"))
            {
                try
                {
                    if (UserBCChat != null && UserBCChat.mTemplatesSelection != null && UserBCChat.mTemplatesSelection.size() > 0)
                    {
                        updatingKey = mUserBCChat.mTemplateKey;
                        updatingVal = UserBCChat.mTemplatesSelection.get(mUserBCChat.mTemplateKey.trim()).value.toString().trim();

                        tvMsg.setText(updatingVal);
                        tvMsg.setTextColor(getTextColour());
                    }
                    else
                    {
                        tvMsg.setText(getResources().getString(R.string.enter_message));
                        tvMsg.setTextColor(getResources().getColor(R.color.textColorGray));
                    }
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                    tvMsg.setText(getResources().getString(R.string.enter_message));
                    tvMsg.setTextColor(getResources().getColor(R.color.textColorGray));
                }
            }
        }
    }

    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String Message)
    {
        // Results after a home-popup dismissal are ignored because the activity is already
        // finishing.
        if (!isIgnorePopup)
        {
            // Any popup closes on success with a toast. The settings screen instead commits the
            // pending change: a switch if updatingObjID is set, otherwise a staged message.
            if (!comeFrom.equals(String.valueOf(-1)))
            {
                Toast.makeText(UserBCChatActivity.this, getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                finish();
            }
            else if (updatingObjID > -1)
            {
                // The model takes the switch's current state, then the switch and the message row
                // become clickable again and the slot is freed.
                SwitchCompat sc = findViewById(updatingObjID);

                switch (updatingObjID)
                {
                    case R.id.scUsedByBC:
                        mUserBCChat.mUsedByUserBCChat = sc.isChecked();
                        break;
                    case R.id.scUsedByYN:
                        mUserBCChat.mUsedByYesNo = sc.isChecked();
                        break;
                }

                sc.setClickable(true);
                TextView tvCustomMsg = findViewById(R.id.tvMsg);
                tvCustomMsg.setClickable(true);

                updatingObjID = -1;
            }
            else if (!updatingVal.equals("-1") && !updatingKey.equals("-1"))
            {
                TextView tvMsg = findViewById(R.id.tvMsg);

                // Both blank clears the message: key "null", approval "true", gray hint and no
                // rejection label.
                if (updatingVal.trim().isEmpty() && updatingKey.trim().isEmpty())
                {
                    mUserBCChat.mCustomMessage = "";
                    mUserBCChat.mTemplateKey = "null";
                    mUserBCChat.mApprovalStatus = "true";

                    tvMsg.setText(getResources().getString(R.string.enter_message));
                    tvMsg.setTextColor(getResources().getColor(R.color.textColorGray));

                    TextView lblReject = findViewById(R.id.lblReject);
                    lblReject.setVisibility(View.GONE);
                }
                else
                {
                    if (updatingKey.trim().isEmpty())
                    {
                        // A custom message that differs from the stored one resets approval to
                        // "null" and hides the rejection label; the same text keeps the old
                        // status. The comparison uses the untrimmed value, so " Hi" against "Hi"
                        // counts as a change.
                        if (!mUserBCChat.mCustomMessage.equals(updatingVal))
                        {
                            TextView lblReject = findViewById(R.id.lblReject);
                            lblReject.setVisibility(View.GONE);
                            mUserBCChat.mApprovalStatus = "null";
                        }
                        mUserBCChat.mCustomMessage = updatingVal.trim();
                        mUserBCChat.mTemplateKey = "null";
                    }
                    else
                    {
                        // Choosing a template clears the custom text, marks approval "true" and
                        // hides the rejection label.
                        mUserBCChat.mCustomMessage = "";
                        mUserBCChat.mTemplateKey = updatingKey.trim();
                        mUserBCChat.mApprovalStatus = "true";

                        TextView lblReject = findViewById(R.id.lblReject);
                        lblReject.setVisibility(View.GONE);
                    }

                    tvMsg.setText(updatingVal.trim());
                    tvMsg.setTextColor(getTextColour());
                }

                // Back to "-1" so a later callback does not apply the same pair again.
                updatingVal = "-1";
                updatingKey = "-1";
            }
        }
    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest UserBCChatRequest, int Error_Code, String Error_Title, ETConnection.ConnectionErrorType Error_Type, int DebugID)
    {
        // As on success, errors after a home-popup dismissal show nothing.
        if (!isIgnorePopup)
        {
            if (updatingObjID > -1)
            {
                SwitchCompat sc = findViewById(updatingObjID);
                // The toggle is reverted while updatingObjID still holds this switch, so the
                // listener sees its own id and neither saves nor reverts again; the slot is freed
                // only afterwards.
                sc.setChecked(!sc.isChecked());
                sc.setClickable(true);
                TextView tvCustomMsg = findViewById(R.id.tvMsg);
                tvCustomMsg.setClickable(true);

                updatingObjID = -1;
            }
            else if (comeFrom.equals(String.valueOf(-1)) && !updatingVal.equals("-1") && !updatingKey.equals("-1"))
            {
                // The staged pair is dropped without touching the model, so the settings row keeps
                // its earlier text.
                updatingVal = "-1";
                updatingKey = "-1";
            }

            // Error code 4 replaces the message text with the hint in the light colour, on the
            // settings row or the popup view depending on the mode.
            if (Error_Code == 4)
            {
                TextView tvMsg = comeFrom.equals(String.valueOf(-1)) ? findViewById(R.id.tvMsg) : findViewById(R.id.tvPopUpMsg);
                tvMsg.setText(getResources().getString(R.string.enter_message));
                tvMsg.setTextColor(getResources().getColor(R.color.textColorLight));
            }

            // The alert is skipped when GeneralHelper.isForceReLogin returns true for this error
            // type.
            if (!GeneralHelper.isForceReLogin(this, Error_Type))
            {
                AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, Error_Title, Error_Type, this, UserBCChatRequest, Error_Code, DebugID), null);
            }
        }
    }

    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat obj, boolean isLoadSuccess, boolean isSkip)
    {

    }
}
