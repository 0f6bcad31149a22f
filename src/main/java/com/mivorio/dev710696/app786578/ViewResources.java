package com.mivorio.dev710696.app786578;

public class ViewResources {
    public static class AspectRatioStyleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
