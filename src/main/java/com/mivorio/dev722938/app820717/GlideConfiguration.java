package com.mivorio.dev722938.app820717;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 keeps full colour and alpha per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
