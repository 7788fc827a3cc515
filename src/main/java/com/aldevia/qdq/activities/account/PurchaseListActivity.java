/*
 * Shows the subscription plans held by the shared DataManager in a selectable list, prices them
 * from Google Play Billing product details, and runs the buying and confirming of a plan. Once the
 * billing connection reports OK, it does three things: it loads product details into three maps
 * keyed by offer or base plan id, claims any active subscription on the server, and reads purchase
 * history to decide whether trial plans are listed. A purchase starts in purchase and goes through
 * checkAndThenPurchase to the Play flow. It comes back through purchasesUpdatedListener, which
 * acknowledges it and starts asking the server for the user record every five seconds, until the
 * user shows as subscribed or twelve checks have run. Billing, timer and network callbacks post
 * back with runOnUiThread before touching views, the adapter or the popup.
 */
package com.aldevia.qdq.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseActivity;
import com.aldevia.qdq.activities.qdqplanner.QDQHomeActivity;
import com.aldevia.qdq.model.RealtimeWorkoutCategory;
import com.aldevia.qdq.model.Subscription;
import com.aldevia.qdq.model.User;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.DataManagerDelegate;
import com.aldevia.qdq.utils.UserInterfaceUtils;
import com.aldevia.qdq.utils.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements DataManagerDelegate so that updated can rebuild the list from the shared
 * subscriptions, keeping the current trial flag.
 */
public class PurchaseListActivity extends BaseActivity implements DataManagerDelegate {

    public static boolean DEBUG_MESSAGES = false;

    private SubscriptionsAdapter adapter;
    /**
     * Position in adapter.subscriptions of the chosen plan, or -1 while none is chosen. purchase
     * rejects any value outside the list bounds, so a rebuild that shrinks the list cannot cause
     * an out-of-range lookup there.
     */
    private int selectedIndex = -1;
    private boolean hasClicked = false;

    /**
     * Overlay shown while a purchase is being claimed or confirmed. It is hidden on success, on a
     * failure alert, or when polling gives up.
     */
    private View confirmingPaymentPopup;
    /**
     * Pending single-shot confirmation check, or null when none is scheduled; each round replaces
     * it.
     */
    private Timer confirmingPaymentTimer;
    private boolean checkingForPurchase;

    private BillingClient billingClient;
    /**
     * Product id or offer key last passed to the billing flow; restore clears it.
     */
    private String purchasing;

    private ListView listView;
    private ImageButton termsCheckbox;
    private TextView termsText;

    /**
     * Whether trial plans are listed. It starts true, so trials appear until purchase history says
     * otherwise, and checkAndThenPurchase reads it again to decide whether to swap in a trial
     * offer.
     */
    boolean showFreeTrial = true;

    /**
     * Formatted price text keyed by offer id, or by base plan id when the offer has none. onCreate
     * seeds it and loadProductDetails overwrites it. The adapter looks prices up by each plan's
     * storeIdGooglePlaystore, so those ids must match these keys for store prices to show.
     */
    private Map<String,String> priceTextMap = new HashMap<>();
    /**
     * Uses the same keys as priceTextMap and maps each key to its product. Together with
     * offerTokensMap it supplies both values launchBillingFlow needs.
     */
    private Map<String,ProductDetails> productDetailsMap = new HashMap<>();
    private Map<String,String> offerTokensMap = new HashMap<>();

    /**
     * Counts the confirmation checks scheduled in one polling run; it is reset to 0 whenever a run
     * starts.
     */
    private int confirmingPaymentTimerCount = 0;

