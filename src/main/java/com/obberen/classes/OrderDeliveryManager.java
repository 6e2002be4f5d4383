/*
 * Manages a screen panel of pending delivery orders and a prepaid balance of order slots, bought
 * through Google Play Billing. The constructor restores order numbers saved as tab-separated text
 * in a private SharedPreferences file and builds one row per order. Adding, delivering, undoing
 * and deleting an order each go through a confirmation dialog that posts to the server; only a
 * success callback changes the in-memory list, the saved text and the rows. Adding an order takes
 * one slot from the balance kept in Settings; buying a pack adds 10, 25 or 50 slots. The list,
 * rows, header count and saved text must be kept in step by every handler.
 */
package com.obberen.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obberen.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Holds the Activity and views looked up in the constructor, so it is tied to one screen; after
 * cleanUpOnMainActivityExit no UI method may be called, because they all read activity or
 * popupOrders.
 */
public class OrderDeliveryManager {



    private static final String TAG = "OrderDeliveryManager";
    /**
     * The open top-up dialog, or null when none is shown; the dismiss listener resets it, so
     * dismissIAPdialog can be called at any time.
     */
    private AlertDialog runtime_IAP_dialog;
    /**
     * Created lazily on the first top-up and reused for later top-ups, together with iap_helper.
     */
    private BillingClient billingClient;
    private IAP_helper iap_helper;
    /**
     * Holds pending orders and, for this session only, delivered ones; delivered orders are not
     * saved, so they are gone after a restart.
     */
    private ArrayList<Order> orders = new ArrayList<>();
    private boolean isExpanded = true;
    /**
     * Header text from the layout, read once so that displayHeader appends the count to the base
     * text each time instead of to an earlier count.
     */
    private String headerText;
    private View popupOrders;
    private ImageView btnCollapseExpand;
    private Activity activity;

    /**
     * Order matters: the row container is emptied before restoring, and the collapse button is
     * hidden first so that only a restored or added order makes it visible.
     */
    public OrderDeliveryManager(Activity activity) {
        this.activity = activity;
        popupOrders = activity.findViewById(R.id.container_pending_orders);
        LinearLayout layoutOrders = popupOrders.findViewById(R.id.container_orders);
        layoutOrders.removeAllViews();

        TextView headerView = popupOrders.findViewById(R.id.orders_header);
        headerText = headerView.getText().toString();

        btnCollapseExpand = popupOrders.findViewById(R.id.btn_collapse_expand);
        btnCollapseExpand.setVisibility(View.INVISIBLE);
        btnCollapseExpand.setOnClickListener(v -> switchCollapseExpand());

        // Restores without saving back; each restored order becomes a row and raises the header
        // count.
        readPendingList(activity);

        View btnAddOrder = popupOrders.findViewById(R.id.btn_add_order);
        btnAddOrder.setOnClickListener(v -> showAddNewOrderDialog());

        showRemainingOrders();
        View btnAddRemaining = popupOrders.findViewById(R.id.btn_add_remaining);
        btnAddRemaining.setOnClickListener(v -> showTopUpDialog());
    }

    /**
     * Drops the references to the Activity and its views; any later call into the UI methods would
     * fail on a null.
     */
    public void cleanUpOnMainActivityExit() {
        activity = null;
        popupOrders = null;
        btnCollapseExpand = null;
    }

