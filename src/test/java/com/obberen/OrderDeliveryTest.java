/*
 * Drives the main screen's delivery-order panel against the stub server under Robolectric.
 * startInDeliveryMode must run first in each test, since it sets `me` and `main`. It puts the
 * account into delivery mode on the server, loads the account's act=get profile into
 * AccountManager, builds MainActivity and waits for the remaining-orders count to appear. The
 * helpers then work the dialogs: addOrderDialog opens the add dialog and types an id, ok presses
 * the latest dialog's positive button and drains the main looper, and serverOrder reads an order's
 * state back from the server. The tests cover adding, delivering, undoing and deleting an order,
 * the add dialog's refusals, and the top-up offered when no orders are left.
 */
package com.obberen;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obberen.classes.AccountManager;
import com.obberen.classes.Consts;
import com.obberen.classes.ServerResponse;
import com.obberen.classes.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

public class OrderDeliveryTest extends AppTestBase {
    /**
     * Set by startInDeliveryMode; orders(), addOrderDialog and every assertion on the screen
     * dereference it, so they must come after that call.
     */
    private MainActivity main;
    private StubServer.Account me;

    /** An account in delivery mode on the server, signed in with its profile (act=get) ingested, then the main screen. */
    private void startInDeliveryMode(int remaining, String... pendingOrders) {
        me = signedIn("Shop");
        // Account fields are written only while holding the server's lock, the same lock
        // serverOrder and the tests take to read them back.
        synchronized (server) {
            me.publicEnabled = true;
            me.publicMode = "delivery";
            me.publicName = "shop" + me.id;
            me.aboutMe = "";
            // A pending order is stored with a null value, which serverOrder reports as "null"; a
            // delivered one holds a timestamp string instead.
            for (String order : pendingOrders) me.orders.put(order, null);
            me.remainingOrders = remaining;
        }
        // Only the text after the first "];" in the act=get reply is handed to ingestFullProfile
        // as the profile.
        String profile = serverRequest(Consts.getURL_ManageAccount(), "act=get&email=" + ServerResponse.util_UrlEncode(me.email));
        AccountManager.getInitializedInstance().ingestFullProfile(profile.substring(profile.indexOf("];") + 2));
        Settings.getInitializedInstance().preferences_isUsageHintsNeverShown = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The count reaches the panel only after the app has started and fetched its news, so the
        // test polls rather than asserting at once; "" + remaining turns 3 into "3".
        waitUntil("remaining orders from the news", () -> text(main.getWindow().getDecorView(), R.id.txt_orders_remaining).equals("" + remaining));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private ViewGroup orders() {
        return main.findViewById(R.id.container_orders);
    }

    /** OK in the latest dialog (for a confirmation, this sends its request). */
    private static AlertDialog ok() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // a plain button's listener runs from the looper
        // The dialog is returned so that callers can check afterwards whether it closed.
        return dialog;
    }