    /**
     * Runs whatever the acknowledge result code is, so polling starts even if acknowledgement
     * failed; the server reply, not this result, decides whether the purchase counts.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

            startCheckingPurchase();

        }

    };

    /**
     * Reached from the billing callback, so the popup and timer are set up on the main thread.
     * Resetting the count before scheduling gives each purchase its own run of twelve checks.
     */
    private void startCheckingPurchase() {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                confirmingPaymentPopup.setVisibility(View.VISIBLE);
                confirmingPaymentTimerCount = 0;
                scheduleConfirmPaymentTimer();

            }

        });

    }

    /**
     * Each call replaces the pending check and counts one more. After a reset to 0, calls one to
     * twelve each schedule a check five seconds out and the thirteenth hides the popup and alerts,
     * so a run lasts about 60 seconds.
     */
    private void scheduleConfirmPaymentTimer() {

        // Cancelling first keeps at most one check pending through this field, even when several
        // paths reschedule.
        cancelPaymentTimer();
        confirmingPaymentTimerCount++;
        if (confirmingPaymentTimerCount > 12) {

            confirmingPaymentPopup.setVisibility(View.GONE);
            // A null purchase list means no tokens are appended to this alert.
            showAlert("We could not confirm your purchase, please try again or contact support.", null);

        }
        else {

            confirmingPaymentTimer = new Timer();
            // The task runs on the Timer's own thread. checkPurchaseOnServer starts a further
            // thread for the network call and returns to the main thread for the result.
            confirmingPaymentTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    checkPurchaseOnServer();

                }
            }, 5000);

        }

    }

    /**
     * Calling cancel through a null field throws, and the catch absorbs it, so callers need not
     * check whether a check is pending.
     */
    private void cancelPaymentTimer() {

        try {

            confirmingPaymentTimer.cancel();

        }
        catch (Exception e) {

            // nothing

        }
        confirmingPaymentTimer = null;

    }

    private void checkPurchaseOnServer() {

        // With no logged-in user nothing is sent and no further check is scheduled, so that round
        // ends the run.
        if (MyApplication.user!=null) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Blocking network call, hence the worker thread. Its result, possibly null,
                    // goes to completeLoadUser on the main thread.
                    final JSONObject results = WebService.getInstance().retrieveUser(PurchaseListActivity.this, MyApplication.user);
                    PurchaseListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completeLoadUser(results);

                        }
                    });
                }
            });
            thread.start();

        }

    }

    /**
     * Refreshes the stored user from the server reply. Polling ends when the refreshed user is
     * subscribed; otherwise the next round is scheduled.
     */
    private void completeLoadUser(JSONObject results) {

        // A null reply or any responseCode other than 1 schedules nothing, so that round ends the
        // run without an alert and the popup stays as it was.
        if (results!=null && results.optInt("responseCode")==1) {

            JSONObject userJson = results.optJSONObject("loginData");
            User user = new User(userJson);
            DataManager.lastUpdatedProfile = new Date();
            MyApplication.loginUser(user, this);

            if (MyApplication.isSubscribed()) {

                cancelPaymentTimer();
                confirmingPaymentPopup.setVisibility(View.GONE);
                goToHome();

            }
            else {

                scheduleConfirmPaymentTimer();

            }

        }

    }

    /**
     * Acts on the reply's code field. Code 1 logs in the returned user and then either goes home
     * or keeps polling; 9 keeps polling; 10 and 11 stop with an alert; a null reply stops with a
     * connection alert. Any other code only hides the popup.
     */
    private void completeClaimSubscription(JSONObject result, List<Purchase> purchases) {

        // Hidden up front, so each branch only shows it again when polling continues.
        confirmingPaymentPopup.setVisibility(View.GONE);

        if (result!=null) {

            if (result.optInt("code")==1) {

                JSONObject userJson = result.optJSONObject("user_data");
                User user = new User(userJson);
                DataManager.lastUpdatedProfile = new Date();
                MyApplication.loginUser(user, this);

                if (MyApplication.isSubscribed()) {

                    cancelPaymentTimer();
                    goToHome();

                }
                else {

                    confirmingPaymentPopup.setVisibility(View.VISIBLE);
                    // The count is not reset here, because claimSubscription already set it to 0.
                    // The checks that follow use retrieveUser and do not claim again.
                    scheduleConfirmPaymentTimer();

                }

            }
            else if (result.optInt("code")== 9) {

                // check again later
                confirmingPaymentPopup.setVisibility(View.VISIBLE);
                scheduleConfirmPaymentTimer();

            }
            else if (result.optInt("code")==10) {

                cancelPaymentTimer();
                // Passing the purchases appends their tokens to the message so support can match
                // them.
                showAlert("We could not confirm your purchase, please try again or contact support.", purchases);

            }
            else if (result.optInt("code")==11) {

                cancelPaymentTimer();
                showAlert("This Play Store subscription is already assigned to a different QDQ account. Please either cancel your subscription in the Play Store app, or choose a different subscription level to upgrade or downgrade to.\n\nIf you need any further assistance, please contact our support team.", purchases);

            }

        }
        else {

            cancelPaymentTimer();
            showAlert("Connection error, please try again.", purchases);

        }

    }

    /**
     * Builds the alert body from the message, then a blank line with ID and UDID when a user is
     * logged in, then one Purchase line for each non-null token.
     */
    private void showAlert(String message, List<Purchase> purchases) {

        String debugDetails = "";
        if (MyApplication.user!=null) {
            debugDetails = "\n\nID:" + MyApplication.user.id + "\nUDID:" + MyApplication.user.appUUID;
        }

        if (purchases!=null) {

            for (Purchase purchase : purchases) {

                if (purchase!=null && purchase.getPurchaseToken()!=null) {
                    debugDetails += "\nPurchase:" + purchase.getPurchaseToken();
                }

            }

        }


        UserInterfaceUtils.showAlertDialogMessage(this, "Error", message + debugDetails,"OK");

    }

    /**
     * Only purchases that are purchased and not yet acknowledged get acknowledged, and only those
     * start polling through the acknowledge listener. Pending or already acknowledged purchases
     * stop here.
     */
    void handlePurchase(Purchase purchase) {

        // Acknowledge purchased items that have not been acknowledged yet
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            if (!purchase.isAcknowledged()) {

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

            }

        }



    }

    /**
     * Requests details for three subscription product ids in one async call. The results only fill
     * the maps and do not reload the list, so store prices appear when rows are next drawn or the
     * list is rebuilt.
     */
    private void loadProductDetails() {

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("subscription-monthly")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.aldevia.qdq.app_subscription")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.aldevia.qdq.sub_free_trial")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {

                        // index prices, details and offer tokens by offer id, or by base plan id when there is no offer
                        for (ProductDetails productDetails : productDetailsList) {

                            // Every offer of every product is indexed. For example, an offer with
                            // id sub-monthly-free-trial-offer is stored under that id, while an
                            // offer with a blank offer id is stored under its base plan id. Keys
                            // from all products share one namespace, so a later entry with the
                            // same key replaces an earlier one.
                            for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {

                                String basePlanId = null;
                                if (UserInterfaceUtils.isNotBlank(offerDetails.getOfferId())) {
                                    basePlanId = offerDetails.getOfferId();
                                }
                                else {
                                    basePlanId = offerDetails.getBasePlanId();
                                }

                                ProductDetails.PricingPhases pricingPhases = offerDetails.getPricingPhases();
                                List<ProductDetails.PricingPhase> pricingPhaseList = pricingPhases.getPricingPhaseList();
                                // Only the first pricing phase supplies the price text; for an
                                // offer with an introductory phase, that phase comes first.
                                ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(0);

                                priceTextMap.put(basePlanId, pricingPhase.getFormattedPrice());
                                productDetailsMap.put(basePlanId, productDetails);
                                offerTokensMap.put(basePlanId, offerDetails.getOfferToken());

                            }

                        }

                    }
                }
        );

    }

    /**
     * Binds each plan to a row and tracks the choice through the outer selectedIndex. A tap on a
     * row background selects it and redraws every row, so only the selected row shows the tick and
     * outline.
     */
    private class SubscriptionsAdapter extends BaseAdapter implements View.OnClickListener {

        protected List<Subscription> subscriptions = new ArrayList<Subscription>();
        protected LayoutInflater inflater;

        public SubscriptionsAdapter(Context context) {

            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {

            return subscriptions.size();

        }

        @Override
        public Object getItem(int index) {

            return subscriptions.get(index);

        }

        @Override
        public long getItemId(int index) {

            return index;

        }

        public void setSubscriptions(List<Subscription> subscription) {



            // Takes the caller's list as it is; setupSubscriptionsAndReload builds a new list on
            // each call.
            this.subscriptions = subscription;
            notifyDataSetChanged();

        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            // Reuses recycled rows. Every shown view is set again below, so nothing carries over
            // from the row's earlier position.
            if (view == null) {

                view = inflater.inflate(R.layout.row_purchase_list, viewGroup, false);

            }

            View bg = view.findViewById(R.id.RowPurchaseListBg);
            ImageView image = (ImageView) view.findViewById(R.id.RowPurchaseListImage);
            View outline = view.findViewById(R.id.RowPurchaseListOutline);
            TextView subTitle = (TextView) view.findViewById(R.id.RowPurchaseListSubTitle);
            View tick = view.findViewById(R.id.RowPurchaseListTick);
            TextView title = (TextView) view.findViewById(R.id.RowPurchaseListTitle);

            bg.setOnClickListener(this);
            // The tag holds the adapter position, not the ListView position, so the header added
            // in onCreate does not shift the selection.
            bg.setTag(position);

            Subscription subscription = subscriptions.get(position);


            title.setText(subscription.name);
            subTitle.setText(priceTextMap.get(subscription.storeIdGooglePlaystore));


            // Cleared before the async load so that a recycled row does not show the previous
            // plan's image meanwhile.
            image.setImageBitmap(null);
            UserInterfaceUtils.safeSetImage(MyApplication.THIS, image, subscription.imageUrl);

            boolean isSelected = (selectedIndex == position);
            tick.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            outline.setVisibility(isSelected ? View.VISIBLE : View.GONE);

            String productCode = subscription.storeIdGooglePlaystore;
            // Subtitle rules, in order. Any prefix or suffix wraps the store price: a prefix of
            // From and a suffix of a month around £18.99 give From £18.99 a month. Otherwise the
            // known monthly and quarterly trial ids get a rolling renewal sentence, and any other
            // plan shows the bare price.
            if (UserInterfaceUtils.isNotBlank(subscription.pricePrefix) || UserInterfaceUtils.isNotBlank(subscription.priceSuffix)) {

                String pricePrefix = UserInterfaceUtils.isNotBlank(subscription.pricePrefix) ? subscription.pricePrefix : "";
                String priceSuffix = UserInterfaceUtils.isNotBlank(subscription.priceSuffix) ? subscription.priceSuffix : "";
                String price = priceTextMap.get(subscription.storeIdGooglePlaystore);

                String finalPrice = pricePrefix + price + priceSuffix;

                subTitle.setText(finalPrice);

            }
            else if ("sub-monthly-free-trial".equals(productCode)
                    || "com.aldevia.qdq.sub_free_trial".equals(productCode)
                    || "sub-monthly-free-trial-offer".equals(productCode)) {

                String monthlyPrice = priceTextMap.get(subscription.storeIdGooglePlaystore);
                String finalPrice = "Rolling into a monthly "+monthlyPrice+" subscription if you do not cancel 24h before the end of the trial.";
                subTitle.setText(finalPrice);

            }
            else if ("sub-quarterly-free-trial".equals(productCode)
                    || "sub-quarterly-free-trial-offer".equals(productCode)) {

                String monthlyPrice = priceTextMap.get(subscription.storeIdGooglePlaystore);
                String finalPrice = "Rolling into a quarterly "+monthlyPrice+" subscription if you do not cancel 24h before the end of the trial.";
                subTitle.setText(finalPrice);

            }
            else {

                String price = priceTextMap.get(subscription.storeIdGooglePlaystore);
                subTitle.setText(price);

            }

            return view;

        }

        @Override
        public void onClick(View view) {

            // The tag is the Integer position set in getView.
            int index = (Integer) view.getTag();
            selectedIndex = index;
            this.notifyDataSetChanged();

        }

        protected void showCategory(RealtimeWorkoutCategory category) {

        }

    }

    /**
     * Bound from the layout. It requires a chosen plan and ticked terms before anything else
     * happens.
     */
    public void purchase(View view) {

        if (selectedIndex < 0 || selectedIndex >= adapter.subscriptions.size()) {

            UserInterfaceUtils.showToastMessage(this, "Please select a subscription.");

        }
        else if (!termsCheckbox.isSelected()) {

            UserInterfaceUtils.showToastMessage(this, "Please agree to the terms and conditions.");

        }
        else {

            // With real purchases off, a local expiry one day ahead is set (1000 * 60 * 60 * 24 =
            // 86,400,000 ms) and the user goes home without billing.
            if (!UserInterfaceUtils.TESTING_REAL_PURCHASE) {

                DataManager.getSharedInstance(this).setExpiry(this, new Date(System.currentTimeMillis() + (1000 * 60 * 60 * 24)));
                goToHome();

            }
            else {

                Subscription chosen = adapter.subscriptions.get(selectedIndex);

                // Passes the plan's Play store id; checkAndThenPurchase may swap it for a trial
                // offer key.
                checkAndThenPurchase(chosen.storeIdGooglePlaystore);

            }

        }

    }

    /**
     * Rebuilds the list once with the current flag, then asks Play for subscription purchase
     * history. The flag is recomputed only for a successful query, and the list is rebuilt again
     * only if the history list is non-null.
     */
    private void checkFreeTrial() {

        checkFreeTrial(showFreeTrial);

        PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                  List<PurchaseHistoryRecord> purchaseHistoryRecordList) {

                // hide the free trial if any trial was bought before
                if (billingResult.getResponseCode()==0) {

                    // Reset to true before scanning, so the outcome depends only on this history.
                    showFreeTrial = true;
                    if (purchaseHistoryRecordList!=null) {

                        for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {

                            if ((purchaseHistoryRecord.getSkus().contains("sub-monthly-free-trial"))
                                    || (purchaseHistoryRecord.getSkus().contains("com.aldevia.qdq.sub_free_trial"))
                                    || (purchaseHistoryRecord.getSkus().contains("sub-monthly-free-trial-offer"))) {

                                showFreeTrial = false;

                            }

                            // Any product id containing trial in any record clears the flag, and
                            // nothing in the scan sets it back. For example, a record holding
                            // sub-quarterly-free-trial hides all trial plans.
                            for (String sku : purchaseHistoryRecord.getSkus()) {

                                if (sku!=null && sku.contains("trial")) {

                                    showFreeTrial = false;

                                }

                            }

                        }

                        // Copied into a final local for the runnable; checkFreeTrial then writes
                        // the field again with the same value.
                        final boolean finalShowFreeTrial = showFreeTrial;
                        PurchaseListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                checkFreeTrial(finalShowFreeTrial);

                            }
                        });

                    }


                }

            }
        };
        QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
        billingClient.queryPurchaseHistoryAsync(
                queryPurchaseHistoryParams,
                purchaseHistoryResponseListener);


    }

    /**
     * Sets the trial flag and always rebuilds the list, whether called directly or from the
     * history callback.
     */
    public void checkFreeTrial(boolean show) {

        showFreeTrial = show;
        setupSubscriptionsAndReload();

    }

    /**
     * Rebuilds on the main thread from the shared subscription list, filtering trials, and hands
     * the new list to the adapter. selectedIndex is kept, so after a rebuild it refers to
     * whichever plan now sits at that position.
     */
    private void setupSubscriptionsAndReload() {

        PurchaseListActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                List<Subscription> subs = new ArrayList<>();
                List<Object> ids = new ArrayList<>();
                for (Subscription subscription : DataManager.getSharedInstance(PurchaseListActivity.this).subscriptions) {

                    // Any store id containing trial counts, so sub-quarterly-free-trial and the
                    // offer ids are filtered as well.
                    boolean isTrialSub = subscription.storeIdGooglePlaystore.equals("sub-monthly-free-trial") || subscription.storeIdGooglePlaystore.contains("trial");

                    // Plans that are not trials are always kept; trial plans only when the flag or
                    // the testing override allows.
                    if (!isTrialSub || showFreeTrial || UserInterfaceUtils.TESTING_ALWAYS_SHOW_FREE_TRIAL) {

                        subs.add(subscription);
                        ids.add(subscription.id);

                    }

                }

                // An extra trial entry is added only while trials are allowed, only if no listed
                // plan's id field equals sub-monthly-free-trial, and only for a fixed set of
                // account emails or when the all-users testing flag is on.
                if (showFreeTrial || UserInterfaceUtils.TESTING_ALWAYS_SHOW_FREE_TRIAL) {

                    if (!ids.contains("sub-monthly-free-trial")) {

                        if (MyApplication.user!=null && UserInterfaceUtils.isNotBlank(MyApplication.user.email)) {

                            List<String> showTo = new ArrayList<>();
                            showTo.add("tester@mail.example");
                            showTo.add("tester+0905@mail.example");

                            if (showTo.contains(MyApplication.user.email) || UserInterfaceUtils.TESTING_ALWAYS_SHOW_FREE_FOR_ALL_USERS) {

                                // This entry leaves id unset and uses the quarterly trial store
                                // id. Its price comes from the entry seeded in onCreate unless
                                // product details replace it, and buying it goes through the
                                // quarterly trial offer swap.
                                Subscription freeTrialSubscription = new Subscription();
                                freeTrialSubscription.storeIdGooglePlaystore = "sub-quarterly-free-trial";
                                freeTrialSubscription.name = "7-DAY FREE TRIAL";
                                freeTrialSubscription.imageUrl = "https://app.planner.example/storage/images-processed/w-2148_h-720_m-cover_s-any__Sub1.png.jpg";
                                freeTrialSubscription.priceSuffix = ", Test Suffix";
                                freeTrialSubscription.trialPeriodDays = 7;
                                // Inserted at index 0, so it shifts every other plan down one
                                // position.
                                subs.add(0, freeTrialSubscription);

                            }

                        }

                    }

                }

                // adapter is assigned in onCreate before the first rebuild.
                adapter.setSubscriptions(subs);

            }
        });


    }

    /**
     * Claims every active subscription Play reports, not just the first, whenever the list is
     * non-empty. An error result with an empty or null list leaves the screen unchanged.
     */
    private void checkForExistingPurchase() {

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                if (list!=null && !list.isEmpty()) {

                    String lastPurchaseToken = DataManager.getSharedInstance(PurchaseListActivity.this).lastPurchaseToken;
                    // The first purchase's token is the one saved as the last purchase token after
                    // a successful claim.
                    String thisPurchaseToken = list.get(0).getPurchaseToken();

                    claimSubscription(list, thisPurchaseToken);

                }

            }
        });

    }

    /**
     * Shows the popup and sends the purchases to the server on a worker thread. Back on the main
     * thread, it saves the token when responseCode is 1, then hands the reply to
     * completeClaimSubscription, which reads a separate code field.
     */
    private void claimSubscription(List<Purchase> purchases, String thisPurchaseToken) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                confirmingPaymentPopup.setVisibility(View.VISIBLE);
                // Reset so that any polling after this claim gets a full run of twelve checks.
                confirmingPaymentTimerCount = 0;

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final JSONObject results = WebService.getInstance().claimSubscriptions(PurchaseListActivity.this, purchases);
                        PurchaseListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (results!=null && results.optInt("responseCode")==1) {

                                    DataManager.getSharedInstance(PurchaseListActivity.this).setLastPurchaseToken(PurchaseListActivity.this, thisPurchaseToken);

                                }

                                completeClaimSubscription(results, purchases);

                            }
                        });

                    }
                });
                thread.start();

            }

        });

    }

    /**
     * Makes the two phrases in the terms sentence tappable, each opening its own page and drawn
     * pink and underlined.
     */
    private void setupTerms(TextView textView) {

        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {

            @Override
            public void onClick(View view) {

                showPrivacy(null);

            }

            @Override
            public void updateDrawState(TextPaint ds) {

                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.qdqPink));
                ds.setUnderlineText(true);

            }
        };

        ClickableSpan clickableSpanTsCs = new ClickableSpan() {

            @Override
            public void onClick(View view) {

                showTsCs(null);

            }

            @Override
            public void updateDrawState(TextPaint ds) {

                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.qdqPink));
                ds.setUnderlineText(true);

            }
        };

        // The phrase and span arrays are matched by index, so the first phrase opens the privacy
        // page and the second the terms page.
        UserInterfaceUtils.createLinks(textView, "I have read the privacy policy and the terms of use and by signing up to the app I accept these.", new String[]{"privacy policy", "terms of use"}, new ClickableSpan[]{clickableSpanPrivacy, clickableSpanTsCs}, getResources().getColor(R.color.qdqPink));

    }

    public void showPrivacy(View view) {

        showUrl("https://app.planner.example/privacy");

    }

    public void showTsCs(View view) {

        showUrl("https://app.planner.example/terms");

    }

    /**
     * Resolves the key to buy, then launches the Play flow with that key's product details and
     * offer token. If either map lacks the key, for example before product details have loaded, an
     * error toast shows instead.
     */
    private void checkAndThenPurchase(String productCode) {

        // use the free trial offer when one is available
        if ("sub-monthly-free-trial".equals(productCode) && (showFreeTrial || UserInterfaceUtils.TESTING_ALWAYS_SHOW_FREE_TRIAL)
                && offerTokensMap.containsKey("sub-monthly-free-trial-offer")) {

            // Swapped only when trials are allowed and Play returned that offer; otherwise the
            // base plan key is bought.
            productCode = "sub-monthly-free-trial-offer";

        }

        // The same swap for the quarterly trial. The first swap's result never equals this id, so
        // at most one of the two applies.
        if ("sub-quarterly-free-trial".equals(productCode) && (showFreeTrial || UserInterfaceUtils.TESTING_ALWAYS_SHOW_FREE_TRIAL)
                && offerTokensMap.containsKey("sub-quarterly-free-trial-offer")) {

            productCode = "sub-quarterly-free-trial-offer";

        }

        purchasing = productCode;

        // Marks a purchase as in progress; restore clears this together with purchasing.
        checkingForPurchase = true;

        ProductDetails productDetails = productDetailsMap.get(productCode);
        String defaultOfferToken = offerTokensMap.get(productCode);

        if (productDetails!=null && defaultOfferToken!=null) {

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(defaultOfferToken)
                            .build()
            );


            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(getObfuscatedAccountId())
                    .setObfuscatedProfileId(getObfuscatedAccountId())
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            billingClient.launchBillingFlow(this, billingFlowParams);

        }
        else {
            UserInterfaceUtils.showToastMessage(this, "Error, could not purchase product, please contact support");
        }

    }

    PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            // Nothing

        }

    };

    /**
     * With real purchases off, grants one hour locally (1000 * 60 * 60 = 3,600,000 ms) and goes
     * home; otherwise it only clears the in-progress state.
     */
    public void restore(View view) {

        if (!UserInterfaceUtils.TESTING_REAL_PURCHASE) {

            DataManager.getSharedInstance(this).setExpiry(this, new Date(System.currentTimeMillis() + (1000 * 60 * 60)));
            goToHome();

        }
        else {


            checkingForPurchase = false;
            purchasing = null;

        }

    }

    /**
     * Sets the home popup flag on both paths. With SHOW_PURCHASE_FIRST, the inherited
     * goToSignUpOrHome picks the next screen; otherwise home replaces the whole back stack.
     */
    @Override
    protected void goToHome() {

        if (UserInterfaceUtils.SHOW_PURCHASE_FIRST) {

            QDQHomeActivity.SHOW_POPUP = true;
            goToSignUpOrHome();

        }
        else {

            Intent intent = new Intent(this, QDQHomeActivity.class);
            QDQHomeActivity.SHOW_POPUP = true;
            clearStackFullyAndShowIntent(intent);

        }


    }

    private void cancelTimer() {

        if (confirmingPaymentTimer!=null) {

            try {

                confirmingPaymentTimer.cancel();
                confirmingPaymentTimer = null;

            }
            catch (Exception e) {

                e.printStackTrace();

            }

        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_list);

        confirmingPaymentPopup = findViewById(R.id.ConfirmingPaymentPopup);

        // Default price text shown until loadProductDetails replaces entries with matching keys;
        // keys with no store match keep these values.
        priceTextMap.put("subscription-monthly", "£18.99");
        priceTextMap.put("subscription-quarterly", "£49.99");
        priceTextMap.put("subscription-6monthly", "£89.99");
        priceTextMap.put("subscription-annual", "£149.99");

        priceTextMap.put("sub-monthly-free-trial", "£18.99");
        priceTextMap.put("sub-quarterly-free-trial", "£49.99");

        // purchasesUpdatedListener is a field initialised before onCreate runs, so it is already
        // set here even though it is declared further down.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // The connection is async. Product details, existing purchases and trial history are
        // requested only once setup reports OK; after a failed setup the list keeps its default
        // prices and shows trials.
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    // The billing client is ready. You can query purchases here.
                    loadProductDetails();
                    checkForExistingPurchase();
                    checkFreeTrial();

                }

            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        listView = (ListView) findViewById(R.id.ListView);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View header = layoutInflater.inflate( R.layout.header_purchase_list, null );
        // The header and footer take ListView positions, which is why rows carry their adapter
        // position in a tag.
        listView.addHeaderView( header );
        View footer = layoutInflater.inflate( R.layout.footer_purchase_list, null );
        listView.addFooterView( footer );

        adapter = new SubscriptionsAdapter(this);
        // First build uses whatever subscriptions the shared DataManager already holds; updated
        // rebuilds when the delegate callback fires.
        setupSubscriptionsAndReload();
        listView.setAdapter(adapter);

        DataManager.getSharedInstance(this).updateSubscriptions(this);

        termsCheckbox = (ImageButton) findViewById(R.id.PurchaseTermsCheckbox);

        termsText = (TextView) findViewById(R.id.PurchaseTermsText);
        setupTerms(termsText);

    }

    public void toggleButton(View view) {

        // Toggles the tapped view, while the image follows termsCheckbox's state; the two agree
        // when the tapped view is termsCheckbox, whose state purchase checks.
        view.setSelected(!view.isSelected());

        termsCheckbox.setImageResource(termsCheckbox.isSelected() ? R.drawable.checkboxon : R.drawable.checkboxoff);

    }

    /**
     * Layout click handlers that map buttons one to five onto indices 0 to 4 of the adapter list.
     */
    public void selectProduct1(View view) {
        selectProduct(0);
    }

    public void selectProduct2(View view) {
        selectProduct(1);
    }

    public void selectProduct3(View view) {
        selectProduct(2);
    }

    public void selectProduct4(View view) {
        selectProduct(3);
    }

    public void selectProduct5(View view) {
        selectProduct(4);
    }

    public void selectProduct(int index) {

        selectProductWithClick(index, true);

    }

    /**
     * Only an OK result with a non-null list saves each token and hands the purchase on. Cancelled
     * or failed flows do nothing, leaving the screen as it was.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

                for (Purchase purchase : purchases) {

                    DataManager.getSharedInstance(PurchaseListActivity.this).setLastPurchaseToken(PurchaseListActivity.this, purchase.getPurchaseToken());
                    handlePurchase(purchase);

                }

            }


        }
    };

    /**
     * With hasClick true, hasClicked is also set; either way the selection moves and all rows
     * redraw.
     */
    public void selectProductWithClick(int index, boolean hasClick) {

        if (hasClick) {

            hasClicked = true;

        }
        selectedIndex = index;
        adapter.notifyDataSetChanged();

    }

    /**
     * Rebuilds the list from the shared subscriptions, keeping the current trial flag and
     * selectedIndex.
     */
    @Override
    public void updated(DataManager dataManager) {

        setupSubscriptionsAndReload();

    }


}
