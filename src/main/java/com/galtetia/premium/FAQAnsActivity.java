/*
 * Shows a single FAQ question together with its answer, which is fetched through FAQRequest.
 * onCreate puts the question text from the intent on screen, shows progress, and requests the
 * answer for the "questionKey" extra. The answer callback fills in the text and hides the
 * progress. The error callback hides the progress and shows an alert unless a forced re-login
 * applies, and the screen stays open afterwards. The question-list callback does nothing here.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.FAQ;
import com.galtetia.premium.content.FAQRequest;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;

import java.util.ArrayList;

public class FAQAnsActivity extends AppCompatActivity implements FAQRequest.Delegate{

    private FAQRequest mFAQRequest;
    private TextView mTVAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_ans);

        TextView mTVQuestionKey;
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();

        LinearLayout progress_Layout = (LinearLayout) findViewById(R.id.progress_layout);
        progress_Layout.setVisibility(View.VISIBLE);

        mTVQuestionKey = (TextView) findViewById(R.id.tvQuestion);
        // If the "question" extra is missing or null, the title shows an empty string.
        mTVQuestionKey.setText(intent.hasExtra("question") && intent.getStringExtra("question")!=null ? intent.getStringExtra("question") : "");
        mTVAnswer = (TextView) findViewById(R.id.tvAnswer);

        mFAQRequest = new FAQRequest(this);
        // The delegate is set before the request is sent so the callback reaches this activity.
        mFAQRequest.mDelegate = this;
        // The key "-1" is sent when no "questionKey" extra was passed.
        mFAQRequest.getAnswer((intent.hasExtra("questionKey") && intent.getStringExtra("questionKey")!=null) ? intent.getStringExtra("questionKey"):"-1");

    }

    @Override
    public void onResume(){
        super.onResume();
        AppPixel.setScreenName(this,"FAQAnsActivity");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    ////////////////////////////////////////////////////
    //Request
    ////////////////////////////////////////////////////
    @Override
    public void didFAQRequest_GetQuestionFinished(FAQRequest request, ArrayList<FAQ> questions){

    }
    @Override
    public void didFAQRequest_GetAnsFinished(String questionKey, String answer){
        // The answer is shown exactly as received, whatever questionKey is.
        mTVAnswer.setText(answer);

        LinearLayout progress_Layout = (LinearLayout) findViewById(R.id.progress_layout);
        progress_Layout.setVisibility(View.GONE);
    }
    @Override
    public void didFAQRequest_Error(FAQRequest request, int errorCode, String errorDescription, int taskId, int errorType, ETConnection.ConnectionErrorType errorConnectionType, int connectionErrorCode){
        LinearLayout progress_Layout = (LinearLayout) findViewById(R.id.progress_layout);
        progress_Layout.setVisibility(View.GONE);
        final FAQAnsActivity ac = this;

        if (GeneralHelper.isForceReLogin(this,errorConnectionType))return;
        // A null listener means that dismissing the alert leaves this screen open, unlike the FAQ
        // list, which closes.
        AppGlobal.showAlertConfirmOnly(ac, AppGlobal.showErrorMeesageWithType(ac, errorDescription, errorConnectionType, ac, request, errorCode, connectionErrorCode), null);
    }
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Locks the font scale to 1.0 so sp text sizes ignore the system font size setting.
        if ( config.fontScale != (float) 1.0 ) {
            config.fontScale = (float) 1.0;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
