/*
 * Static init hook taking a Context; its body does no work.
 */
package com.zenbevio.ot;

import android.content.Context;

public class Initializer {
    public static void init(Context context) {

    }
}
