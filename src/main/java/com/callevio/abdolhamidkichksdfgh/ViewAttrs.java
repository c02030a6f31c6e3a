package com.callevio.abdolhamidkichksdfgh;

/**
 * The attribute sets that the app's custom views read by index.
 */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
