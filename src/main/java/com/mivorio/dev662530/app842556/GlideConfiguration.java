package com.mivorio.dev662530.app842556;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 uses four bytes per pixel, so a 100x100 image takes 40,000 bytes.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
