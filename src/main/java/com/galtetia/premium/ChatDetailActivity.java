/*
 * Shows a one-on-one chat screen. onCreate reads the other member's key, photo, name, age and
 * random key from the launching Intent, then fills the toolbar title and a circular profile photo
 * and finds the embedded ChatDetailFragment. Tapping the photo hands those values to
 * MemberProfileActivity through a static setter and Intent extras. Both the toolbar up arrow and
 * the back button go through UpdateMemberListLatestMsg, which returns the fragment's latest
 * message as the activity result when one exists and then finishes. getResources pins the font
 * scale to 1, so the layout ignores the system text size.
 */
package com.galtetia.premium;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.Chat;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class ChatDetailActivity extends AppCompatActivity {

    public LinearLayout layoutProgress_2;
    private ChatDetailFragment chatDetailFragment;
    private String mRandomKey = null;
    /**
     * These defaults stay when the Intent lacks the matching extra; a key of "0" is treated
     * specially in onCreate.
     */
    private String mMemberKey = "-1";
    private String mMemberPhoto = "";
    private String mMemberName = "";
    private String mMemberAge = "-1";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent.hasExtra("memberKey")) {
            mMemberKey = intent.getStringExtra("memberKey");
        }
        if(intent.hasExtra("memberPhoto")) {
            mMemberPhoto = intent.getStringExtra("memberPhoto");
        }
        if(intent.hasExtra("memberName")) {
            mMemberName = intent.getStringExtra("memberName");
        }
        if(intent.hasExtra("memberAge")) {
            mMemberAge = intent.getStringExtra("memberAge");
        }
        if(intent.hasExtra("randomKey")) {
            mRandomKey = intent.getStringExtra("randomKey");
        }

        setContentView(R.layout.activity_chat_detail);

        layoutProgress_2 = (LinearLayout)findViewById(R.id.progress_layout_v2);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        TextView titleText = (TextView) findViewById(R.id.my_toolbar_title);
        titleText.setText(mMemberName);

        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);

        ImageView photoImageView = (ImageView) findViewById(R.id.profilePicImage);
        Picasso.with(this)
                .load(AppGlobal.getPhotoUrl(mMemberPhoto))
                .transform(new jp.wasabeef.picasso.transformations.CropCircleTransformation())
                .placeholder(R.drawable.empty_circle_photo)
                .error(R.drawable.empty_circle_photo)
                .tag(this)
                .into(photoImageView);

        // A member key of "0" makes the screen read-only: the input and send button are disabled
        // and the button is greyed. The photo also gets no click listener, so no profile can be
        // opened.
        if (mMemberKey.equals("0")) {
            ((EditText) findViewById(R.id.etChatInput)).setEnabled(false);
            ((ImageView) findViewById(R.id.ivChatBtn)).setEnabled(false);
            ((ImageView) findViewById(R.id.ivChatBtn)).setColorFilter(ContextCompat.getColor(this, R.color.btn_disable));;
        }
        else {

            //Open members profile within app
            ((ImageView) findViewById(R.id.profilePicImage)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Show profile within the app
                    Member member = new Member();
                    member.mPkey = mMemberKey;
                    member.mPhoto = mMemberPhoto;
                    member.mName = mMemberName;
                    member.mAge = mMemberAge;
                    member.mRandomKey = mRandomKey;
                    // The static setter runs before startActivity so the profile screen already
                    // has these values when it starts; the Intent carries only the key and random
                    // key.
                    MemberProfileActivity.setTempMemberData(member);

                    Intent memberProfileIntent = new Intent(getApplicationContext(), MemberProfileActivity.class);
                    memberProfileIntent.putExtra("userKey", mMemberKey);
                    memberProfileIntent.putExtra("randomKey", mRandomKey);
                    startActivity(memberProfileIntent);
                }
            });
        }

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is declared in the layout, so it can only be found after setContentView;
        // UpdateMemberListLatestMsg relies on this reference.
        chatDetailFragment = (ChatDetailFragment)fm.findFragmentById(R.id.chatDetailFragment);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the profile screen reports this screen again.
        AppPixel.setScreenName(this, "ChatDetailActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                UpdateMemberListLatestMsg();
                // Returning true consumes the up press, so no default navigation runs; the helper
                // closes the screen itself.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Add the latest msg details as extra data in Intent and set result
    //so the latest msg can be updated in the messages list.
    private void UpdateMemberListLatestMsg() {

        // A result is set only when the fragment reports a message. Otherwise the screen finishes
        // without setResult, and the caller receives Activity.RESULT_CANCELED with no data.
        Chat chatObj = chatDetailFragment.GetLatestMsgDetails();

        if (chatObj != null) {
            Intent intent = new Intent();
            intent.putExtra("memberKey", mMemberKey);
            intent.putExtra("action", "UpdateMemberListLatestMsg");
            intent.putExtra("latestMessage", chatObj.mMessage);
            intent.putExtra("msgDateTimeText", chatObj.mDate);

            if (chatDetailFragment != null) {
                // Tells the list whether the latest message was sent from this device, as tracked
                // by the fragment.
                intent.putExtra("isSentMsg", chatDetailFragment.isSentMsg);
            }
            setResult(Activity.RESULT_OK,intent);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the helper's finish() closes the screen after any
        // result has been set.
        UpdateMemberListLatestMsg();
    }

    /**
     * Following code will disable custom font scaling.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // For example, a system font scale of 1.3 is reset to 1.0 and pushed back through
        // updateConfiguration, so sp-sized text draws at its default size. The update runs only
        // when the scale differs from 1.
        if (config.fontScale != 1)
        {
            config.fontScale = (float) 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
