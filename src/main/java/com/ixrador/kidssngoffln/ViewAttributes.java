package com.ixrador.kidssngoffln;

/**
 * The attribute arrays that the custom views read, from res/values/attrs.xml.
 */
final class ViewAttributes {
    static final class Styleables {
        /** Index 0: duration. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** Index 0: tint. */
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
