package com.obmeren.badshahheartless;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide configuration that makes images decode as ARGB_8888.
 */

public class GlideConfiguration implements a {

    /**
     * Sets up the Glide configuration.
     *
     * @param builder The builder used to configure Glide
     */

    @Override
    public final void a(final f_2 builder) {

        // The constant names a preference, so a decoder may still use another format.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
