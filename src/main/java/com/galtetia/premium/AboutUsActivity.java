/*
 * Shows the about page with the version name and sends two rows to other screens: terms opens
 * TermsActivity, and contact opens either an e-mail draft or UserCommentActivity, chosen by the
 * comFrom value read in onCreate. The click listener reads comFrom, so onCreate must set it before
 * any tap can arrive. getResources is overridden to hold the font scale at 1.0, so the version
 * text and the mail subject read through it are affected too.
 */
package com.galtetia.premium;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.Pixel.AppPixel;

/**
 * About the app: version, the terms and a way to reach the team. Opened from the drawer, and from
 * a web prompt with "comFrom" = "landing"; from there "contact us" writes an e-mail to support
 * instead of opening the in-app feedback screen.
 */
public class AboutUsActivity extends AppCompatActivity {

    /**
     * Starts empty so the landing test in the listener always has a non-null string to compare,
     * even when the extra is absent.
     */
    private String comFrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        // hasExtra alone would let an extra that holds null through; the second test keeps comFrom
        // non-null.
        if (intent.hasExtra("comFrom") && intent.getStringExtra("comFrom") != null) {
            comFrom = intent.getStringExtra("comFrom");
        }

        ((TextView) findViewById(R.id.tvVersion)).setText(getResources().getString(R.string.about_us_version, DeviceInfo.getVersionName(this)));

        // One listener serves both rows and picks the action by the clicked view's id.
        BtnListener btnListener = new BtnListener();
        ((LinearLayout) findViewById(R.id.llTerms)).setOnClickListener(btnListener);
        ((LinearLayout) findViewById(R.id.llContactUs)).setOnClickListener(btnListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "AboutUsActivity");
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

    class BtnListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.llTerms) {
                startActivity(new Intent(v.getContext(), TermsActivity.class));
            } else if (v.getId() == R.id.llContactUs) {
                // The test ignores case, so "Landing" also switches contact to e-mail.
                if (comFrom.equalsIgnoreCase("landing")) {
                    Intent email = new Intent(Intent.ACTION_SENDTO);
                    // ACTION_SENDTO with a mailto URI is answered only by apps that handle mailto;
                    // the subject comes from the string resources.
                    email.setData(Uri.parse("mailto:" + AppGlobal.getSupportEmail()));
                    email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.about_us_contact_subject));
                    try {
                        startActivity(email);
                    } catch (ActivityNotFoundException e) {
                        // With no e-mail app installed, the exception is logged and the tap has no
                        // visible effect.
                        e.printStackTrace();
                    }
                } else {
                    startActivity(new Intent(v.getContext(), UserCommentActivity.class));
                }
            }
        }
    }

    @Override
    public Resources getResources() {
        // Every fetch of resources resets fontScale to 1.0 when it differs, for example from 1.3,
        // so text drawn here ignores the system text size; updateConfiguration runs only when a
        // change is needed.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (config.fontScale != (float) 1.0) {
            config.fontScale = (float) 1.0;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
