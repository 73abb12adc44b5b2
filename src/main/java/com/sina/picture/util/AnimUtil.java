package com.sina.picture.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * 动画工具: the slides that the image switchers and the compare screens use.
 */
public class AnimUtil {

	private static final int SLIDE_DURATION = 350;
	private static final int MOVE_DURATION = 300;
	private static final int ALPHA_DURATION = 500;

	/**
	 * The next picture slides in from the right edge of the container.
	 */
	public static Animation inFromRightAnimation() {
		return slide(1.0f, 0.0f);
	}

	/**
	 * The current picture leaves over the left edge; pairs with inFromRightAnimation.
	 */
	public static Animation outToLeftAnimation() {
		return slide(0.0f, -1.0f);
	}

	/**
	 * The previous picture slides in from the left edge.
	 */
	public static Animation inFromLeftAnimation() {
		return slide(-1.0f, 0.0f);
	}

	/**
	 * The current picture leaves over the right edge; pairs with inFromLeftAnimation.
	 */
	public static Animation outToRightAnimation() {
		return slide(0.0f, 1.0f);
	}

	private static Animation slide(float fromX, float toX) {
		Animation slide = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slide.setDuration(SLIDE_DURATION);
		slide.setInterpolator(new AccelerateInterpolator());
		return slide;
	}

	/**
	 * 淡入, from transparent to opaque.
	 */
	public static Animation getAlphaAnim() {
		Animation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(ALPHA_DURATION);
		return alpha;
	}

	/**
	 * Moves the view down into the place that lp gives at the bottom of the same parent (lp aligns
	 * to the parent's bottom and has the height of that place). It does not stay there: the caller
	 * swaps the views when it ends.
	 */
	public static Animation moveUpToDownAnimation(View view, RelativeLayout.LayoutParams lp) {
		View parent = (View) view.getParent();
		int distance = parent.getHeight() - lp.height - view.getTop();
		Animation move = new TranslateAnimation(0, 0, 0, distance);
		move.setDuration(MOVE_DURATION);
		return move;
	}

	/**
	 * Moves the view down by its own height, out of sight below; for hiding it.
	 */
	public static Animation moveUpToDownAnimation(View view) {
		Animation move = new TranslateAnimation(0, 0, 0, view.getHeight());
		move.setDuration(MOVE_DURATION);
		return move;
	}

	/**
	 * Moves the view up by its own height, out of sight above; for hiding it.
	 */
	public static Animation moveDownToUpAnimation(View view) {
		Animation move = new TranslateAnimation(0, 0, 0, -view.getHeight());
		move.setDuration(MOVE_DURATION);
		return move;
	}

	/**
	 * Brings the view down from one own height above into its place; for showing it. The caller
	 * builds this while the view is still gone and has no height, so the distance is relative to
	 * the view's size, which is known once the animation starts.
	 */
	public static Animation moveUpToDownAnimationSelf(View view) {
		Animation move = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		move.setDuration(MOVE_DURATION);
		return move;
	}
}
