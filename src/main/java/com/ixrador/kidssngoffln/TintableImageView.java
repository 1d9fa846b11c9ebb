package com.ixrador.kidssngoffln;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An  ImageView which supports tinting.
 * */
public class TintableImageView extends ImageView {
    /**
     * Tint used with image
     */
    private ColorStateList tintList;

    /**
     * Mode to use tint color
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * Constructor
     * @param context Android context
     * @param attrs Attributes for element
     * */
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    /**
     * Constructor
     * @param context Android context
     * @param attrs Attributes for element
     * @param defStyle Id of style
     * */
    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * Applies tint to the image if it is loaded
     * */
    private void applyTint() {
        if (this.tintList != null) {
            // Picks the color for the current drawable state, or 0 (transparent) when no state
            // matches. The default mode, SRC_IN, keeps the drawable's alpha and replaces its
            // color.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    /**
     * Process attributes of XML to store them internally
     * @param context Context to use to process parameters
     * @param attrs Attributes in XML
     * @param defStyle Id of styling used if there is any and it should be processed
     * */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        // A missing resource leaves tintList unchanged, so the image stays untinted.
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                try {
                    int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                    // A resource id is resolved through AppCompatResources so that color state list
                    // resources also load on older platform versions. Otherwise the attribute is read
                    // as a plain color.
                    if (tintId != 0) {
                        this.tintList = AppCompatResources.getColorStateList(context, tintId);
                    } else {
                        this.tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                    }
                } finally {
                    // Recycled before applyTint, which reads only the stored tintList.
                    a.recycle();
                }
                this.applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // the image stays without tint
        }
    }

    /**
     * Sets tint to set the image destination to.
     *
     * @param tint Set of colors to use when changing the image.
     * @param tintMode Mode to use for tinting.
     */
    public final void setSupportImageTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;
        // The mode is stored even for a null tint, so a later tint uses it. A null tint removes
        // any existing filter.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    /**
     * Apply tint due to state has changed.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can give a different color after a state change, so other lists are
        // not reapplied.
        if (this.tintList != null && this.tintList.isStateful()) {
            this.applyTint();
        }
    }
}
