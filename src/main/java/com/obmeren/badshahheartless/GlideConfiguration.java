package com.obmeren.badshahheartless;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration that makes images decode as ARGB_8888.
 */

public class GlideConfiguration implements GlideModule {

    /**
     * Sets up the Glide configuration.
     *
     * @param builder The builder used to configure Glide
     */

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {

        // The constant names a preference, so a decoder may still use another format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(final Context context, final Glide glide) {
    }
}
