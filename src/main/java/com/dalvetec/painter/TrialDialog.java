/*
 * Full-screen dialog that tells the user about the trial, whether it is starting, counting down or
 * has ended, and can turn into a store offer. onCreate fills the title according to type and wires
 * the single button. The first press animates the card into the store view through showStore, and
 * after that a press starts a purchase through PurchaseManager. The STORE type shows the store
 * view at once with no animation, and the SKU offered depends on the type and on whether the
 * essentials pack is owned.
 */
package com.dalvetec.painter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.dalvetec.infinitestudio.Strings;

public class TrialDialog extends AlertDialog
{
    /**
     * Values for type, set by the caller and read in onCreate and getSku.
     */
    public final static int START = 0;
    public final static int COUNTDOWN = 1;
    public final static int END = 2;
    public final static int STORE = 3;

    private Activity activity;
    private int type;
    private int days;

    /**
     * Set by the animation once it passes its halfway point. Until then the button expands the
     * store view instead of buying.
     */
    private boolean showStore = false;

    public TrialDialog(Activity activity, int type, int days)
    {
        super(activity, R.style.AlertDarkTheme);
        this.activity = activity;
        this.type = type;
        this.days = days;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dialog_trial);

        TextView trialTitle = (TextView) findViewById(R.id.trial_title);
        TextView trialDescription = (TextView) findViewById(R.id.trial_description);

        switch(type)
        {
            case COUNTDOWN:
                trialTitle.setText(String.format(Strings.get(R.string.trial_countdown_message), "" + days));
                break;
            case END:
                trialTitle.setText(Strings.get(R.string.trial_end_message_1));
                break;
            case START:
                trialTitle.setText(Strings.get(R.string.trial_start_message_1));
                break;
            case STORE:
                // STORE skips the trial message and runs showStore with a zero-length animation,
                // so the store text and showStore appear once the card has a height.
                showStore(false);
                break;
        }

        Button trialStoreText = (Button)findViewById(R.id.trial_store_text);
        // A null transformation keeps the label's case as written instead of the button style's
        // all-caps.
        trialStoreText.setTransformationMethod(null);
        // MULTIPLY tints the button's existing background with holo_blue.
        trialStoreText.getBackground().setColorFilter(getContext().getResources().getColor(R.color.holo_blue), PorterDuff.Mode.MULTIPLY);
        trialStoreText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(showStore)
                {
                    PurchaseManager.promptPurchase(activity, getSku(), null);
                }
                else
                {
                    showStore(true);
                }
            }
        });
    }

    private String getSku()
    {
        // Examples: STORE with essentials owned gives master_post, and STORE without them gives
        // master_pre. START, COUNTDOWN and END all give master_trial.
        return type == STORE ? (PurchaseManager.hasEssentials() ? "master_post" : "master_pre") : "master_trial";
    }

    private void showStore(final boolean animate)
    {
        final View contentView = findViewById(R.id.purchasable_content);
        final View trialCardView = findViewById(R.id.trial_card);
        final TextView trialSuperTitle = (TextView) findViewById(R.id.trial_super_title);
        final TextView trialTitle = (TextView) findViewById(R.id.trial_title);
        final Button trialStoreText = (Button) findViewById(R.id.trial_store_text);

        // retry until the card has been laid out
        if(trialCardView.getHeight() == 0)
        {
            // Retries every 10 ms, because before layout the heights read zero and the target
            // height below would be wrong.
            trialCardView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showStore(animate);
                }
            }, 10);
            return;
        }

        // The target content height is the card height minus the three text views and eight large
        // paddings. For example, a card of 1200, texts of 60, 80 and 100, and padding 8 × 24 = 192
        // give 1200 - 432 = 768.
        final int padding = (int) (getContext().getResources().getDimension(R.dimen.padding_large) * 8);
        final int subtract =(int)(trialSuperTitle.getHeight() + trialTitle.getHeight() + trialStoreText.getHeight() + padding);
        final int startHeight = contentView.getHeight();
        final int endHeight = trialCardView.getHeight() - subtract;

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            // This flag belongs to one animation, so the text swap and setting showStore happen
            // once, on the first frame past 0.5.
            boolean textChanged = false;
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float value = (float)animation.getAnimatedValue();
                if(value > .5f && !textChanged)
                {
                    textChanged = true;
                    trialSuperTitle.setText(Strings.get(R.string.unleash_your_creativity));
                    trialTitle.setText(Strings.get(R.string.iap_get_everything));
                    trialStoreText.setText(PurchaseManager.getPriceForSku(getSku()));

                    showStore = true;
                }
                // Alpha is 1 at value 0, 0 at 0.5 and 1 again at 1. The titles therefore fade out,
                // change text while invisible, and fade back in.
                trialSuperTitle.setAlpha(Math.abs(value-.5f)*2);
                trialTitle.setAlpha(Math.abs(value-.5f)*2);
                ViewGroup.LayoutParams layout = contentView.getLayoutParams();
                // Height moves linearly from startHeight to endHeight in value; the
                // DecelerateInterpolator shapes value itself.
                layout.height = (int)(startHeight + (endHeight - startHeight) * value);
                contentView.requestLayout();
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(animate ? 400 : 0);
        animator.start();
    }
}
