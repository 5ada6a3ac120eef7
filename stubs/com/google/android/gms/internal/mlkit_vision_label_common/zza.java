// Stand-in for the ML Kit internal helper that zzd calls (not served here): null becomes "", any other
// string comes back as it is.
package com.google.android.gms.internal.mlkit_vision_label_common;

public final class zza {
    public static String zza(String value) {
        return value == null ? "" : value;
    }
}
