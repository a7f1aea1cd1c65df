// Stand-in for the obfuscated Glide builder (GlideBuilder); no served Glide holds this name.
// Only the member the app uses: the decode format it sets.
package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

public class f_2 {
    /** The decode format asked for; null until a module sets one. */
    public a_2 g;
}
