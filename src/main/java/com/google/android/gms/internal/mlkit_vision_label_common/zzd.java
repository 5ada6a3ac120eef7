/*
 * Static helper that forwards a possibly null string to zza.zza.
 */
package com.google.android.gms.internal.mlkit_vision_label_common;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public final class zzd {
    /**
     * The nullable annotation lets callers pass null; the result is exactly what zza.zza returns.
     */
    public static String zza(@NullableDecl String str) {
        return zza.zza(str);
    }
}
