package com.galtetia.premium;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.framework.Pixel.AppPixel;

/**
 * Hosts TermsFragment. The "type" extra picks the text: TermsFragment.TermsType_Service (also when
 * the extra is absent) or TermsFragment.TermsType_Privacy.
 */
public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        String type = getIntent().getStringExtra("type");
        if (type == null) {
            type = TermsFragment.TermsType_Service;
        }

        TextView title = (TextView) findViewById(R.id.my_toolbar_title);
        title.setText(type.equals(TermsFragment.TermsType_Service) ? R.string.terms_title : R.string.privacy_title);

        // A fragment restored with the activity is kept rather than added a second time.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.terms_container, TermsFragment.newInstance(type))
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "TermsActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