    private AlertDialog addOrderDialog(String orderId) {
        // The id is typed but OK is not pressed, so callers can still change the date or submit.
        main.findViewById(R.id.btn_add_order).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtOrderId)).setText(orderId);
        return dialog;
    }

    private String serverOrder(String number) {
        synchronized (server) {
            // There are three results: "absent" when the key is missing, "null" for a pending
            // order via String.valueOf, or the stored delivery timestamp.
            return me.orders.containsKey(number) ? String.valueOf(me.orders.get(number)) : "absent";
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text widths for the row's layout
    public void addingAnOrderUsesOneAndDeliverUndoDeleteReachTheServer() {
        // Order keys have the form yyyyMMdd_id, so "20240105_a1" must show in the row as date
        // 2024/01/05 with id a1.
        startInDeliveryMode(3, "20240105_a1");
        assertEquals(View.VISIBLE, main.findViewById(R.id.container_pending_orders).getVisibility());
        assertEquals(1, orders().getChildCount());
        assertEquals("2024/01/05", text(orders().getChildAt(0), R.id.txtOrderDate));

        // The spaces in " B 7 " are stripped: the URL below ends in "20240229_B7" with the case
        // kept, while the server stores the key as "20240229_b7".
        AlertDialog add = addOrderDialog(" B 7 ");
        add.findViewById(R.id.txtOrderDate).performClick();
        ((DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateDate(2024, 1, 29);
        ok();
        String url = "https://app-host.example/delivery/shop" + me.id + "/20240229_B7";
        assertEquals(url, text(add.getWindow().getDecorView(), R.id.txtOrderURL));
        // The first press of Add only opens a confirmation; the ok() that follows confirms it and
        // sends the request.
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ok();
        // One added order lowers the remaining count from 3 to 2.
        waitUntil("order added", () -> Settings.getInitializedInstance().preferences_delivery_remaining_orders == 2);
        assertEquals("null", serverOrder("20240229_b7"));
        assertEquals("2", text(main.getWindow().getDecorView(), R.id.txt_orders_remaining));
        assertFalse(add.isShowing());
        // The new order is the first row, which pushes the preloaded a1 down to index 1.
        View added = orders().getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView addedId = added.findViewById(R.id.txtOrderId);   // seen above its actions in the panel
        assertEquals("B7", addedId.getText().toString());
        // NATIVE graphics mode measures real text, so this checks that the id view is wide enough
        // for "B7" after the looper has run layout.
        assertTrue(addedId.getWidth() >= addedId.getPaint().measureText("B7"));
        added.findViewById(R.id.container_text).performClick();
        assertEquals(url, text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.txtOrderURL));

        // Delivering stores a "yyyy-MM-dd HH:mm:ss" timestamp on the server and gives the row an
        // undo button; undoing puts null back.
        added.findViewById(R.id.btn_deliver_order).performClick();
        ok();
        waitUntil("delivered", () -> orders().findViewById(R.id.btn_deliver_order_undo) != null);
        assertTrue(serverOrder("20240229_b7").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        orders().findViewById(R.id.btn_deliver_order_undo).performClick();
        ok();
        waitUntil("delivery undone", () -> orders().findViewById(R.id.btn_deliver_order_undo) == null);
        assertEquals("null", serverOrder("20240229_b7"));

        View first = orders().getChildAt(1);
        assertEquals("a1", text(first, R.id.txtOrderId));
        // Deleting removes the key from the server entirely, not just its value, and the row count
        // drops from 2 to 1.
        first.findViewById(R.id.btn_delete_order).performClick();
        ok();
        waitUntil("deleted", () -> orders().getChildCount() == 1);
        assertEquals("absent", serverOrder("20240105_a1"));
    }

    @Test
    public void addOrderChecksAndServerMessagesUseNoOrder() {
        // No date is picked in this test, so the add dialog's default date must be today for X1
        // and x2 to clash with these keys.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        startInDeliveryMode(3, today + "_x1");
        synchronized (server) {
            // x2 is added on the server after startup, so the panel never lists it, yet the server
            // still reports it as delivered.
            me.orders.put(today + "_x2", "2024-01-01 10:00:00");
        }
        AlertDialog add = addOrderDialog("  ");
        // A blank id is refused with a toast before any confirmation opens, so the add dialog
        // stays the latest one.
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.msg_order_id_empty), ShadowToast.getTextOfLatestToast());
        assertSame(add, ShadowAlertDialog.getLatestAlertDialog());

        // "X1" in upper case still clashes with x1. Each case gets past the client check, goes
        // through a confirmation, and the server's refusal arrives as a toast.
        for (String[] c : new String[][]{{"X1", main.getString(R.string.order_already_exists)}, {"x2", main.getString(R.string.order_already_delivered)}}) {
            ((EditText) add.findViewById(R.id.edtOrderId)).setText(c[0]);
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AlertDialog confirmation = ok();
            waitUntil(c[1], () -> c[1].equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(confirmation.isShowing());
        }
        // After both refusals the dialog is still open, no order has been used (the count is still
        // 3), and the panel still has one row.
        assertTrue(add.isShowing());
        assertEquals(3, Settings.getInitializedInstance().preferences_delivery_remaining_orders);
        assertEquals(1, orders().getChildCount());
    }

    @Test
    public void withNoOrdersLeftTheTopUpListsTheSkusAndAPurchaseEndsUnpaid() {
        startInDeliveryMode(0);
        // With 0 orders left, the add button opens the top-up dialog instead of the add dialog.
        main.findViewById(R.id.btn_add_order).performClick();
        settle(100);
        AlertDialog topUp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.orders_remaining_top_up), shadowOf(topUp).getTitle().toString());
        ViewGroup skus = topUp.findViewById(R.id.container);
        // Three SKUs are listed, the first starting "10.00" and the third "50.00".
        assertEquals(3, skus.getChildCount());
        assertTrue(text(skus.getChildAt(0), R.id.txt_sku_name).startsWith("10.00"));
        assertTrue(text(skus.getChildAt(2), R.id.txt_sku_name).startsWith("50.00"));

        // Choosing the third SKU leaves the dialog open, changes no count on either side and
        // records no purchase on the server.
        skus.getChildAt(2).performClick();
        settle(300);
        assertTrue(topUp.isShowing());
        assertEquals(0, Settings.getInitializedInstance().preferences_delivery_remaining_orders);
        synchronized (server) {
            assertTrue(me.purchases.isEmpty());
            assertEquals(0, me.remainingOrders);
        }
    }
}
