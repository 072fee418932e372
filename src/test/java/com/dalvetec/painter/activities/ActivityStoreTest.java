/*
 * Tests the store with nothing bought. Every listed item shows something other than the owned
 * label. A voucher code goes to the Vouchers handler held by StandInRule and is refused. The title
 * bar's first child opens the coupon dialog, and its positive button sends the code. The reply
 * does not come at once, so the test waits until a new dialog replaces the coupon one.
 */
package com.dalvetec.painter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.painter.PurchaseManager;
import com.dalvetec.painter.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInRule;
import standin.Vouchers;

/** The store, unpaid, and its voucher check against the stand-in (stubs/standin/Vouchers). */
@RunWith(RobolectricTestRunner.class)
public class ActivityStoreTest {

    /**
     * The rule runs the Vouchers handler for each test and exposes it through get, and that
     * handler's tried list records each code sent.
     */
    @Rule
    public StandInRule server = new StandInRule();

    @Test
    public void itemsListedUnpaidAndVoucherRefused() throws Exception {
        ActivityStore store = Robolectric.buildActivity(ActivityStore.class).setup().get();
        // init is given the built store, and the grid must then show one item per available SKU.
        PurchaseManager.init(store);
        GridView grid = store.findViewById(R.id.grid);
        assertEquals(PurchaseManager.getAvaliableSkus().size(), grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView price = grid.getAdapter().getView(i, null, grid).findViewById(R.id.value);
            // No item may read as owned, since nothing was bought.
            assertNotEquals(store.getString(R.string.owned), price.getText().toString());
        }

        ((ViewGroup) store.findViewById(R.id.title_bar_content)).getChildAt(0).performClick();
        CustomDialog coupon = (CustomDialog) ShadowDialog.getLatestDialog();
        ((EditText) coupon.findViewById(R.id.edit_name)).setText("FREEPAINT");
        coupon.performPositiveClick();
        // Polls until the latest dialog is a different one, the answer to the voucher request.
        StandInRule.await(() -> ShadowDialog.getLatestDialog() != coupon);

        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(store.getString(R.string.alert_coupon_bad),
                ((TextView) refused.findViewById(R.id.message_text)).getText().toString());
        assertEquals("FREEPAINT", server.get(Vouchers.class).tried.get(0));
        // A refused voucher leaves hasMaster false.
        assertFalse(PurchaseManager.hasMaster);
    }
}
