/*
 * Shows a short-lived text bubble over a view after the pointer hovers on it. init must supply the
 * shared container and inflater first. setup attaches a hover listener that posts a delayed
 * message, and show inflates the bubble, positions it inside the container's bounds, adds it and
 * chains a fade-in with a delayed fade-out that finally removes it.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dalvetec.infinitestudio.R;

public class ToolTips {
	
	/**
	 * Shared by every tooltip and set only by init.
	 */
	private static LayoutInflater inflater;
	private static ViewGroup container;
	
	public static void init(ViewGroup container, LayoutInflater inflater){
		ToolTips.container = container;
		ToolTips.inflater = inflater;
	}
	
	public static void setup(final View view){
		view.setOnHoverListener(new View.OnHoverListener() {
			
			private static final int SHOW_TOOL_TIP = 5555;
			private Handler handler;
			
			@Override
			public boolean onHover(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_HOVER_ENTER:
					// Only views with a content description get a tooltip; an empty one still gets
					// here but show returns false for it.
					if(view.getContentDescription() != null){
						// A new Handler on every enter; exit cancels only the message of the
						// latest one.
						handler = new Handler(){
							public void handleMessage(Message msg) 
						    {
						    	if (msg.what == SHOW_TOOL_TIP) 
						        {
						    		show(view, view.getContentDescription());
						        }
						    }};
						// Appears after 800 ms of hovering; leaving earlier cancels it.
						handler.sendEmptyMessageDelayed(SHOW_TOOL_TIP, 800);
					}
					break;
				case MotionEvent.ACTION_HOVER_EXIT:
					if(handler != null) handler.removeMessages(SHOW_TOOL_TIP);
					break;
				}
				// Returns false so the view's own hover handling still runs.
				return false;
			}
		});
	}
	
	public static boolean show(View view, CharSequence text){
		final Context context = view.getContext();
		if(TextUtils.isEmpty(text)){
			return false;
		}
		final Rect screenPos = new Rect();
		view.getGlobalVisibleRect(screenPos);
		
		final View tooltip = inflater.inflate(R.layout.tool_tip, null);
		
		TextView txtValue = (TextView) tooltip.findViewById(R.id.value);
		txtValue.setText(text);
		txtValue.setBackgroundDrawable(new TileDrawable());
		
		tooltip.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		final int viewHeight = view.getHeight();
		final int offset = viewHeight;
		
		// Centered on the view, e.g. view center x 500 and bubble width 200 give x 400.
		int x = (int) (screenPos.centerX() - tooltip.getMeasuredWidth() / 2f);
		// Shifted up by the view height: center y 300, bubble height 40 and view height 60 give
		// 220.
		int y = (int) (screenPos.centerY() - tooltip.getMeasuredHeight() / 2f) - offset;
		
		// Above the container's top the bubble flips below the view by adding twice the offset.
		if(y < container.getTop()) {
			y = (int) (y + offset * 2);
		}
		
		if(x < container.getLeft()) {
			x = container.getLeft();
		}
		
		// Checked after the left clamp, so a bubble wider than the container ends up aligned to
		// the right edge.
		if(x + tooltip.getMeasuredWidth() > container.getRight()) {
			x = (int) (container.getRight() - tooltip.getMeasuredWidth());
		}
		
		tooltip.setX(x);
		tooltip.setY(y);
		
		container.addView(tooltip);
		
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		animation.setDuration(60);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.fade_out_long);
				// Stays fully visible for a second before fading out.
				animation2.setStartOffset(1000);
				animation2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// Removal is posted rather than done inside the animation callback.
						container.post(new Runnable() {
							@Override
							public void run() {
								container.removeView(tooltip);
							}
						});
					}
				});
				tooltip.startAnimation(animation2);
			}
		});
		tooltip.startAnimation(animation);
		
		return true;
	}

}
