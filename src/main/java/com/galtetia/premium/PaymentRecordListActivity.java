/*
 * Shows the member's payment records in a pull-to-refresh list, fetched through a PaymentRequest
 * that reports back to this activity as its GetListDelegate. A list result refills the shared
 * dataset and pushes the recurring flags, the expiry text and two clickable spans into a
 * PaymentAdapter. It then hides both the refresh spinner and the progress layout; an error hides
 * them too and may show an alert. The cancel span calls doCancelRecurring, and its completion
 * clears the adapter's recurring flag and can show a dialog.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Payment;
import com.galtetia.premium.content.PaymentRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;

import java.util.ArrayList;

public class PaymentRecordListActivity extends AppCompatActivity implements PaymentRequest.GetListDelegate {
    /**
     * The adapter is handed this same list instance, so it is refilled in place with clear and
     * addAll rather than replaced.
     */
    private ArrayList<Payment> mDataset = new ArrayList<>();

    //Swipe Refresh
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    private PaymentAdapter mPaymentAdapter;
    private PaymentRequest mPaymentRequest;

    private boolean hasRecurring = false;
    private boolean hasiTunesRecurring = false;
    private String cancelRecurringDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_record);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);

        recyclerView = findViewById(R.id.payment_record_recycler_view);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        mPaymentRequest = new PaymentRequest(this);
        mPaymentRequest.mGetListDelegate = (PaymentRequest.GetListDelegate) this;
        // Starts the first load; the progress layout shown above stays visible until a list or
        // error callback hides it.
        mPaymentRequest.getList();

        swipeRefreshLayout = findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light
        );

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the same request; the spinner is stopped in the
                // callbacks, not here.
                refreshPaymentContent();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "PaymentRecordListActivity");

        // Redraws the rows on return when an adapter already exists from an earlier load.
        if (mPaymentAdapter != null) {
            mPaymentAdapter.notifyDataSetChanged();
        }
    }

    private void refreshPaymentContent() {
        mPaymentRequest.getList();
    }

    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> paymentContent, boolean hasRecurring, boolean hasiTunesRecurring, String expiryDate) {
        this.hasRecurring = hasRecurring;
        this.hasiTunesRecurring = hasiTunesRecurring;
        this.cancelRecurringDate = expiryDate;

        mDataset.clear();
        mDataset.addAll(paymentContent);

        // The adapter is created and attached only on the first result. Later results reuse it and
        // copy the fresh flags, date and spans before notifying, so both branches must be kept in
        // step.
        if (mPaymentAdapter == null) {
            mPaymentAdapter = new PaymentAdapter(this, mDataset);
            mPaymentAdapter.hasRecurring = this.hasRecurring;
            mPaymentAdapter.hasiTunesRecurring = this.hasiTunesRecurring;
            mPaymentAdapter.cancelRecurringDate = this.cancelRecurringDate;
            mPaymentAdapter.cancelClickableSpan = clickableSpan;
            mPaymentAdapter.sendSupportEmailSpan = sendEmailSpan;
            recyclerView.setAdapter(mPaymentAdapter);
        } else {
            mPaymentAdapter.hasRecurring = this.hasRecurring;
            mPaymentAdapter.hasiTunesRecurring = this.hasiTunesRecurring;
            mPaymentAdapter.cancelRecurringDate = this.cancelRecurringDate;
            mPaymentAdapter.cancelClickableSpan = clickableSpan;
            mPaymentAdapter.sendSupportEmailSpan = sendEmailSpan;

            mPaymentAdapter.notifyDataSetChanged();
        }

        // Stops the spinner after a pull-to-refresh.
        swipeRefreshLayout.setRefreshing(false);

        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.GONE);
    }

    /**
     * This screen does not use plan lists, so this callback does nothing.
     */
    @Override
    public void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> paymentPlan, int mainPlanNum, int bestPlanNum, int popularPlanNum, String availablePaymentMethod, boolean hasResumePurchase, boolean canUseBrowseRecord, String currency, String promoteDescription) {
    }

    /**
     * Handed to the adapter. A tap asks for the recurring payment to be cancelled, and success
     * arrives in didPaymentRequest_CancelRecurringFinished.
     */
    ClickableSpan clickableSpan = new ClickableSpan() {
        @Override
        public void onClick(View textView) {
            mPaymentRequest.doCancelRecurring();
        }
    };

    /**
     * Opens a chooser for a plain-text message addressed to the support address, with an empty
     * chooser title.
     */
    ClickableSpan sendEmailSpan = new ClickableSpan() {
        @Override
        public void onClick(View textView) {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{AppGlobal.getSupportEmail()});
            startActivity(Intent.createChooser(email, ""));
        }
    };

    @SuppressWarnings("unused, unchecked")
    @Override
    public void didPaymentRequest_Error(PaymentRequest request, int errorCode, String errorMsg, ETConnection.ConnectionErrorType connectionErrorType, int httpErrorCode) {
        // Both loading indicators are cleared on any error so the screen does not stay busy.
        swipeRefreshLayout.setRefreshing(false);
        ((LinearLayout) findViewById(R.id.progress_layout)).setVisibility(View.GONE);

        // No alert is shown when the helper reports that this error type forces a re-login.
        if (!GeneralHelper.isForceReLogin(this, connectionErrorType)) {
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorMsg, connectionErrorType, this, request, errorCode, httpErrorCode), null);
        }
    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String expiryDate) {
        // Assumes the adapter exists. The cancel span reaches the user only through adapter rows,
        // and those exist only after a list result.
        mPaymentAdapter.hasRecurring = false;
        mPaymentAdapter.notifyDataSetChanged();

        // The message is the expiry text, with the iTunes note added after a blank line when
        // hasiTunesRecurring is set. For example, expiry "X" with iTunes gives "X", a blank line,
        // then the note. A null expiry with no iTunes leaves the message empty, and then no dialog
        // is shown.
        String message = "";
        if (expiryDate == null || expiryDate.isEmpty()) {
            message = "";
        } else {
            message = expiryDate;
        }

        if (hasiTunesRecurring) {
            if (message.isEmpty()) {
                message = getResources().getString(R.string.action_cancel_itunes_recurring);
            } else {
                message = message + "\n\n" + getResources().getString(R.string.action_cancel_itunes_recurring);
            }
        }

        if (!message.isEmpty()) {
            new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.Confirm), null)
                    .show();
        }
    }

    /**
     * Override to disable accessibility settings on text size
     *
     * @return resources with the font scale fixed at 1
     */
    @Override
    public Resources getResources() {
        // Any scale other than 1, such as 1.3, is overwritten to 1 on the shared configuration on
        // every call. Text sized through these resources therefore ignores the system font scale.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        float fontScale = configuration.fontScale;

        if (fontScale != 1) {
            configuration.fontScale = 1;
            DisplayMetrics metrics = resources.getDisplayMetrics();
            resources.updateConfiguration(configuration, metrics);
        }
        return resources;
    }
}
