package com.obmeren.badshahheartless;

/**
 * The custom views' attribute sets, as generated into R.styleable from res/values/attrs.xml.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
