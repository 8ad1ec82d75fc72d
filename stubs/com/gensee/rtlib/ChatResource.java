/*
 * Stands in for the Gensee SDK's class of the same name (see README).
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
    /** The SDK loads its chat resources here; this project has no chat, so there is nothing to load. */
    public static void initChatResource(Context context) {
    }
}
