/*
 * Stand-in for the Play Integrity client's IntegrityManagerFactory, compiled with the app. It hands
 * out a stand-in IntegrityManager whose tokens the stand-in server can check.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    /**
     * The context is not used; every manager signs tokens with the same shared stand-in key.
     */
    public static IntegrityManager create(Context context) {
        return new IntegrityManager();
    }
}
