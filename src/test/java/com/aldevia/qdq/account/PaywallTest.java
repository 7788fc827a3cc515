/*
 * Checks the subscription gate for a signed-in user who has not paid. Plans loaded from the
 * backend appear on the paywall, and the purchase button insists on a chosen plan and accepted
 * terms before it tries the store. In these tests the store attempt ends in an error toast, and
 * the user stays unsubscribed. An unpaid user who reaches home is sent back through LoginHome to
 * the paywall.
 */
package com.aldevia.qdq.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.account.LoginHomeActivity;
import com.aldevia.qdq.activities.account.PurchaseListActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PaywallTest extends AccountTestBase {

    /** The plans come from the stand-in; buying needs a plan and the terms; the store is unavailable, so nobody is paid. */
    @Test
    public void paywallListsPlansAndTheUnavailableStoreLeavesTheUserUnpaid() throws Exception {
        // false leaves the account without an active subscription, so the paywall has something to
        // sell.
        signedIn("ann@mail.example", false);
        PurchaseListActivity paywall = Robolectric.buildActivity(PurchaseListActivity.class).setup().get();
        ListView list = paywall.findViewById(R.id.ListView);
        // The plans load in the background, so the test waits. The adapter counts two rows beyond
        // the three plans, so the wait is for five.
        waitFor(() -> list.getAdapter().getCount() == 3 + 2, 10000);
        // Adapter position 2 is the trial plan whose title and price are checked.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Monthly with free trial", ((TextView) row.findViewById(R.id.RowPurchaseListTitle)).getText().toString());
        assertEquals("£18.99 per month after 7 days", ((TextView) row.findViewById(R.id.RowPurchaseListSubTitle)).getText().toString());
        for (int id : new int[]{R.id.RowPurchaseListTitle, R.id.RowPurchaseListSubTitle})
            assertVisibleToUser(list.getChildAt(list.getHeaderViewsCount()).findViewById(id));
        for (int id : new int[]{R.id.PurchaseTermsCheckbox, R.id.PurchaseTermsText, R.id.handler_purchase})
            assertVisibleToUser(paywall.findViewById(id));

        // The first tap has neither a plan nor the terms, and the plan check fires first.
        click(paywall, R.id.handler_purchase);
        waitForToast("Please select a subscription.");
        // Tapping the row's background selects it, and the rebuilt row now shows its tick.
        row.findViewById(R.id.RowPurchaseListBg).performClick();
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.RowPurchaseListTick).getVisibility());
        click(paywall, R.id.handler_purchase);
        waitForToast("Please agree to the terms and conditions.");
        // The checkbox keeps its state in the view's selected flag, which is what the assertion
        // reads.
        click(paywall, R.id.PurchaseTermsCheckbox);
        assertTrue(paywall.findViewById(R.id.PurchaseTermsCheckbox).isSelected());
        click(paywall, R.id.handler_purchase);
        // With a plan and the terms both accepted, the purchase itself fails. The paywall stays
        // open and nothing is marked as paid.
        waitForToast("Error, could not purchase product, please contact support");
        assertFalse(paywall.isFinishing());
        assertFalse(MyApplication.isSubscribed());
    }

    /** The check stays in force at home: an unpaid user who reaches home is sent back to the paywall. */
    @Test
    public void unpaidUserAtHomeIsPushedBackToThePaywall() throws Exception {
        signedIn("ann@mail.example", false);
        QDQHomeActivity home = Robolectric.buildActivity(QDQHomeActivity.class).setup().get();
        // Home hands off to LoginHome, and LoginHome then opens the paywall.
        follow(follow(home, LoginHomeActivity.class, 10000), PurchaseListActivity.class, 1000);
        assertFalse(MyApplication.isSubscribed());
    }
}
