/*
 * Wraps a Google Play BillingClient for one-time purchases. startBuyingSKU launches the billing
 * flow and remembers the chosen SkuDetails, whose price goes into every later purchase report.
 * Pending purchases store their token in a SharedPreferences file kept per instance string, so
 * consumeAlreadyOwnedItem can consume them later. Each path posts an "IAP_purchase_done" report
 * through NotifyPurchaseTask, and every path except the pending one also consumes a token
 * asynchronously.
 */
package com.obberen.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.obberen.R;

public class IAP_helper
{
	private static final String TAG = "IAP_helper";

	private String instance;
	private BillingClient billingClient;
	/**
	 * Must be set by startBuyingSKU before savePendingPurchase, startConsumingPurchase or
	 * consumeAlreadyOwnedItem run, because all three read it.
	 */
	private SkuDetails runtime_IAP_last_clicked_sku_to_buy; // current SKU purchase: for billing

	public IAP_helper(BillingClient billingClient, Activity activity, String instance)
	{
		this.billingClient = billingClient;
		this.instance = instance;
		this.activity = activity;
	}

	private Activity activity;
	/**
	 * Each instance string gets its own file, so instance "main" uses "myPrefsFile_xyz_1_main".
	 */
	private SharedPreferences getPrefs() {return activity.getSharedPreferences(C_PREFS_NAME + "_" + instance, Context.MODE_PRIVATE);}
	private static final String C_PREFS_NAME = "myPrefsFile_xyz_1";

	public void startBuyingSKU(SkuDetails sku)
	{
		runtime_IAP_last_clicked_sku_to_buy = sku;

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(sku).build();
		billingClient.launchBillingFlow(activity, billingFlowParams);
	}

	/**
	 * Returns null when nothing was stored under the key.
	 */
	private String getSavedData(String key) {return getPrefs().getString(key, null);}

	public void savePendingPurchase(Purchase purchase)
	{
		String sku = purchase.getSku();

		Log.w(TAG, "handlePurchase: " + sku + ", PENDING");
		Log.makeToast(activity,R.string.waiting_for_pending_purchase,true);

		// save the token so the purchase can be consumed later
		SharedPreferences.Editor editor = getPrefs().edit();
		// The key is the SKU plus "|token", so SKU "coins_100" is stored as "coins_100|token";
		// consumeAlreadyOwnedItem reads the same key.
		editor.putString(sku + "|token", purchase.getPurchaseToken());
		editor.apply();

		NotifyPurchaseTask notifyPurchaseTask = new NotifyPurchaseTask();
		// A pending purchase is reported to the server but not consumed.
		notifyPurchaseTask.myPurchaseInfo = new MyPurchaseInfo(runtime_IAP_last_clicked_sku_to_buy.getPrice(),purchase);
		notifyPurchaseTask.execute();
	}

	public void startConsumingPurchase(Purchase purchase)
	{
		NotifyPurchaseTask notifyPurchaseTask = new NotifyPurchaseTask();
		notifyPurchaseTask.myPurchaseInfo = new MyPurchaseInfo(runtime_IAP_last_clicked_sku_to_buy.getPrice(),purchase);
		notifyPurchaseTask.execute();

		// The report is started first and consumption is requested right after; neither one waits
		// for the other.
		startConsumingPurchaseToken(purchase.getPurchaseToken());
	}

	public void consumeAlreadyOwnedItem()
	{
		String sku = runtime_IAP_last_clicked_sku_to_buy.getSku();

		NotifyPurchaseTask notifyPurchaseTask = new NotifyPurchaseTask();
		notifyPurchaseTask.myPurchaseInfo = new MyPurchaseInfo(runtime_IAP_last_clicked_sku_to_buy.getPrice(),sku);
		notifyPurchaseTask.execute();

		// Uses the token savePendingPurchase stored for the last clicked SKU; it is null when none
		// was saved.
		startConsumingPurchaseToken(getSavedData(sku + "|token"));
	}

	public void startConsumingPurchaseToken(String purchaseToken)
	{
		ConsumeParams consumeParams =
			ConsumeParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.build();

		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
			{
				// The result is only logged; a failed consume is neither retried nor reported.
				Log.i(TAG, "onConsumeResponse: billingResult = " + billingResult.getResponseCode());
			}
		};

		billingClient.consumeAsync(consumeParams, listener);
	}

	public SkuDetails getLastClickedSKUToBuy()
	{
		return runtime_IAP_last_clicked_sku_to_buy;
	}

	//*************** notify purchase async task **************

	private class MyPurchaseInfo
	{
		private String sku;
		private String price;
		private String orderState;
		private String extraData;

		private MyPurchaseInfo(String price, Purchase purchase)
		{
			this.price = price;
			sku = purchase.getSku();
			extraData = "OrderId=" + purchase.getOrderId();

			// Any state other than PURCHASED or PENDING is reported as "UNSPECIFIED_STATE".
			orderState = "UNSPECIFIED_STATE";
			int state = purchase.getPurchaseState();
			if (state== Purchase.PurchaseState.PURCHASED) orderState = "PURCHASED";
			if (state== Purchase.PurchaseState.PENDING) orderState = "PENDING";
		}

		/**
		 * Used when no Purchase object is at hand, so only the SKU is known and the state is
		 * fixed.
		 */
		private MyPurchaseInfo(String price, String sku)
		{
			this.price = price;
			this.sku = sku;
			extraData = "consume already owned item";
			orderState = "FINISH_PENDING_PURCHASE";
		}

	}

	/**
	 * Static, so the GUID comes from Settings rather than an enclosing instance; myPurchaseInfo
	 * must be set before execute().
	 */
	public static class NotifyPurchaseTask extends ServerResponseAsyncTask
	{
		public NotifyPurchaseTask() {}

		MyPurchaseInfo myPurchaseInfo;

		@Override
		protected void doInBackground()
		{
			Settings settings = Settings.getInitializedInstance();
			String preferences_account_GUID = settings.preferences_account_GUID;

			String postData =
				"act=IAP_purchase_done"+
					"&sku_code=" + ServerResponse.util_UrlEncode(myPurchaseInfo.sku)+
					"&sku_price=" + ServerResponse.util_UrlEncode(myPurchaseInfo.price)+
					"&order_state=" + ServerResponse.util_UrlEncode(myPurchaseInfo.orderState)+
					"&extra_data=" + ServerResponse.util_UrlEncode(myPurchaseInfo.extraData)+
					"&guid=" + ServerResponse.util_UrlEncode(preferences_account_GUID);

			serverResponse.requestServerResult_POST(Consts.getURL_ManageIAP(),postData);
		}

		/**
		 * The server reply is ignored.
		 */
		@Override
		protected void onPostExecute() { }
	}
}
