/*
 * A LinearLayout that can fade itself out and then drop out of layout, and that keeps its
 * visibility across saved instance state. The constructor reads the duration attribute and loads
 * the fade animation once. hide() puts the duration and animationListener on that shared animation
 * and starts it, and when it ends the listener sets the view to GONE. onSaveInstanceState packs
 * the current visibility into SavedState after the superclass state, and onRestoreInstanceState
 * unpacks it in the same order and reapplies it.
 */
package com.bellatec.com;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

   	/**
   	 * Fade length in milliseconds, the unit Animation.setDuration takes in hide().
   	 */
   	private int duration = 300;
   	private boolean expanded = false;
   	private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs,R.styleable.SlidingPanel, 0, 0);    				
        // 300 is used when the attribute is absent, same as the field default.
        this.duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        attributes.recycle();
        // Loaded once here and reused by every hide() call.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Hiding only when the animation ends lets the fade play out visibly before the panel stops
     * taking space.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override public final void onAnimationStart(Animation animation) { }
        @Override public final void onAnimationRepeat(Animation animation) { }
        @Override public final void onAnimationEnd(Animation animation) 
			{
				setVisibility(View.GONE);
			}
    };

	/**
	 * Fades the panel out over the styleable's duration; animationListener then hides it.
	 */
	public void hide() {
		// Set on every call because the single animation instance is shared, so a changed duration
		// field takes effect on the next hide.
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
		startAnimation(fadeAnimation);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Only visibility is added, so a panel hidden by hide() stays GONE after the view's state
		// is restored.
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Parcelable built by onSaveInstanceState above.
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setVisibility(savedState.visibility);
	}

	static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: the superclass fields first, then the
         * visibility int.
         */
        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(this.visibility);
		}

        /**
         * Parcelable framework hook that rebuilds SavedState through the private Parcel
         * constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override public SavedState createFromParcel(Parcel source) {return new SavedState(source); }
            @Override public SavedState[] newArray(int size) {return new SavedState[size]; }
        };
    }

}
