/*
 * Shows the store: a grid of cards, one per SKU that PurchaseManager reports, with every card
 * filled in by PurchaseManager, plus a coupon label in the title bar. Tapping the label opens a
 * dialog with a text field. OK posts the typed code to a remote endpoint in SendVoucherTask. A
 * reply of "0" shows a bad-coupon alert. Any other reply is read as JSON naming a SKU, which is
 * either unlocked at once or handed to PurchaseManager's purchase prompt. Activity results are
 * also forwarded to PurchaseManager, and the purchases list is shared by reference with the grid
 * adapter.
 */
package com.dalvetec.painter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.activities.ActivityMaster;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.TypefaceManager;
import com.dalvetec.infinitestudio.ui.TypefaceTextView;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.infinitestudio.utils.HttpUtil;
import com.dalvetec.painter.PurchaseManager;
import com.dalvetec.painter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStore extends ActivityMaster {

    /**
     * The adapter is given this exact list, so refresh() has to change it in place rather than
     * replace it, or the grid would stop seeing updates.
     */
    private List<String> purchases = new ArrayList<String>();

    private GridView grid;
    private PurchaseAdapter gridAdapter;

    protected String getTitleText() {
        return Strings.get(R.string.store);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The coupon action is a styled text view placed in the title bar, coloured like the
        // top-bar icons.
        TypefaceTextView save = new TypefaceTextView(this);
        save.setTextColor(ThemeManager.getTopBarIconColor());
        save.setText(R.string.use_coupon);
        save.setTypeface(TypefaceManager.getTypeface(this, "roboto.ttf"));

        // setTextSize takes scaled pixels, so the pixel dimension is divided by scaledDensity; for
        // example 48px at scaledDensity 2 gives 24sp, which renders back as 48px.
        float fontSize = getResources().getDisplayMetrics().scaledDensity;
        save.setTextSize(getResources().getDimension(R.dimen.text_size_large) / fontSize);
        int padding = (int) getResources().getDimension(R.dimen.padding_large);
        save.setPadding(padding, padding, padding, padding);

        // The right margin keeps the label away from the edge of the title bar.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) params).setMargins(0, 0, (int) getResources().getDimension(R.dimen.margin_large), 0);
        ViewGroup container = findViewById(R.id.title_bar_content);
        // Removes whatever the base activity put in the title bar content, so the coupon label is
        // its only child.
        container.removeAllViews();
        container.addView(save, params);
        UIManager.setPressAction(save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final CustomDialog dialog = new CustomDialog(ActivityStore.this);
                dialog.show();
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.rename, null);
                dialog.setView(view);
                final EditText nameEdit = view.findViewById(R.id.edit_name);
                // The field starts empty every time the dialog opens.
                nameEdit.setText("");
                TextView displayName = view.findViewById(R.id.name);
                displayName.setText(Strings.get(R.string.coupon_code));

                dialog.setPositiveButton(Strings.get(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new task is created on each tap because an AsyncTask instance can be
                        // executed only once; the text is sent exactly as typed, with no trimming.
                        new SendVoucherTask().execute(new String[] { nameEdit.getText().toString() });
                    }
                });

                dialog.setNegativeButton(Strings.get(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        });

        // Users who already hold the master unlock have the label hidden, although it is still
        // added and wired up.
        if(PurchaseManager.hasMaster){
            save.setVisibility(View.GONE);
        }

        grid = (GridView) findViewById(R.id.grid);

        // Fills the list before the adapter is built, so the first layout already has every SKU.
        refresh();
        gridAdapter = new PurchaseAdapter(this, purchases);
        grid.setAdapter(gridAdapter);
    }

    /**
     * Rebuilds the list in the order getAvaliableSkus returns it; duplicates are kept as they
     * come.
     */
    private void refresh() {
        purchases.clear();
        for (String sku : PurchaseManager.getAvaliableSkus()) {
            purchases.add(sku);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed on to PurchaseManager whatever its request code, after the base
        // class has seen it.
        super.onActivityResult(requestCode, resultCode, data);
        PurchaseManager.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Adapter over SKU strings; the card layout is inflated here, but its contents are set only by
     * PurchaseManager.refreshView.
     */
    private class PurchaseAdapter extends ArrayAdapter<String> {

        public PurchaseAdapter(Context context, List<String> objects) {
            super(context, R.layout.store_card, objects);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            String updateId = getItem(position);
            // A recycled card is reused without inflating again; refreshView runs on every call,
            // so stale content from another SKU is overwritten.
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.store_card, null);
            }
            PurchaseManager.refreshView(ActivityStore.this, view, updateId, gridAdapter);
            return view;
        }

    }

    @Override
    protected int getMainContent() {
        return R.layout.activity_store;
    }

    /**
     * doInBackground performs the HTTP post off the main thread, and onPostExecute runs on the UI
     * thread, which lets it show dialogs and update the grid.
     */
    public class SendVoucherTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // Only the first argument is used.
            String voucher = args[0];
            String sendResult;
            List<String[]> posts = new ArrayList<String[]>();
            // Sends two form fields: the code the user typed and a fixed version value of "1".
            posts.add(new String[] { "voucher", voucher });
            posts.add(new String[] { "version", "1" });
            sendResult = HttpUtil.sendPostsToHTTP("https://vouchers.example/users/voucher_check.php", posts);
            return sendResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An exact "0" reply means the code was rejected; compareTo returning 0 is plain
            // string equality here.
            if (result.compareTo("0") == 0) {
                final CustomDialog dialog = new CustomDialog(ActivityStore.this);
                dialog.show();
                dialog.setMessage(Strings.get(R.string.alert_coupon_bad));

                dialog.setPositiveButton(Strings.get(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
            else {
                try {
                    // Any other reply must be JSON with responseData.product_sku; malformed JSON
                    // or a missing key throws JSONException, which is only logged, so the user
                    // sees no message.
                    JSONObject mainObj = new JSONObject(result);
                    JSONObject response = mainObj.getJSONObject("responseData");
                    String sku = response.getString("product_sku");
                    // For master_unlock the item is unlocked locally, messages 11 and then 10 are
                    // posted to Main.handler, and the grid is redrawn.
                    if (sku.compareTo("master_unlock") == 0) {
                        PurchaseManager.unlockFromVoucher();
                        PurchaseManager.unlock(ActivityStore.this, "master_post", null);
                        Main.handler.sendEmptyMessage(11);
                        Main.handler.sendEmptyMessage(10);
                        gridAdapter.notifyDataSetChanged();
                    }
                    else {
                        // Any other SKU goes to the purchase prompt along with the adapter.
                        PurchaseManager.promptPurchase(ActivityStore.this, sku, gridAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
