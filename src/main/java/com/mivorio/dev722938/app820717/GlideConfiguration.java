/*
 * Glide module that tells Glide to prefer ARGB_8888 when decoding images, which keeps alpha and
 * full colour at four bytes per pixel.
 */
package com.mivorio.dev722938.app820717;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no components are added beyond Glide's defaults.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
