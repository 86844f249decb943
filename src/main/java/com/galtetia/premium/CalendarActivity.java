/*
 * Sets up a DatePicker capped at the current moment and starts it on the passed birthday, or on
 * today. On Confirm it formats the picked day with the same pattern and finishes. Both the parse
 * and the format use Locale.US, so the digits and the pattern match whatever the device language
 * is.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.framework.Pixel.AppPixel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a birthday. The "birthday" extra (yyyy-MM-dd), when set, is the date shown first; Confirm
 * returns the picked date under the same extra and format with RESULT_OK, Up returns nothing.
 */
public class CalendarActivity extends AppCompatActivity {

    /**
     * The parse in onCreate and the format in the listener share this pattern, so a date keeps one
     * form in and out, for example "1990-04-07".
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private DatePicker mDatePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        mDatePicker = (DatePicker) findViewById(R.id.datePicker);
        // A birthday cannot lie in the future.
        mDatePicker.setMaxDate(System.currentTimeMillis());

        // Starts at now; when the extra is missing, empty or cannot be parsed, the picker shows
        // today.
        Calendar calendar = Calendar.getInstance();
        String birthday = getIntent().getStringExtra("birthday");
        if (birthday != null && !birthday.isEmpty()) {
            try {
                // The time is replaced only if the parse succeeds; a ParseException leaves the
                // calendar at now.
                calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(birthday));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Calendar.MONTH is zero-based like the picker's month, so it passes straight through:
        // April is 3 in both.
        mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new BtnListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "CalendarActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class BtnListener implements View.OnClickListener {
        public void onClick(View view) {
            Calendar calendar = Calendar.getInstance();
            // clear drops today's time fields, so the result carries only the picked year, month
            // and day.
            calendar.clear();
            // Picking 7 April 1990 gives (1990, 3, 7) here and is formatted as "1990-04-07".
            calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());

            Intent data = new Intent();
            data.putExtra("birthday", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime()));
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
