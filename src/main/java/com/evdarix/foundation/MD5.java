package com.evdarix.foundation;

import com.evdarix.lib.mlkc.utilities.general.KCMD5;

public class MD5 {
    /** Lower-case hex MD5 digest of the UTF-8 bytes of text: the library's KCMD5. */
    public static String encode(String text) {
        return KCMD5.encode(text);
    }
}
