package net.mivorio.dev605967.app689120;

/**
 * The app's view attributes, as the views read them.
 */
final class ViewAttrs {
    static final class Styleable {
        /** fit, heightRatio, relativeTo, widthRatio, in that index order. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
