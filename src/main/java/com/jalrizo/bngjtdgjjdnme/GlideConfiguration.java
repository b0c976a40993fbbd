/*
 * Glide module that makes Glide prefer decoding images as ARGB_8888 and adds no components of its
 * own.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures Glide.
 */

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 keeps full colour and alpha at four bytes per pixel.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no custom loaders or decoders are registered.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
