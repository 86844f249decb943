/*
 * Shows a list of FAQ categories and questions loaded through FAQRequest, and opens the answer
 * screen for a tapped question. onCreate shows a progress layout, sets up the RecyclerView and
 * asks FAQRequest for the questions, with this activity as its delegate. The question callback
 * copies the results into mDataset, which the adapter holds by reference, and then hides the
 * progress. On an error the progress is hidden and, unless a forced re-login takes over, an alert
 * is shown whose confirm button closes the screen. A separate button opens the user comment
 * screen.
 */
package com.galtetia.premium;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.content.FAQ;
import com.galtetia.premium.content.FAQRequest;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;

import java.util.ArrayList;

public class FAQActivity extends AppCompatActivity implements FAQRequest.Delegate{

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * This same list object is handed to FAQAdapter, so clearing and refilling it here changes
     * what the adapter shows, and each change must be followed by setAdapter or
     * notifyDataSetChanged.
     */
    private ArrayList<FAQ> mDataset = new ArrayList<FAQ>();
    private FAQRequest mFAQRequest;
    private FAQAdapter mFAQAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        final Button btnUserComment;

        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        LinearLayout progress_Layout = (LinearLayout) findViewById(R.id.progress_layout);
        // The progress stays visible until either the question callback or the error callback
        // hides it.
        progress_Layout.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.faq_recycler_view);
        // The list's size may change with its content, so it is not declared fixed.
        recyclerView.setHasFixedSize(false);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        mFAQRequest = new FAQRequest(this);
        // The delegate is set before getQuestion so that any callback, even an immediate one,
        // reaches this activity.
        mFAQRequest.mDelegate = this;
        mFAQRequest.getQuestion();

        btnUserComment = (Button) findViewById(R.id.btnUserComment);
        btnUserComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toUserComment = new Intent(v.getContext(), UserCommentActivity.class);
                // The "comeFrom" extra carries the value "faq" to mark where the comment screen
                // was opened from.
                toUserComment.putExtra("comeFrom","faq");
                v.getContext().startActivity(toUserComment);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        AppPixel.setScreenName(this,"FAQActivity");
        // The adapter stays null until the first question result arrives; after that, returning to
        // this screen redraws its rows.
        if(mFAQAdapter!=null){
            mFAQAdapter.notifyDataSetChanged();
        }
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

        // The contents are replaced in place rather than the list being swapped, so the adapter
        // keeps seeing the same object, and a repeated callback does not duplicate entries.
        mDataset.clear();
        mDataset.addAll(questions);
        // Only the first result creates and attaches the adapter; later results just notify it.
        if(mFAQAdapter==null){

            mFAQAdapter = new FAQAdapter(this, mDataset);
            mFAQAdapter.setOnItemClickListener(new FAQAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    Intent toFAQAns = new Intent(itemView.getContext(), FAQAnsActivity.class);
                    // mFAQAdapter.mDataset is the same list as mDataset; the question text and its
                    // mPkey go out as "question" and "questionKey", the extras FAQAnsActivity
                    // reads.
                    toFAQAns.putExtra("question", mFAQAdapter.mDataset.get(position).mQuestion);
                    toFAQAns.putExtra("questionKey", mFAQAdapter.mDataset.get(position).mPkey);
                    itemView.getContext().startActivity(toFAQAns);

                }
            });
            recyclerView.setAdapter(mFAQAdapter);
        }
        else{
            mFAQAdapter.notifyDataSetChanged();
        }

        LinearLayout progress_Layout = (LinearLayout) findViewById(R.id.progress_layout);
        progress_Layout.setVisibility(View.GONE);
    }
    @Override
    public void didFAQRequest_GetAnsFinished(String questionKey, String answer){

    }
    @Override
    public void didFAQRequest_Error(FAQRequest request, int errorCode, String errorDescription, int taskId, int errorType, ETConnection.ConnectionErrorType errorConnectionType, int connectionErrorCode){
        LinearLayout progress_Layout = (LinearLayout) findViewById(R.id.progress_layout);
        progress_Layout.setVisibility(View.GONE);
        final FAQActivity ac = this;

        // The progress is already hidden, so when a forced re-login handles the error the method
        // returns without an alert.
        if (GeneralHelper.isForceReLogin(this,errorConnectionType))return;
        AppGlobal.showAlertConfirmOnly(ac, AppGlobal.showErrorMeesageWithType(ac, errorDescription, errorConnectionType, ac, request, errorCode, connectionErrorCode), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming the error alert closes the screen.
                finish();
            }
        });
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        // Locks the font scale to 1.0 so sp text sizes ignore the system font size; for example, a
        // scale of 1.3 is reset to 1.0 in the Resources object that super returns.
        if ( config.fontScale != (float) 1.0 ) {
            config.fontScale = (float) 1.0;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }
}
