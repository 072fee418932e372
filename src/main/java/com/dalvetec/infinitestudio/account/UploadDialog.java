/*
 * Shows a modal upload indicator: while waiting, an image pulses and a ripple runs behind it.
 * Callers must let `onCreate` run, by showing the dialog, before calling `setUploadImage` or
 * `finish`, since both use views found there. `finish` switches to a success state with a circular
 * reveal and then dismisses the dialog itself.
 */
package com.dalvetec.infinitestudio.account;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.PanelDrawable;
import com.dalvetec.infinitestudio.ui.SupportAnimator;
import com.dalvetec.infinitestudio.ui.ViewAnimationUtils;
import com.skyfishjy.library.RippleBackground;

public class UploadDialog extends AlertDialog {

	private View success;
	private TextView text;
	private ImageView image;
	private ScaleAnimation animation;
	private RippleBackground rippleBackground;
	/**
	 * Used to inflate the layout in onCreate.
	 */
	private Context context;
	
	public UploadDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View content = LayoutInflater.from(context).inflate(R.layout.uploader, null);
		setContentView(content);
		// Below API 21 the content view gets a PanelDrawable background.
		if(Build.VERSION.SDK_INT < 21){
			content.setBackgroundDrawable(new PanelDrawable());
		}
		
		image = (ImageView)findViewById(R.id.upload_image);
		
		// Scales from 100% to 120% around the image centre. REVERSE with INFINITE repeats makes it
		// pulse in and out once a second until cancelled.
		animation = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setRepeatMode(ScaleAnimation.REVERSE);
		animation.setRepeatCount(ScaleAnimation.INFINITE);
		DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.0f);
		animation.setInterpolator(decelerateInterpolator);
		animation.setDuration(1000);
		image.startAnimation(animation);
		
		rippleBackground = (RippleBackground)findViewById(R.id.upload_ripple);
		rippleBackground.startRippleAnimation();
		
		text = (TextView)findViewById(R.id.upload_text);
		success = (View)findViewById(R.id.upload_success);
	}
	
	public void setUploadImage(int resource){
		image.setImageResource(resource);
	}
	
	public void finish(){
		// Posted to the image's message queue so the work runs on the UI thread after pending
		// layout, when the success view's size and position are available.
		image.post(new Runnable(){
			@Override
			public void run() {
				animation.cancel();
				rippleBackground.stopRippleAnimation();
				// The reveal is centred on the success view and grows from 10% to 80% of its
				// width. For a view 200 px wide, the radius goes from 20 to 160 px over 720 ms.
				SupportAnimator animator = ViewAnimationUtils.createCircularReveal(
						success,
					    (int)(success.getLeft() + 0.50f * success.getWidth()),
					    (int)(success.getTop() +  0.50f * success.getHeight()),
					    0.10f * success.getWidth(),
					    0.80f * success.getWidth());
				animator.setInterpolator(new DecelerateInterpolator(2f));
				animator.setDuration(720);
				animator.start();
				success.setVisibility(View.VISIBLE);
				text.setTextColor(0xffffffff);
				text.setText(Strings.get(R.string.upload_success));
				// The success text stays visible for 1.2 seconds, then the dialog closes without
				// any call from the caller.
				text.postDelayed(new Runnable(){
					@Override
					public void run() {
						UploadDialog.this.dismiss();
					}
				}, 1200);
			}
		});
	}

}
