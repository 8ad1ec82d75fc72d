/*
 * Stands in for the Gensee SDK's class of the same name (see README).
 */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
