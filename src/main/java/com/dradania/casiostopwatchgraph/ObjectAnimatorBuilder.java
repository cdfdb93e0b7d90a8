/*
 * Builds one Android Animator that plays a timeline of alpha, translation, scale and custom
 * property changes on a target object, and on any extra targets. Each add call turns a start time,
 * duration and easing into a start delay, duration and interpolator on a new ObjectAnimator, and
 * appends it to a shared list. The fade and cut calls also track the earliest alpha change, so
 * that build() knows whether the target must start hidden. build() clones the list into an
 * AnimatorSet that plays everything together, and wraps retargeted clones of that set when extra
 * targets were given.
 */
package com.dradania.casiostopwatchgraph;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class ObjectAnimatorBuilder {

	/**
	 * Multiplier on every start delay and duration; at 1 the given times pass to the animators
	 * unchanged, in milliseconds.
	 */
	private static final int SPEED = 1;

	/**
	 * Each constant returns a new interpolator instance on every call, so no two animators share
	 * one.
	 */
	public enum Easing {
		LINEAR() {
			@Override
			public Interpolator getInterpolator() {
				return (new LinearInterpolator());
			}
		},
		EASE_IN  {
			@Override
			public Interpolator getInterpolator() {
				return (new AccelerateInterpolator());
			}
		},
		EASE_OUT {
			@Override
			public Interpolator getInterpolator() {
				return (new DecelerateInterpolator());
			}
		},
		EASE_IN_OUT  {
			@Override
			public Interpolator getInterpolator() {
				return (new AccelerateDecelerateInterpolator());
			}
		};

		abstract Interpolator getInterpolator();
	};

	/**
	 * Target for a placeholder animator that changes nothing: animating its int property from 0 to
	 * 0 only uses up time.
	 */
	private static class DummyObject {
		// Setter for the "empty" property, called by ObjectAnimator via reflection
		@SuppressWarnings("unused")
		public void setEmpty(final int empty) {}
	}

	private final Object mTarget;
	private final Object[] mOthers;
	private final List<Animator> mAnimatorList;
	/**
	 * Start time of the earliest fade or cut added so far; MAX_VALUE means none yet, so the first
	 * such call always replaces it.
	 */
	private long mSetAlphaFirstTime = Long.MAX_VALUE;
	/**
	 * Whether the target is visible before its earliest alpha change: false if that change is a
	 * fade-in, true if it is a fade-out.
	 */
	private boolean mIsShownAtFirst = true;

	public ObjectAnimatorBuilder(final Object target, final Object... others) {
		mTarget = target;
		mOthers = others;
		mAnimatorList = new ArrayList<Animator>();
	}

	@SuppressLint("ObjectAnimatorBinding")
	private void addAnimator(final Animator animator, final long startTime, final long duration, final Easing easing) {
		// When the first animator starts later than 0, a placeholder starting at 0 with the same
		// duration is added ahead of it. For example, a first fadeIn at 500 for 200 gives the
		// placeholder (delay 0, duration 200) and then the fade (delay 500, duration 200). The
		// recursive call passes 0, so it does not recurse again.
		if (mAnimatorList.size() == 0 && 0 < startTime) {
			final ObjectAnimator emptyAnimator = ObjectAnimator.ofInt(new DummyObject(), "empty", 0, 0);
			addAnimator(emptyAnimator, 0, duration, easing);
		}
		animator.setStartDelay(SPEED * startTime);
		animator.setDuration(SPEED * duration);
		if (easing != null) {
			animator.setInterpolator(easing.getInterpolator());
		}
		mAnimatorList.add(animator);
	}

	/**
	 * A cut is a fade with zero duration and no easing, so alpha jumps straight to the end value.
	 */
	public void addCutInAnimation(final long time) {
		addFadeInAnimation(time, 0, null);
	}

	public void addCutOutAnimation(final long time) {
		addFadeOutAnimation(time, 0, null);
	}

	@SuppressLint("ObjectAnimatorBinding")
	public void addFadeInAnimation(final long time, final long duration, final Easing easing) {
		// Strict comparison: for fades at equal times, the one added first decides the initial
		// visibility. For example, fadeOut(100) then fadeIn(50) leaves the earliest time at 50 and
		// the target hidden at first.
		if (time < mSetAlphaFirstTime) {
			mSetAlphaFirstTime = time;
			mIsShownAtFirst = false;
		}
		final ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(mTarget, "alpha", 0.0f, 1.0f);
		addAnimator(fadeInAnimator, time, duration, easing);
	}

	@SuppressLint("ObjectAnimatorBinding")
	public void addFadeOutAnimation(final long time, final long duration, final Easing easing) {
		if (time < mSetAlphaFirstTime) {
			mSetAlphaFirstTime = time;
			mIsShownAtFirst = true;
		}
		final ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(mTarget, "alpha", 1.0f, 0.0f);
		addAnimator(fadeInAnimator, time, duration, easing);
	}

	public void addFloatAnimation(final long time, final long duration, final Easing easing, final String propertyName, final float startValue, final float endValue) {
		final PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofFloat(propertyName, startValue, endValue);
		final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mTarget, propertyValuesHolder);
		addAnimator(animator, time, duration, easing);
	}

	public void addIntAnimation(final long time, final long duration, final Easing easing, final String propertyName, final int startValue, final int endValue) {
		final PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofInt(propertyName, startValue, endValue);
		final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mTarget, propertyValuesHolder);
		addAnimator(animator, time, duration, easing);
	}

	@SuppressLint("ObjectAnimatorBinding")
	public void addScaleAnimation(final long time, final long duration, final Easing easing, final float startScale, final float endScale) {
		final PropertyValuesHolder propertyValuesHolderX = PropertyValuesHolder.ofFloat("scaleX", startScale, endScale);
		final PropertyValuesHolder propertyValuesHolderY = PropertyValuesHolder.ofFloat("scaleY", startScale, endScale);
		final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mTarget, propertyValuesHolderX, propertyValuesHolderY);
		addAnimator(animator, time, duration, easing);
	}

	@SuppressLint("ObjectAnimatorBinding")
	public void addTranslateXAnimation(final long time, final long duration, final Easing easing, final float toX) {
		final ObjectAnimator translateXAnimator = ObjectAnimator.ofFloat(mTarget, "translationX", 0.0f, toX);
		addAnimator(translateXAnimator, time, duration, easing);
	}

	@SuppressLint("ObjectAnimatorBinding")
	public void addTranslateXAnimation(final long time, final long duration, final Easing easing, final float fromX, final float toX) {
		final ObjectAnimator translateXAnimator = ObjectAnimator.ofFloat(mTarget, "translationX", fromX, toX);
		addAnimator(translateXAnimator, time, duration, easing);
	}

	@SuppressLint("ObjectAnimatorBinding")
	public void addTranslateYAnimation(final long time, final long duration, final Easing easing, final float toY) {
		final ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(mTarget, "translationY", 0.0f, toY);
		addAnimator(translateYAnimator, time, duration, easing);
	}

	@SuppressLint("ObjectAnimatorBinding")
	public void addTranslateYAnimation(final long time, final long duration, final Easing easing, final float fromY, final float toY) {
		final ObjectAnimator translateYAnimator = ObjectAnimator.ofFloat(mTarget, "translationY", fromY, toY);
		addAnimator(translateYAnimator, time, duration, easing);
	}

	@SuppressLint("ObjectAnimatorBinding")
	public Animator build() {
		// The added animators are cloned, so the builder's own list is never handed out and
		// build() can be called more than once.
		final List<Animator> animators = new ArrayList<Animator>(mAnimatorList.size() + 1);
		for (Animator added : mAnimatorList) {
			animators.add(added.clone());
		}
		// If the earliest alpha change is a fade-in after time 0, an instant animator is put first
		// that sets alpha to 0. With one value given, ObjectAnimator reads the start from the
		// property. This keeps the target hidden until its fade-in; at time 0 the fade-in itself
		// covers it.
		if (0 < mSetAlphaFirstTime && !mIsShownAtFirst) {
			final ObjectAnimator animator = ObjectAnimator.ofFloat(mTarget, "alpha", 0.0f);
			animator.setStartDelay(0);
			animator.setDuration(0);
			animators.add(0, animator);
		}

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(animators);

		// Each extra target gets a clone of the whole set, retargeted to it, and the original and
		// all clones play together in an outer set.
		if (mOthers != null && mOthers.length != 0) {
			List<Animator> animatorList = new ArrayList<Animator>(mOthers.length + 1);
			animatorList.add(animatorSet);
			for (Object target : mOthers) {
				final AnimatorSet clonedSet = animatorSet.clone();
				clonedSet.setTarget(target);
				animatorList.add(clonedSet);
			}
			animatorSet = new AnimatorSet();
			animatorSet.playTogether(animatorList);
		}
		return (animatorSet);
	}

	/**
	 * Builds a fresh set on every call, so repeated calls start independent copies.
	 */
	public void start() {
		build().start();
	}

}
