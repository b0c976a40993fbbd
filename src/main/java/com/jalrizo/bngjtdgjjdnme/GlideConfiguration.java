package com.jalrizo.bngjtdgjjdnme;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Configures Glide.
 */

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Four bytes per pixel with alpha, double RGB_565; Glide treats this as a preference.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