    /**
     * Connects on every call, even when the client already exists; the SKU query or the cached
     * list is shown only when setup returns OK, and other results are only logged.
     */
    private void showTopUpDialog() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
            iap_helper = new IAP_helper(billingClient, activity, "delivery");
        }

        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "onBillingSetupFinished: billingResult = " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    smartQueryForIAP();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Cache of product details; once it has entries the store is not queried again for the
     * lifetime of this object.
     */
    private ArrayList<SkuDetails> populated_skuDetailsList = new ArrayList<>();

    private void smartQueryForIAP() {
        Log.i(TAG, "smartQueryForIAP");

        // Empty cache means the three pack SKUs are requested from the store as in-app products;
        // the callback fills the cache and opens the dialog.
        if (populated_skuDetailsList.isEmpty()) {
            List<String> skuList = new ArrayList<>();
            skuList.add("sku_delivery_pack_10");
            skuList.add("sku_delivery_pack_25");
            skuList.add("sku_delivery_pack_50");

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                populated_skuDetailsList.add(skuDetails);
                            }
                            displayIAPs();
                        }
                    });
        } else {
            displayIAPs();
        }
    }

    /**
     * Builds the top-up dialog with one clickable row per cached product, cheapest first, and
     * keeps the dialog in runtime_IAP_dialog so a purchase result can close it.
     */
    private void displayIAPs() {
        Log.i(TAG, "displayIAPs");

        // sort by price ASCENDING
        Collections.sort(populated_skuDetailsList, new Comparator<SkuDetails>() {
            @Override
            public int compare(SkuDetails lhs, SkuDetails rhs) {
                // Compares micros as longs, so a pack priced 1990000 micros sorts before one at
                // 4990000.
                return Long.valueOf(lhs.getPriceAmountMicros()).compareTo(rhs.getPriceAmountMicros());
            }
        });

        LayoutInflater inflater = activity.getLayoutInflater();
        View contentDialogView = inflater.inflate(R.layout.dialog_delivery_iap, null);

        LinearLayout layout = contentDialogView.findViewById(R.id.container);
        layout.removeAllViews();

        for (SkuDetails skuDetail : populated_skuDetailsList) {

            Log.i(TAG, skuDetail.getTitle());
            View rowView = inflater.inflate(R.layout.row_delivery_iap, null);

            // Strip the "(app name)" suffix from the title
            TextView txtSKU_name = rowView.findViewById(R.id.txt_sku_name);
            // The match ignores case but the cut uses the suffix length; for a title "10 Orders
            // (App)" with app name "App", the last 5 characters are removed, leaving "10 Orders "
            // with the trailing space.
            String title = skuDetail.getTitle();
            String lowerCaseTitle = title.toLowerCase();
            String suffix = "(" + activity.getString(R.string.app_name) + ")";
            String lowerCaseSuffix = suffix.toLowerCase();
            if (lowerCaseTitle.endsWith(lowerCaseSuffix)) {
                title = title.substring(0, title.length() - suffix.length());
            }
            txtSKU_name.setText(Html.fromHtml("<b>" + skuDetail.getPrice() + "</b> \u2022 " + title));

            TextView txtSKU_description = rowView.findViewById(R.id.txt_sku_description);
            txtSKU_description.setText(skuDetail.getDescription());

            ImageView imgBox = rowView.findViewById(R.id.img_box);
            // Left padding of the box image by pack: 18dp for the 10 pack, 12dp for the 25 pack,
            // 5dp for every other SKU, converted to pixels for the screen density.
            int paddingInDp = 5;
            if (skuDetail.getSku().equalsIgnoreCase("sku_delivery_pack_25"))
                paddingInDp = 12;
            if (skuDetail.getSku().equalsIgnoreCase("sku_delivery_pack_10"))
                paddingInDp = 18;
            imgBox.setPadding(Utils.convertDpToPx(this.activity, paddingInDp), 0, 0, 0);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's tag holds its SkuDetails, so the shared listener knows which
                    // product was tapped.
                    iap_helper.startBuyingSKU((SkuDetails) v.getTag());
                }
            });

            rowView.setTag(skuDetail);

            layout.addView(rowView);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.orders_remaining_top_up));
        builder.setView(contentDialogView);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i(TAG, "runtime_IAP_dialog - onDismiss");
                runtime_IAP_dialog = null;
            }
        });


        runtime_IAP_dialog = builder.create();
        runtime_IAP_dialog.show();

        // getButton returns the button only after show(), so the bold typeface has to be set here.
        Button buttonOK = runtime_IAP_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonOK.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }


    /**
     * Called by the billing client with purchase results: each purchase in an OK result is
     * handled, and ITEM_ALREADY_OWNED is treated as a purchase of the last clicked SKU; other
     * codes are only logged.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.i(TAG, "onPurchasesUpdated: billingResult = " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                onItemAlreadyOwnedError();
            }
        }
    };

    /**
     * Consumes the owned item through the helper and credits its pack, so a product left
     * unconsumed still adds its slots.
     */
    private void onItemAlreadyOwnedError() {
        String sku = this.iap_helper.getLastClickedSKUToBuy().getSku();
        Log.i(TAG, "onItemAlreadyOwnedError: " + sku + ", mark as PURCHASED");
        this.iap_helper.consumeAlreadyOwnedItem();
        handlePurchaseSku_inner(sku);
    }


    /**
     * Maps the SKU to a slot count; for the 25 pack, total becomes 25 and the balance rises by 25.
     * An unknown SKU shows a toast and returns without crediting or closing the dialog.
     */
    private void handlePurchaseSku_inner(String sku) {
        Log.i(TAG, "handlePurchaseSku_inner: " + sku + ", PURCHASED");
        int total = 0;
        if (sku.equalsIgnoreCase("sku_delivery_pack_50"))
            total = 50;
        if (sku.equalsIgnoreCase("sku_delivery_pack_25"))
            total = 25;
        if (sku.equalsIgnoreCase("sku_delivery_pack_10"))
            total = 10;

        if (total == 0) {
            Log.makeToast(this.activity, "Unknown SKU: " + sku, true);
            return;
        }

        consumeOrAddRemaining(total);
        Log.makeToast(this.activity, R.string.thank_you, true);

        dismissIAPdialog();

    }

    /**
     * PURCHASED credits the slots before consuming the purchase; PENDING is stored by the helper
     * and credits nothing, only closing the dialog; other states are ignored.
     */
    private void handlePurchase(Purchase purchase) {
        String sku = purchase.getSku();
        int purchaseState = purchase.getPurchaseState();

        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            handlePurchaseSku_inner(sku);

            this.iap_helper.startConsumingPurchase(purchase);

        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            this.iap_helper.savePendingPurchase(purchase);

            dismissIAPdialog();
        }
    }

    private void dismissIAPdialog() {
        if (runtime_IAP_dialog != null) {
            runtime_IAP_dialog.dismiss();
        }
    }

    /**
     * Shows the balance in Settings with a color: 5 or less gets #ff5555, 6 to 9 get #ff8040, 10
     * and up get #00ff00; for example 7 shows in #ff8040.
     */
    public void showRemainingOrders() {
        TextView txtRemaining = popupOrders.findViewById(R.id.txt_orders_remaining);
        Settings settings = Settings.getInitializedInstance();
        int remaining = settings.preferences_delivery_remaining_orders;
        txtRemaining.setText(String.valueOf(remaining));

        String color = "#00ff00";
        if (remaining <= 5)
            color = "#ff5555";
        else if (remaining < 10)
            color = "#ff8040";


        txtRemaining.setTextColor(Color.parseColor(color));
    }

    /**
     * Rotation 0 marks expanded and 180 collapsed; the order rows, the add buttons and the
     * separator use GONE so they take no space while collapsed.
     */
    private void switchCollapseExpand() {
        isExpanded = !isExpanded;
        btnCollapseExpand.setRotation(isExpanded ? 0 : 180);

        int visibility = isExpanded ? View.VISIBLE : View.GONE;
        popupOrders.findViewById(R.id.scrollbar_orders).setVisibility(visibility);
        popupOrders.findViewById(R.id.btn_add_order).setVisibility(visibility);
        popupOrders.findViewById(R.id.separator).setVisibility(visibility);
        popupOrders.findViewById(R.id.btn_add_remaining).setVisibility(visibility);
    }

    /**
     * Private preferences file whose "data" key holds the tab-separated order numbers of pending
     * orders.
     */
    private static final String C_PREFS_NAME = "myPrefsFile_orders";

    /**
     * One order: the date as shown (with slashes), the ID as typed, and the combined order number
     * that is both saved and sent to the server.
     */
    private static class Order {
        private String orderNumberOriginalcased;
        private String orderDate;
        private String orderId;
        private boolean isDelivered;

        /**
         * Builds from dialog input; orderDate must be in YYYY/MM/DD form so that removing the
         * slashes gives the saved form.
         */
        private Order(String orderDate, String orderId) {
            this.orderDate = orderDate;
            this.orderId = orderId;
            this.orderNumberOriginalcased = getOrderNumberOriginalcased(orderDate, orderId);
        }

        /**
         * Parses a saved order number: the text before the first '_' must hold at least 8 digits,
         * or substring throws; "12345678_AB" gives date "1234/56/78" and ID "AB", and any later
         * '_' stays in the ID.
         */
        private Order(String orderNumberOriginalcased) {
            this.orderNumberOriginalcased = orderNumberOriginalcased;
            int idx = orderNumberOriginalcased.indexOf('_');
            this.orderDate = orderNumberOriginalcased.substring(0, idx);
            this.orderDate = orderDate.substring(0, 4) + "/" + orderDate.substring(4, 6) + "/" + orderDate.substring(6, 8);

            this.orderId = orderNumberOriginalcased.substring(idx + 1);
        }

        /**
         * Order number (order date with forward slashes removed + '_' + order ID), lowercased.
         */
        public String getOrderNumberLowercased() {
            return orderNumberOriginalcased.toLowerCase();
        }

        /**
         * Removes every slash and joins with '_': date "1234/56/78" and ID "AB" give
         * "12345678_AB", the form that the parsing constructor reads back.
         */
        static String getOrderNumberOriginalcased(String orderDate, String orderId) {
            return orderDate.replace("/","") + "_" + orderId;
        }

        /**
         * The share link holds the user's public sharing name and the original-case order number,
         * each URL-encoded; showOrderInfoDialog builds the same link from a stored order.
         */
        static String getUrl(String orderDate, String orderId) {
            return "https://app-host.example/delivery/" + ServerResponse.util_UrlEncode(Settings.getInitializedInstance().preferences_publicSharing_uniqueName) + "/" + ServerResponse.util_UrlEncode(getOrderNumberOriginalcased(orderDate, orderId));
        }
    }


    /**
     * Restores the saved pending orders and displays them
     */
    private void readPendingList(Context context) {
        Log.i(TAG, "readPendingList");
        SharedPreferences pref = context.getSharedPreferences(C_PREFS_NAME, Context.MODE_PRIVATE);
        String data = pref.getString("data", null);
        if (data == null) return;
        String arr[] = data.split("\t");
        for (String str : arr) {
            str = str.trim();
            if (str.isEmpty()) continue;
            onNewOrderAdded(new Order(str), false);
        }
    }

    /**
     * Passing null to putString removes the "data" key, so the next readPendingList finds nothing
     * to restore.
     */
    public static void clearPendingListOnSignOut(Context context) {
        savePendingList(context, null);
    }

    /**
     * Joins the order numbers of undelivered orders with tabs; with no pending orders it saves an
     * empty string, not null.
     */
    private void savePendingList() {
        String data = "";
        for (Order order : this.orders) {
            if (order.isDelivered) continue;
            if (!data.isEmpty())
                data += "\t";
            data += order.orderNumberOriginalcased;
        }
        savePendingList(this.activity, data);
    }

    /**
     * apply() writes to disk in the background; the in-memory preferences change right away, so a
     * later read sees the new value.
     */
    public static void savePendingList(Context context, String data) {
        Log.i(TAG, "savePendingList: " + data);
        SharedPreferences.Editor editor = context.getSharedPreferences(C_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("data", data);
        editor.apply();
    }

    /**
     * With a balance of 0 or less, the top-up dialog opens in place of the add dialog.
     */
    private void showAddNewOrderDialog() {
        Log.i(TAG, "showAddNewOrderDialog");

        LayoutInflater inflater = activity.getLayoutInflater();

        Settings settings = Settings.getInitializedInstance();
        int remaining = settings.preferences_delivery_remaining_orders;
        if (remaining <= 0) {
            showTopUpDialog();
            return;
        }


        View viewDialog = inflater.inflate(R.layout.dialog_add_new_order, null);
        TextView txtOrderDate = viewDialog.findViewById(R.id.txtOrderDate);
        EditText edtOrderId = viewDialog.findViewById(R.id.edtOrderId);
        // The watcher refreshes the preview link on every edit, so it always matches the date and
        // the ID typed so far.
        edtOrderId.setText(null);
        edtOrderId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                displayURLToShare(viewDialog);
            }
        });

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added; the field then reads in YYYY/MM/DD form,
        // which showCalendar and getUrl expect.
        txtOrderDate.setText(String.format("%04d/%02d/%02d", year, month + 1, day));
        displayURLToShare(viewDialog);

        TextView txtOrderURL = viewDialog.findViewById(R.id.txtOrderURL);
        txtOrderURL.setOnClickListener(v -> onUrlClick(txtOrderURL));
        viewDialog.findViewById(R.id.txtOrderDate).setOnClickListener(v -> showCalendar(txtOrderDate));

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(activity.getString(R.string.order_add));
        alert.setView(viewDialog);
        // The OK button gets a null listener here and its real one after show(); a click then runs
        // tryToAddOrder without the dialog closing on its own, so an empty ID can be corrected.
        alert.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = alert.create();
        dialog.show();
        Button buttonOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonOK.setOnClickListener(v -> tryToAddOrder(dialog, viewDialog));
        buttonOK.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    private void onUrlClick(TextView txtOrderURL) {
        String urlToCopy = txtOrderURL.getText().toString();
        // The placeholder dash has 3 characters, so the length check skips copying it; a real link
        // is always longer.
        if (urlToCopy.length() < 5) return;

        // This code copies the URL to clipboard
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("URL", urlToCopy); //  label parameter is user visible
        clipboard.setPrimaryClip(clip);
        Log.makeToast(activity, R.string.copied_to_clipboard, false);

    }

    /**
     * Looks up the date, ID and link views through the given parent, so the caller must pass a
     * view that contains all three.
     */
    private void displayURLToShare(View parentOfDate) {
        TextView txtOrderDate = parentOfDate.findViewById(R.id.txtOrderDate);
        EditText edtOrderId = parentOfDate.findViewById(R.id.edtOrderId);
        TextView txtOrderURL = parentOfDate.findViewById(R.id.txtOrderURL);
        // Removes every space, as tryToAddOrder does, so the preview link matches the order number
        // that will be sent.
        String orderID = edtOrderId.getText().toString().trim().replaceAll(" ", "");

        if (orderID.isEmpty()) {
            txtOrderURL.setTextColor(Color.GRAY);
            txtOrderURL.setText("\u2014\u2014\u2014");
        } else {
            txtOrderURL.setTextColor(Color.parseColor(Utils.resolveAttribute(activity, R.attr.color_palette_main)));
            txtOrderURL.setText(Order.getUrl(txtOrderDate.getText().toString(), orderID));
        }
    }

    /**
     * Opens the picker at the date in the field, or at today when the field is empty; the field
     * text must follow YYYY/MM/DD so the fixed offsets 0-4, 5-7 and 8 parse.
     */
    private void showCalendar(TextView txtOrderDate) {
        int year;
        int month;
        int day;
        if (txtOrderDate.length() == 0) {
            final Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        } else {
            String uiDate = txtOrderDate.getText().toString();
            year = Integer.parseInt(uiDate.substring(0, 4));
            // Takes one from the month because DatePickerDialog also counts months from 0;
            // "1234/05/06" opens at month index 4.
            month = Integer.parseInt(uiDate.substring(5, 7)) - 1;
            day = Integer.parseInt(uiDate.substring(8));
        }


        DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        String date = String.format("%04d/%02d/%02d", year, monthOfYear + 1, dayOfMonth);
                        txtOrderDate.setText(date);
                        // The date view's direct parent must be a LinearLayout that also holds the
                        // ID field and the link view, or the cast or the lookups in
                        // displayURLToShare fail.
                        LinearLayout parentLayout = (LinearLayout) txtOrderDate.getParent();
                        displayURLToShare(parentLayout);
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * shouldSave is false when restoring, so the saved text is not rewritten while it is being
     * read; new orders and undone deliveries pass true.
     */
    private void onNewOrderAdded(Order order, boolean shouldSave) {
        this.orders.add(order);
        if (shouldSave) {
            savePendingList();
        }
        displayOrder(order);

        btnCollapseExpand.setVisibility(View.VISIBLE);
        btnCollapseExpand.setRotation(0);


    }

    /**
     * Positive values credit purchased packs and -1 spends a slot for a new order; the new balance
     * is written under "delivery_remaining_orders" and the label is refreshed.
     */
    private void consumeOrAddRemaining(int ordersToAdd) {
        Settings settings = Settings.getInitializedInstance();
        settings.preferences_delivery_remaining_orders += ordersToAdd;
        SharedPreferences.Editor editor = settings.getSharedPreferencesEditor();
        editor.putInt("delivery_remaining_orders", settings.preferences_delivery_remaining_orders);
        editor.apply();

        showRemainingOrders();
    }

    /**
     * The row is found by its Order tag; Order does not override equals, so only the row built for
     * this same object matches.
     */
    private void onOrderDeleted(Order order) {
        orders.remove(order);
        savePendingList();

        LinearLayout layoutOrders = popupOrders.findViewById(R.id.container_orders);
        layoutOrders.removeView(layoutOrders.findViewWithTag(order));

        displayHeader();
    }

    /**
     * Saving after setting isDelivered drops the order from the stored text, but it stays in the
     * list so its struck-through row can be undone this session.
     */
    private void onOrderDelivered(Order order) {
        order.isDelivered = true;
        savePendingList();

        LinearLayout layoutOrders = popupOrders.findViewById(R.id.container_orders);
        layoutOrders.removeView(layoutOrders.findViewWithTag(order));

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowDeliveredOrder = inflater.inflate(R.layout.row_delivered_order, null);
        rowDeliveredOrder.setTag(order);
        TextView txtOrderDate = rowDeliveredOrder.findViewById(R.id.txtOrderDate);
        TextView txtOrderId = rowDeliveredOrder.findViewById(R.id.txtOrderId);
        txtOrderDate.setText(order.orderDate);
        txtOrderId.setText(order.orderId);
        txtOrderDate.setPaintFlags(txtOrderDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOrderId.setPaintFlags(txtOrderId.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        rowDeliveredOrder.findViewById(R.id.btn_deliver_order_undo).setOnClickListener(v -> showUndoDeliverOrderDialog(order));

        // Added without an index, so delivered rows go to the bottom while pending rows are
        // inserted at the top.
        layoutOrders.addView(rowDeliveredOrder);


        displayHeader();
    }

    /**
     * Removes the object from the list and its delivered row, then adds it again as pending, which
     * saves it and puts a new row at the top.
     */
    private void onOrderDeliveredUndo(Order order) {
        orders.remove(order);

        LinearLayout layoutOrders = popupOrders.findViewById(R.id.container_orders);
        layoutOrders.removeView(layoutOrders.findViewWithTag(order));

        order.isDelivered = false; // for onNewOrderAdded(order) to work as expected.

        this.onNewOrderAdded(order, true);
    }

    /**
     * Example: 3 pending and 1 delivered order show "header (3)"; with none pending only the base
     * text is shown.
     */
    private void displayHeader() {
        int count = 0; // do not count delivered orders.
        for (Order order : this.orders) {
            if (order.isDelivered) continue;
            count++;
        }

        TextView headerView = popupOrders.findViewById(R.id.orders_header);
        headerView.setText(count == 0 ? headerText : headerText + " (" + count + ")");

        // The collapse button is hidden only when no order is left at all, so delivered rows can
        // still be collapsed.
        if (this.orders.isEmpty()) {
            btnCollapseExpand.setVisibility(View.INVISIBLE);
        }
    }

    private void displayOrder(Order order) {

        LinearLayout layoutOrders = popupOrders.findViewById(R.id.container_orders);

        // The header is updated first; callers have already added the order to the list, so it is
        // counted.
        displayHeader();

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowPendingOrder = inflater.inflate(R.layout.row_pending_order, null);
        rowPendingOrder.setTag(order);

        TextView txtOrderDate = rowPendingOrder.findViewById(R.id.txtOrderDate);
        TextView txtOrderId = rowPendingOrder.findViewById(R.id.txtOrderId);
        txtOrderDate.setText(order.orderDate);
        txtOrderId.setText(order.orderId);

        rowPendingOrder.findViewById(R.id.btn_delete_order).setOnClickListener(v -> showDeleteOrderDialog(order));
        rowPendingOrder.findViewById(R.id.btn_deliver_order).setOnClickListener(v -> showDeliverOrderDialog(order));
        rowPendingOrder.findViewById(R.id.container_text).setOnClickListener(v -> showOrderInfoDialog(order));
        // Index 0 puts each new row on top; restoring in saved order therefore shows the last
        // saved order first.
        layoutOrders.addView(rowPendingOrder, 0);
    }

    private void showOrderInfoDialog(Order order) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View viewDialog = inflater.inflate(R.layout.dialog_view_order, null);

        TextView txtOrderDate = viewDialog.findViewById(R.id.txtOrderDate);
        txtOrderDate.setText(order.orderDate);

        TextView txtOrderId = viewDialog.findViewById(R.id.txtOrderId);
        txtOrderId.setText(order.orderId);

        Settings settings = Settings.getInitializedInstance();
        // Uses the stored original-case order number, so the link equals the one previewed when
        // the order was added.
        String url = "https://app-host.example/delivery/" + ServerResponse.util_UrlEncode(settings.preferences_publicSharing_uniqueName) + "/" + ServerResponse.util_UrlEncode(order.orderNumberOriginalcased);

        TextView txtOrderURL = viewDialog.findViewById(R.id.txtOrderURL);
        txtOrderURL.setText(url);
        txtOrderURL.setOnClickListener(v -> onUrlClick(txtOrderURL));

        viewDialog.findViewById(R.id.btn_share).setOnClickListener(v -> {
            Utils.shareSimpleText(activity, url);
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setView(viewDialog);
        alert.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = alert.create();
        dialog.show();
        Button buttonOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonOK.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    private void showDeliverOrderDialog(Order order) {
        // The ID is HTML-escaped before it is placed at %1% in the confirmation message.
        String msg = activity.getString(R.string.confirm_order_delivered).replace("%1%", StringEscapeUtils.escapeHtml4(order.orderId));
        ConfirmActionProcessDialog dialog = new ConfirmActionProcessDialog(activity, msg);

        ParameterisedRunnable run = new ParameterisedRunnable(activity) {
            @Override
            public void processResults(boolean isSuccess, String msg) {
                if (isSuccess) {
                    onOrderDelivered(order);
                }
            }
        };

        // Formats the device's current time in its default time zone for the server's local
        // delivery date.
        SimpleDateFormat simpleDateFormatServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String params = "act=order_delivered"
                + "&local_delivered_date=" + ServerResponse.util_UrlEncode(simpleDateFormatServer.format(new Date()))
                + "&order_number_lowercased=" + ServerResponse.util_UrlEncode(order.getOrderNumberLowercased());

        dialog.setParams(Consts.getURL_ManagePublicSharing(), params, run);
    }

    private void showUndoDeliverOrderDialog(Order order) {
        String msg = activity.getString(R.string.confirm_order_delivered_undo).replace("%1%", StringEscapeUtils.escapeHtml4(order.orderId));
        ConfirmActionProcessDialog dialog = new ConfirmActionProcessDialog(activity, msg);

        ParameterisedRunnable run = new ParameterisedRunnable(activity) {
            @Override
            public void processResults(boolean isSuccess, String msg) {
                // Reverting locally only after server success keeps the row state in line with the
                // server.
                if (isSuccess) {
                    onOrderDeliveredUndo(order);
                }
            }
        };

        String params = "act=order_delivered_undo"
                + "&order_number_lowercased=" + ServerResponse.util_UrlEncode(order.getOrderNumberLowercased());

        dialog.setParams(Consts.getURL_ManagePublicSharing(), params, run);
    }


    private void showDeleteOrderDialog(Order order) {

        String msg = activity.getString(R.string.confirm_order_delete).replace("%1%", StringEscapeUtils.escapeHtml4(order.orderId));
        ConfirmActionProcessDialog dialog = new ConfirmActionProcessDialog(activity, msg);

        ParameterisedRunnable run = new ParameterisedRunnable(activity) {
            @Override
            public void processResults(boolean isSuccess, String msg) {
                // The order and its row are removed only after server success.
                if (isSuccess) {
                    onOrderDeleted(order);
                }
            }
        };


        String params = "act=order_delete"
                + "&order_number_lowercased=" + ServerResponse.util_UrlEncode(order.getOrderNumberLowercased());

        dialog.setParams(Consts.getURL_ManagePublicSharing(), params, run);
    }

    /**
     * Validates the ID and asks for confirmation; after server success it adds the order and
     * spends one slot from the balance.
     */
    private void tryToAddOrder(AlertDialog alertDialog, View viewDialog) {
        TextView txtOrderDate = viewDialog.findViewById(R.id.txtOrderDate);
        EditText edtOrderId = viewDialog.findViewById(R.id.edtOrderId);

        String orderDateOrig = txtOrderDate.getText().toString();
        String orderDate = orderDateOrig.replaceAll("/", "");

        // Trims the ID and removes every space, then writes the cleaned value back into the field,
        // so " A B " becomes "AB" on screen and in the request.
        String orderId = edtOrderId.getText().toString().trim().replaceAll(" ", "");

        edtOrderId.setText(orderId);

        if (orderId.isEmpty()) {
            Log.makeToast(activity, R.string.msg_order_id_empty, false);
            return;
        }

        Utils.hideKeyboardIfAny(activity, alertDialog.getCurrentFocus());


        String msg = activity.getString(R.string.confirm_order_add).replace("%1%", StringEscapeUtils.escapeHtml4(orderId));
        ConfirmActionProcessDialog dialog = new ConfirmActionProcessDialog(activity, msg);


        ParameterisedRunnable run = new ParameterisedRunnable(activity) {
            @Override
            public void processResults(boolean isSuccess, String dev_msg_expectedOneLine) {
                if (isSuccess) {
                    // The order keeps the slashed date and the original-case ID; the server gets
                    // the ID lowercased, which matches getOrderNumberLowercased used by later
                    // deliver, undo and delete requests.
                    Order newOrder = new Order(orderDateOrig, orderId);
                    alertDialog.dismiss();
                    onNewOrderAdded(newOrder, true);
                    consumeOrAddRemaining(-1);
                } else {
                    // Known duplicate answers close the confirmation and show a toast while the
                    // add dialog stays open; other failures change nothing here.
                    if (dev_msg_expectedOneLine.equalsIgnoreCase("[MSG=ORDER_ALREADY_EXISTS];")) {
                        dialog.dismiss();
                        Log.makeToast(activity, R.string.order_already_exists, false);
                    } else if (dev_msg_expectedOneLine.equalsIgnoreCase("[MSG=ORDER_ALREADY_DELIVERED];")) {
                        dialog.dismiss();
                        Log.makeToast(activity, R.string.order_already_delivered, false);
                    }
                }
            }
        };

        // orderDate has its slashes removed and is not URL-encoded; the ID is encoded after
        // lowercasing.
        String params = "act=order_add"
                + "&orderDate=" + orderDate
                + "&orderId=" + ServerResponse.util_UrlEncode(orderId.toLowerCase());


        dialog.setParams(Consts.getURL_ManagePublicSharing(), params, run);
    }
}
