// Stand-in for the obfuscated Glide decode-format enum (DecodeFormat); no served Glide holds this
// name. Only the constant the app uses.
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888
}
