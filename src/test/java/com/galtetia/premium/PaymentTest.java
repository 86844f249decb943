/*
 * Tests the VIP plan screen against the stub payment server. openPlans creates Amy, logs her in,
 * opens the plans from the drawer and waits for the buy button, and every test starts with it.
 * Purchases either fail because no Play Store connection exists under the test runner, or are
 * injected with playReturns as a product id and a purchase token. The tests then read the dialog
 * text, Amy's VIP state and the stub's payment and checkout lists. dialogText and cancelLink read
 * results back from the dialog or footer currently shown.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.PaymentApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The VIP plans, buying through Google Play billing, and the payment records. */
public class PaymentTest extends AppTestBase {
    private static final String THREE_MONTHS = "com.galtetia.premium.vip.3mth_sub_v2";

    /**
     * Both fields are set by openPlans, so they are valid only after it has run.
     */
    private Account amy;
    private DemoActivity demo;

    private PaymentPlanActivity openPlans() throws Exception {
        amy = member("amy@example.com", "secret1", "Amy", "F");
        demo = startLoggedIn(amy);
        PaymentPlanActivity plans = openFromDrawer(demo, R.id.nav_VIP, PaymentPlanActivity.class);
        assertTrue(driver.waitFor(() -> plans.findViewById(R.id.btnBuy).isEnabled()));
        return plans;
    }

    private String dialogText() {
        // The wait result is not asserted. If no dialog text appears, an empty string is returned
        // and the caller's contains check fails instead.
        driver.waitFor(() -> !AppDriver.dialogTexts().isEmpty());
        // Dialog texts are joined with newlines, so a single match can span two texts, as the
        // error check below does.
        return String.join("\n", AppDriver.dialogTexts());
    }

    @Test
    public void thePlanListShowsTheStubsPlans() throws Exception {
        PaymentPlanActivity plans = openPlans();
        RecyclerView list = plans.findViewById(R.id.payment_plan_recycler_view);
        // The stub offers four plans.
        assertEquals(4, list.getAdapter().getItemCount());
        // Longest period first; the 12-month plan is the best price, the 3-month one the popular one
        View twelve = rowWithText(list, "12-month plan");
        assertTrue(AppDriver.texts(twelve).contains("Total: US$179.99"));
        assertTrue(AppDriver.texts(twelve).contains("Best price"));
        View three = rowWithText(list, "3-month plan");
        assertTrue(AppDriver.texts(three).contains("US$25.00"));
        assertTrue(AppDriver.texts(three).contains("Most popular"));
        assertTrue(AppDriver.texts(plans).contains("Become a VIP and chat without limits."));
    }

    @Test
    public void aPurchaseWithNoPlayStoreEndsUnpaid() throws Exception {
        PaymentPlanActivity plans = openPlans();
        plans.findViewById(R.id.btnBuy).performClick();

        String message = dialogText();
        assertTrue(message, message.contains(plans.getString(R.string.status_PurchaseDisconnected)));
        // followed by the billing service's own message
        assertTrue(message, message.contains("(Error: 1018)\nService connection is disconnected."));
        assertFalse(amy.isVip());
        PaymentApi payments = server.api(PaymentApi.class);
        // A failed purchase leaves both the payments and the checkouts empty on the stub.
        assertTrue(payments.payments.isEmpty());
        assertTrue(payments.checkouts.isEmpty());
    }

    @Test
    public void restoreWithNoPlayStoreFindsNothing() throws Exception {
        PaymentPlanActivity plans = openPlans();
        plans.findViewById(R.id.btnRestore).performClick();
        assertTrue(dialogText().contains(plans.getString(R.string.status_RestoreNoPurchasedItem)));
        assertFalse(amy.isVip());
    }

    @Test
    public void aPurchaseFromPlayIsVerifiedAndRecorded() throws Exception {
        PaymentPlanActivity plans = openPlans();
        playReturns(plans, THREE_MONTHS, "token-1");

        String message = dialogText();
        assertTrue(message, message.contains("Reference number: GP000001"));
        assertTrue(amy.isVip());
        PaymentApi payments = server.api(PaymentApi.class);
        assertEquals(1, payments.payments.size());
        assertEquals(THREE_MONTHS, payments.payments.get(0).plan.productID);
        // The recorded order id ends with the purchase token passed to playReturns.
        assertEquals("GPA.3311-token-1", payments.payments.get(0).orderID);
    }

    @Test
    public void aPurchaseTokenCountsOnce() throws Exception {
        PaymentPlanActivity plans = openPlans();
        playReturns(plans, THREE_MONTHS, "token-1");
        dialogText();
        // The expiry is kept so that the second delivery of the token can be shown not to extend
        // it.
        String vipUntil = amy.fields.optString("vipExpireDate");
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();

        playReturns(plans, THREE_MONTHS, "token-1");
        // Waiting for a dialog other than the first keeps dialogText from reading the earlier
        // success message.
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() != first));
        String message = dialogText();
        // Play hands it in outside a billing flow of the app, so the helper reports it as a restore
        assertTrue(message, message.contains(plans.getString(R.string.status_RestorePurchaseUsed)));
        assertEquals(1, server.api(PaymentApi.class).payments.size());
        assertEquals(vipUntil, amy.fields.optString("vipExpireDate"));
    }

    @Test
    public void thePaymentRecordsOpenFromSettingsAndTheRecurringPlanIsCancelled() throws Exception {
        PaymentPlanActivity plans = openPlans();
        playReturns(plans, THREE_MONTHS, "token-1");
        dialogText();
        // The success dialog leads back to the main screen
        clickDialogButton(android.R.id.button1);
        DemoActivity main = driver.waitForActivity(DemoActivity.class);
        assertTrue(plans.isFinishing());

        SettingActivity settings = openFromDrawer(main, R.id.nav_setting, SettingActivity.class);
        View row = settings.findViewById(R.id.llPayment);
        assertTrue(driver.waitFor(row::isShown));
        row.performClick();
        PaymentRecordListActivity records = driver.waitForActivity(PaymentRecordListActivity.class);
        RecyclerView list = records.findViewById(R.id.payment_record_recycler_view);
        assertNotNull(rowWithText(list, "GP000001"));

        // The footer's cancel link
        TextView footer = records.findViewById(R.id.tvOther);
        String cancel = records.getString(R.string.Payment_History_Hint_3_2);
        assertTrue(cancelLink(footer, cancel) != null);
        // The span's onClick is called directly with the footer as its view, as a tap on the link
        // would.
        cancelLink(footer, cancel).onClick(footer);

        PaymentApi payments = server.api(PaymentApi.class);
        // Cancelling clears only the recurring flag of the recorded payment; Amy stays VIP, as
        // checked below.
        assertTrue(driver.waitFor(() -> !payments.payments.get(0).recurring));
        String message = dialogText();
        assertTrue(message, message.contains("Auto-renewal has been cancelled."));
        assertTrue(amy.isVip());
        // After a driver step the footer is read again and must no longer contain the cancel link.
        driver.step();
        assertTrue(cancelLink((TextView) records.findViewById(R.id.tvOther), cancel) == null);
    }

    private static ClickableSpan cancelLink(TextView footer, String cancel) {
        // The cast fails if the footer holds plain text with no spans; a span-free Spanned simply
        // yields null.
        Spanned text = (Spanned) footer.getText();
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // A link matches only when its exact span text equals the cancel string. Otherwise the
            // loop ends and null is returned.
            if (text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().equals(cancel)) {
                return link;
            }
        }
        return null;
    }
}
