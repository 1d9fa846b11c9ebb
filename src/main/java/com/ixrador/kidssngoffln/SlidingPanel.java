package com.ixrador.kidssngoffln;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * LinearLayout panel with a default animation duration of 300 ms.
 * */
public class SlidingPanel extends LinearLayout{
    private int duration = 300;

    private boolean hidden = false;

    private Animation fadeAnimation = null;

    /**
     * Constructor
     * @param context Android Context
     * @param attrs XmlAttributes
     * */
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // When the duration attribute is absent the value falls back to 300 ms, matching the
        // field's default.
        this.duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray goes back to the pool here and must not be read after this line.
        a.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Saved state for this {@link View}.
     * */
    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Creates a new instance.
         * */
        SavedState(Parcel source) {
            // The parent state is read first, so the reads follow the same order as the writes in
            // writeToParcel.
            super(source);
            this.visibility = source.readInt();
        }

        /**
         * Writes object to a {@link Parcel}.
         * @param dest Parcel to write information to
         * @param flags OPTIONAL: flags for parcel
         * */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the parent's data, so the constructor can read it back in the same
            // order.
            dest.writeInt(this.visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        public void onAnimationEnd(Animation animation)
        {
            // The panel is hidden only once the animation has finished, so the animation stays
            // visible. GONE also frees its layout space.
            setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation){}

        public void onAnimationStart(Animation animation){}
    };
}
