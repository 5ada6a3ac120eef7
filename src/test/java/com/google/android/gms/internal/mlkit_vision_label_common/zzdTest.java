/*
 * Checks with JUnit that zzd.zza turns null into an empty string and returns a non-null string
 * unchanged.
 */
package com.google.android.gms.internal.mlkit_vision_label_common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class zzdTest {
    @Test
    public void nullBecomesEmptyAndOtherStringsStay() {
        assertEquals("", zzd.zza(null));
        assertEquals("abc", zzd.zza("abc"));
    }
}
