package com.galtetia.premium;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.galtetia.premium.framework.Pixel.AppPixel;

/**
 * Hosts TermsFragment. The "type" extra picks the text: TermsFragment.TermsType_Service or
 * TermsFragment.TermsType_Privacy. With no extra (About us, the web prompt's "term" and "privacy"
 * links) both show, the service terms above the privacy text, each scrolling on its own.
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
        boolean both = type == null;
        if (both) {
            type = TermsFragment.TermsType_Service;
        }

        TextView title = (TextView) findViewById(R.id.my_toolbar_title);
        if (both) {
            title.setText(R.string.about_us_terms);
            findViewById(R.id.privacy_container).setVisibility(View.VISIBLE);
        } else {
            title.setText(type.equals(TermsFragment.TermsType_Service) ? R.string.terms_title : R.string.privacy_title);
        }

        // A fragment restored with the activity is kept rather than added a second time.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                    .add(R.id.terms_container, TermsFragment.newInstance(type));
            if (both) {
                transaction.add(R.id.privacy_container, TermsFragment.newInstance(TermsFragment.TermsType_Privacy));
            }
            transaction.commit();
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
