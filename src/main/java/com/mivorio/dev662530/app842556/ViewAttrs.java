package com.mivorio.dev662530.app842556;

/** The attribute sets the app's own views read from XML (declared in res/values/attrs.xml). */
public class ViewAttrs {
    public static class Styleable {
        /** adjust, heightRatio, targetView, widthRatio: the indexes AspectRatioImageView reads. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
