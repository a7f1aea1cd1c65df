// Stand-in for the obfuscated Glide module interface (GlideModule) that GlideConfiguration
// implements; no served Glide holds these names. Only the member the app uses.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    /** Applies options to the builder before Glide is created. */
    void a(f_2 builder);
}
