/*
 * Checks which tools PurchaseManager unlocks and which SKUs it still offers, going only by the
 * purchases StoreBilling has recorded. StoreBilling.reset runs before and after each test so
 * purchases never carry over. PurchaseManager picks up newly recorded purchases only when init is
 * called again.
 */
package com.dalvetec.painter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.painter.billing.StoreBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Strings.init(activity);
        // The store is emptied before init so that PurchaseManager starts from no purchases.
        StoreBilling.reset();
        PurchaseManager.init(activity);
    }

    @After
    public void tearDown() {
        StoreBilling.reset();
    }

    @Test
    public void withNothingBoughtToolsStayLockedAndTheStoreListsItsItemsUnpaid() {
        assertFalse(PurchaseManager.hasMaster);
        assertFalse(PurchaseManager.hasPatternTools());
        assertFalse(PurchaseManager.hasEssentials());
        assertFalse(PurchaseManager.isDemoUser());
        // With nothing bought, the full bundle is offered as master_pre alongside the two single
        // items.
        assertEquals(Arrays.asList("master_pre", "essentials", "pattern_tools"), PurchaseManager.getAvaliableSkus());

        View card = LayoutInflater.from(activity).inflate(R.layout.store_card, null);
        PurchaseManager.refreshView(activity, card, "pattern_tools", null);
        // The price shown on the card is the same string that getPriceForSku returns.
        assertEquals(PurchaseManager.getPriceForSku("pattern_tools"), ((TextView) card.findViewById(R.id.value)).getText().toString());
        assertFalse(PurchaseManager.getPriceForSku("pattern_tools").isEmpty());

        // going through the store's purchase screen buys nothing
        card.performClick();
        // The result is true because PURCHASE_REQUEST is handled. A null result intent still buys
        // nothing.
        assertTrue(PurchaseManager.onActivityResult(activity, PurchaseManager.PURCHASE_REQUEST, Activity.RESULT_OK, null));
        assertFalse(PurchaseManager.hasPatternTools());
        // Any other request code, here 8, is not handled and returns false.
        assertFalse(PurchaseManager.onActivityResult(activity, 8, Activity.RESULT_OK, null));
    }

    @Test
    public void onlyWhatTheStoreReportsBoughtUnlocks() {
        StoreBilling.recordPurchase("pattern_tools");
        // Recording a purchase has no effect until init reads the store again.
        assertFalse(PurchaseManager.hasPatternTools());

        PurchaseManager.init(activity);
        assertTrue(PurchaseManager.hasPatternTools());
        assertFalse(PurchaseManager.hasMaster);
        assertEquals(Arrays.asList("master_pre", "essentials"), PurchaseManager.getAvaliableSkus());

        StoreBilling.recordPurchase("essentials");
        PurchaseManager.init(activity);
        // Once essentials and pattern tools are both owned, only master_post is offered, in place
        // of master_pre.
        assertEquals(Arrays.asList("master_post"), PurchaseManager.getAvaliableSkus());

        StoreBilling.recordPurchase("master_post");
        PurchaseManager.init(activity);
        assertTrue(PurchaseManager.hasMaster);
        // After the master purchase nothing remains for sale.
        assertTrue(PurchaseManager.getAvaliableSkus().isEmpty());
    }
}
