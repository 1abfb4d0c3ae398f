/*
 * Builds the two halves of a flip about the vertical axis between two screens. applyFirstRotation
 * turns a view away while pushing it back in depth, and hands DisplayNextView the fragment and key
 * so the swap happens once that half ends. applyLastRotation then turns the screen now visible
 * back toward the user. Rotate3dAnimation computes each frame from the angle range, the pivot and
 * the reverse flag.
 */
package com.garmevex.tonight.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.garmevex.tonight.R;
import com.garmevex.tonight.config.Constant;

/**
 * Flips between the hotel list and the map around the Y axis. The first half turns the current
 * screen edge-on and then lets DisplayNextView swap the fragments; the last half turns the newly
 * shown screen back to face the user.
 */
public class RotationHelper {
	private static final long DURATION = 300;
	private static final float DEPTH = 310f;

	private Fragment fragment;
	private int key;

	public RotationHelper(Fragment fragment, int key) {
		this.fragment = fragment;
		this.key = key;
	}

	public void applyFirstRotation(View view, float start, float end) {
		// The pivot is the view's centre as laid out when the animation starts; accelerating makes
		// the turn speed up toward edge-on.
		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, view.getWidth() / 2f, view.getHeight() / 2f, true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(fragment, key));
		view.startAnimation(rotation);
	}

	public void applyLastRotation(View view, float start, float end) {
		// Callers pass their own root right after hiding its container, so the container that has
		// just become visible (map for key 2, list for key 3) is turned instead. The root drops the
		// edge-on pose its first half left, so it faces the user when shown again.
		view.clearAnimation();
		if (!view.isShown() && fragment.getActivity() != null) {
			View shown = fragment.getActivity().findViewById(key == Constant.KEY_FIRST_CLOCKWISE ? R.id.map_fragment : R.id.list_fragment);
			if (shown != null) {
				view = shown;
			}
		}
		// The decelerating half starts fast where the first half ended and slows as the screen
		// comes to face the user.
		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, view.getWidth() / 2f, view.getHeight() / 2f, false);
		rotation.setInterpolator(new DecelerateInterpolator());
		view.startAnimation(rotation);
	}

	/**
	 * Turns a view about the vertical axis through (centerX, centerY), pushing it back in depth
	 * while turning away (reverse) or bringing it forward while turning back.
	 */
	static class Rotate3dAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private final float centerX;
		private final float centerY;
		private final boolean reverse;
		private Camera camera;

		Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, boolean reverse) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			this.centerX = centerX;
			this.centerY = centerY;
			this.reverse = reverse;
			setDuration(DURATION);
			// The first half holds its edge-on end until the fragments are swapped.
			setFillAfter(reverse);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The Camera is made here, which runs before the first frame, so applyTransformation
			// always has one.
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float t, Transformation trans) {
			// Angle and depth are linear in t; e.g. a first half from 0 to 90 degrees is at 45
			// degrees and DEPTH * 0.5 = 155 back when t = 0.5.
			float degrees = fromDegrees + (toDegrees - fromDegrees) * t;
			Matrix matrix = trans.getMatrix();
			// save and restore keep each frame's camera moves from adding up on the shared Camera.
			camera.save();
			camera.translate(0f, 0f, DEPTH * (reverse ? t : 1f - t));
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			// Moving the pivot to the origin before the camera matrix and back after it makes the
			// turn happen about (centerX, centerY) rather than the top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
