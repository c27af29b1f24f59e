package com.bellatec.com;

/**
 * The styleables that the views read, as aapt made them in R.
 */
final class Res
{
    static final class Styleable
    {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
