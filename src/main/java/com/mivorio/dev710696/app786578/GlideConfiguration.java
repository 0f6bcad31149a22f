package com.mivorio.dev710696.app786578;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 uses four bytes per pixel, and is a preference, not a guarantee.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
