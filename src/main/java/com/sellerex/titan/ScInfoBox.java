/*
 * Shows a short message box with an optional action button at the bottom of the current activity,
 * fading it in, fading it out after a delay, and then removing it. Every box goes into one
 * transparent CoordinatorLayout overlay, found by a shared generated id and created on demand.
 * dismiss removes the box and removes the overlay once it holds no boxes. All view work is posted
 * to the UI thread, and both a swipe and the end of the fade-out lead to dismiss.
 */
package com.sellerex.titan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class ScInfoBox {

	/**
	 * Generated on the first construction and shared by all instances, so every box finds the same
	 * overlay.
	 */
	public static int LAYOUT_ID = -1;

	/**
	 * Inflated on the first show and then reused, so later shows of the same instance update the
	 * same view.
	 */
	public LinearLayout mInfoBoxView;
	public ObjectAnimator mFadeOutAnimator;
	public String text;
	public String buttonText;
	/**
	 * Start delay of the fade-out, counted from when the box is added, so the box is gone about
	 * durationMS + 300 ms after it appears.
	 */
	public int durationMS;

	public View.OnClickListener listener;

	public ScInfoBox(String text, int durationMS, String buttonText, View.OnClickListener listener) {
		if(LAYOUT_ID == -1) LAYOUT_ID = View.generateViewId();

		mInfoBoxView = null;

		this.text = text;
		this.buttonText = buttonText;
		this.durationMS = durationMS;
		this.listener = listener;
	}

	public static ScInfoBox make(String text, int durationMS, String buttonText, View.OnClickListener listener) {
		return new ScInfoBox(text, durationMS, buttonText, listener);
	}

	public void dismiss() {
		GameApp.getInstance().runOnUiThread(
				() -> {
					// A null parent means the box was already removed, for example by a swipe
					// before the fade-out ended, so a second dismiss does nothing.
					CoordinatorLayout root_layout = (CoordinatorLayout) mInfoBoxView.getParent();

					if (root_layout != null) {
						root_layout.removeView(mInfoBoxView);

						// Removing the emptied overlay lets the next show create a fresh one,
						// because findViewById will no longer find it.
						if (root_layout.getChildCount() == 0) {
							ViewGroup parentViewGroup = (ViewGroup) root_layout.getParent();
							parentViewGroup.removeView(root_layout);
						}
					}
				}
		);
	}

	public void show() {
		final Activity activity = GameApp.getInstance();

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				CoordinatorLayout root_layout = activity.findViewById(LAYOUT_ID);

				if(root_layout == null) {
					root_layout = new CoordinatorLayout(activity.getBaseContext());
					root_layout.setId(LAYOUT_ID);
					root_layout.setBackgroundColor(Color.TRANSPARENT);

					ViewGroup.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					activity.addContentView(root_layout, params);
				}

				if(mInfoBoxView == null) {
					LayoutInflater inflater = LayoutInflater.from(activity);
					mInfoBoxView = (LinearLayout) inflater.inflate(R.layout.sc_info_box, root_layout, false);
				}

				mInfoBoxView.setId(View.generateViewId());

				TextView innerTextView = mInfoBoxView.findViewById(R.id.infoBoxText);

				// An empty string hides the part instead of leaving blank space. The button below
				// follows the same rule.
				if (text.isEmpty()) {
					innerTextView.setVisibility(View.GONE);
				} else {
					innerTextView.setVisibility(View.VISIBLE);
					innerTextView.setText(text);
				}

				Button innerButton = mInfoBoxView.findViewById(R.id.infoBoxButton);

				if (buttonText.isEmpty()) {
					innerButton.setVisibility(View.GONE);
				} else {
					innerButton.setVisibility(View.VISIBLE);
					innerButton.setText(buttonText);
					innerButton.setOnClickListener(listener);
				}

				// 8 dp is converted to pixels and truncated; for example, a density of 2.0 gives
				// 16 px.
				int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, activity.getResources().getDisplayMetrics());

				CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				params.setMargins(margin, margin, margin, margin);

				SwipeDismissBehavior behavior = new SwipeDismissBehavior();
				behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
				// Both distances are fractions of the view's width.
				behavior.setEndAlphaSwipeDistance(0.6f);
				behavior.setDragDismissDistance(0.6f);

				behavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
					@Override
					public void onDismiss(View view) {
						dismiss();
					}

					@Override
					public void onDragStateChanged(int i) {}
				});

				params.setBehavior(behavior);

				ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(mInfoBoxView, View.ALPHA, 0.0f, 1.0f);
				fadeInAnimator.setDuration(300);

				// Only a box that is not yet attached is added and animated. Calling show again
				// while the box is visible just updates its text and button.
				if ((CoordinatorLayout) mInfoBoxView.getParent() == null) {
					// The fade-out of a box swiped away earlier would otherwise end this one.
					if (mFadeOutAnimator != null) {
						// cancel also fires the old animator's end callback. Running it before
						// addView, while the view has no parent, makes that dismiss do nothing.
						mFadeOutAnimator.cancel();
					}
					mInfoBoxView.setAlpha(0.0f);
					root_layout.addView(mInfoBoxView, params);
					fadeInAnimator.start();

					ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(mInfoBoxView, View.ALPHA, 1.0f, 0.0f);
					fadeOutAnimator.setDuration(300);
					fadeOutAnimator.setStartDelay(durationMS);
					// Kept so that a later show can cancel it before re-adding the view.
					mFadeOutAnimator = fadeOutAnimator;
					fadeOutAnimator.start();

					fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							dismiss();
						}
					});
				}
			}
		});
	}
}
