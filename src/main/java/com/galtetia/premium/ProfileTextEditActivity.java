/*
 * Lets the user edit one profile text, either the name or the intro, chosen by the intent extra
 * valName. The extras displayVal, tempVal and valApproved supply the current values. A non-blank
 * pending tempVal is shown with a waiting or rejected notice; otherwise the approved displayVal is
 * shown with no notice. Confirming returns the trimmed text under typeVal with RESULT_OK, except
 * that an empty name is refused in place.
 */
package com.galtetia.premium;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.framework.Pixel.AppPixel;

public class ProfileTextEditActivity extends AppCompatActivity {
    /**
     * These fields default to empty so the equals checks below still work when an extra is absent.
     */
    private String valName = "";
    private String displayVal = "";
    private String tempVal = "";
    private String valApproved = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile_text);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        final Intent profileEditIntent = getIntent();

        ((TextView) findViewById(R.id.my_toolbar_title)).setText(profileEditIntent.hasExtra("valName") ? ((profileEditIntent.getStringExtra("valName").equals("name") ? getResources().getString(R.string.name) : getResources().getString(R.string.intro))) : "");
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // Get Parameter
        if (profileEditIntent.hasExtra("valName")) {
            valName = profileEditIntent.getStringExtra("valName");
        }

        if (profileEditIntent.hasExtra("displayVal")) {
            displayVal = profileEditIntent.getStringExtra("displayVal");
        }

        if (profileEditIntent.hasExtra("tempVal")) {
            tempVal = profileEditIntent.getStringExtra("tempVal");
        }

        if (profileEditIntent.hasExtra("valApproved")) {
            valApproved = profileEditIntent.getStringExtra("valApproved");
        }

        TextView currentEditText = (TextView) findViewById(R.id.txtEdit);

        // Only the intro gets a multi-line box of at least 3 lines with top-left text; the name
        // keeps the layout's own settings.
        if (valName.equals("intro")) {
            currentEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            currentEditText.setBackgroundResource(R.drawable.rounded_corner_dark);
            currentEditText.setMinLines(3);
            currentEditText.setSingleLine(false);
            currentEditText.setGravity(Gravity.TOP | Gravity.LEFT);
        }

        // A null or blank pending value means the shown value is the approved one.
        if (tempVal != null && !tempVal.trim().isEmpty()) {
            currentEditText.setText(tempVal);

            if (valApproved != null && !valApproved.trim().isEmpty()) {
                if (valApproved != null) {
                    // Boolean.valueOf is true only for "true" in any letter case, so any other
                    // non-blank text, such as "no", counts as rejected. A value of "true" changes
                    // neither notice and leaves the layout's defaults.
                    if (!Boolean.valueOf(valApproved.trim().toLowerCase())) {
                        // Case 2nd Reject
                        ((TextView) findViewById(R.id.lblWarning)).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.lblReject)).setVisibility(View.VISIBLE);

                        if (valName.equals("name")) {
                            ((TextView) findViewById(R.id.lblReject)).setText(getResources().getString(R.string.warning_name_rejected));
                        } else {
                            ((TextView) findViewById(R.id.lblReject)).setText(getResources().getString(R.string.warning_intro_rejected));
                        }
                    }
                }

            } else {
                // Waiting
                ((TextView) findViewById(R.id.lblWarning)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.lblReject)).setVisibility(View.GONE);

                // Reached when there is a pending value and valApproved is blank; the notice text
                // depends on the field.
                if (valName.equals("name")) {
                    ((TextView) findViewById(R.id.lblWarning)).setText(getResources().getString(R.string.warning_name_waiting_approval));
                } else {
                    ((TextView) findViewById(R.id.lblWarning)).setText(getResources().getString(R.string.warning_intro_waiting_approval));
                }
            }

        } else {
            // It is approved
            currentEditText.setText(displayVal);
            ((TextView) findViewById(R.id.lblWarning)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.lblReject)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ProfileTextEditActivity");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        // Returning true makes the confirm menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent completionIntent = new Intent();
        final TextView currentEditText = (TextView) findViewById(R.id.txtEdit);

        switch (item.getItemId()) {
            case R.id.action_confirm:
                // Only the name is required, so an empty intro is accepted. On error the activity
                // stays open with focus on the field and returns nothing.
                if (valName.equals("name") && TextUtils.isEmpty(String.valueOf(currentEditText.getText()).trim())) {
                    currentEditText.setError(getString(R.string.error_field_required));
                    currentEditText.requestFocus();
                } else {
                    // Trimmed before return, so leading and trailing spaces never reach the
                    // caller.
                    completionIntent.putExtra("typeVal", String.valueOf(currentEditText.getText()).trim());
                    setResult(Activity.RESULT_OK, completionIntent);
                    finish();
                }
                return true;
            case android.R.id.home:
                // Up finishes without setResult, so the caller gets RESULT_CANCELED and no
                // typeVal.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Override to disable accessibility settings on text size
     *
     * @return resources with the font scale fixed at 1
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        float fontScale = configuration.fontScale;

        // A non-1 scale is overwritten to 1 on the shared configuration, so the strings and sizes
        // read here ignore the system font scale.
        if (fontScale != 1) {
            configuration.fontScale = 1;
            DisplayMetrics metrics = resources.getDisplayMetrics();
            resources.updateConfiguration(configuration, metrics);
        }
        return resources;
    }
}
