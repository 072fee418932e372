/*
 * Keeps a static set of owned product ids, filled from StoreBilling, and derives hasMaster from
 * that set plus a voucher flag. init reads the store and the demo-user flag, and update recomputes
 * hasMaster. The checks, the list of products and the store cards all read these fields, so init
 * must run before any of them. Purchases go through the store's screen and come back through
 * onActivityResult, which re-reads everything; unlock and unlockFromVoucher grant products without
 * the store.
 */
package com.dalvetec.painter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.painter.billing.StoreBilling;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's in-app products and what the user owns of them, as the store's billing service
 * reports it. Master unlocks everything; essentials lowers the price of master (master_post
 * instead of master_pre); pattern tools unlock the pattern projects.
 */
public class PurchaseManager {

    /**
     * Product ids as the store knows them. refreshView treats any id that starts with "master" as
     * covered when hasMaster is set.
     */
    public static final String MASTER_PRE = "master_pre";
    public static final String MASTER_POST = "master_post";
    public static final String MASTER_TRIAL = "master_trial";
    public static final String ESSENTIALS = "essentials";
    public static final String PATTERN_TOOLS = "pattern_tools";

    /** Request code of the store's purchase screen. */
    public static final int PURCHASE_REQUEST = 1001;

    /**
     * Only update sets this, so a value written here directly is replaced at the next init or
     * unlock.
     */
    public static boolean hasMaster;
    public static boolean forEducation;

    private static final Set<String> owned = new HashSet<String>();
    /**
     * Kept apart from owned because init clears owned. A voucher unlock therefore survives a later
     * read of the store.
     */
    private static boolean voucherUnlocked;
    private static boolean demoUser;

    /** Reads what the user owns from the store. */
    public static void init(Activity activity) {
        // Clearing first drops ids the store no longer reports. Ids granted through unlock are
        // dropped too; only the voucher flag carries over.
        owned.clear();
        owned.addAll(StoreBilling.getPurchases());
        UserManager users = (UserManager) activity.getSystemService(Context.USER_SERVICE);
        // With no UserManager the device does not count as a demo device.
        demoUser = users != null && users.isDemoUser();
        update();
    }

    public static void destroy(Activity activity) {
    }

    private static void update() {
        // Any of the three master ids or a voucher gives master. Owning only essentials leaves it
        // false.
        hasMaster = voucherUnlocked || owned.contains(MASTER_PRE) || owned.contains(MASTER_POST) || owned.contains(MASTER_TRIAL);
    }

    public static boolean hasEssentials() {
        return hasMaster || owned.contains(ESSENTIALS);
    }

    public static boolean hasPatternTools() {
        return hasMaster || owned.contains(PATTERN_TOOLS);
    }

    /** A device in the store's demo (retail) mode, as found by the last init. */
    public static boolean isDemoUser() {
        return demoUser;
    }

    /** The products still to buy: master at the price the user's essentials give, and the parts. */
    public static List<String> getAvaliableSkus() {
        List<String> skus = new ArrayList<String>();
        // If the user owns nothing, the list is [master_pre, essentials, pattern_tools]. If the
        // user owns only essentials, it is [master_post, pattern_tools]. If the user owns master,
        // the list is empty.
        if (hasMaster) return skus;
        skus.add(hasEssentials() ? MASTER_POST : MASTER_PRE);
        if (!hasEssentials()) skus.add(ESSENTIALS);
        if (!hasPatternTools()) skus.add(PATTERN_TOOLS);
        return skus;
    }

    public static String getPriceForSku(String sku) {
        String price = StoreBilling.getPrice(sku);
        // When the store has no price for the id, the result is an empty string, so buttons and
        // cards show blank price text.
        return price == null ? "" : price;
    }

    /** Opens the store's purchase screen for the product; the result comes to onActivityResult. */
    public static void promptPurchase(Activity activity, String sku, ArrayAdapter<String> adapter) {
        StoreBilling.launchPurchase(activity, sku, PURCHASE_REQUEST);
    }

    /** Takes the result of the store's purchase screen: reads the purchases again. */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes return false so the caller can handle them itself.
        if (requestCode != PURCHASE_REQUEST) return false;
        // The result code and the data are not read. Purchases are read again from the store
        // whatever happened, so a cancelled purchase changes nothing.
        init(activity);
        return true;
    }

    /** Grants a product that was paid for outside the store's purchase screen. */
    public static void unlock(Activity activity, String sku, ArrayAdapter<String> adapter) {
        // An id added here lasts only until the next init, which clears owned.
        owned.add(sku);
        update();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** Master was unlocked by a voucher the voucher server accepted. */
    public static void unlockFromVoucher() {
        voucherUnlocked = true;
        update();
    }

    /** Tells that pattern projects need the pattern tools and offers to buy them. */
    public static void launchPatternToolsDialog(final Activity activity) {
        final CustomDialog dialog = new CustomDialog(activity);
        dialog.show();
        dialog.setTitle(Strings.get(R.string.iap_pattern_tools));
        dialog.setMessage(Strings.get(R.string.pattern_tools_locked));
        // The button's label is the product's price, which is empty when the store has none.
        dialog.setPositiveButton(getPriceForSku(PATTERN_TOOLS), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptPurchase(activity, PATTERN_TOOLS, null);
            }
        });
        dialog.setNegativeButton(Strings.get(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /** Fills a store card with the product's name and price, or shows it as owned. */
    public static void refreshView(final Activity activity, View view, final String sku, final ArrayAdapter<String> adapter) {
        ((TextView) view.findViewById(R.id.title_text)).setText(getName(sku));
        TextView price = view.findViewById(R.id.value);
        // A master id counts as owned whenever master is held, so a master_pre card shows as owned
        // after master_post, the trial or a voucher.
        boolean bought = owned.contains(sku) || (sku.startsWith("master") && hasMaster);
        price.setText(bought ? Strings.get(R.string.owned) : getPriceForSku(sku));
        // Owned cards get a null listener, so a reused card drops the purchase action it had
        // before.
        view.setOnClickListener(bought ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptPurchase(activity, sku, adapter);
            }
        });
    }

    private static String getName(String sku) {
        if (sku.equals(ESSENTIALS)) return Strings.get(R.string.iap_essentials);
        if (sku.equals(PATTERN_TOOLS)) return Strings.get(R.string.iap_pattern_tools);
        // Every other id, including the master ones and master_trial, shows the get-everything
        // name.
        return Strings.get(R.string.iap_get_everything);
    }
}
