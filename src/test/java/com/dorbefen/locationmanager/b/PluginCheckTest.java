/*
 * Asserts, through the class a, four things: a.a() returns the same object twice; after
 * plugins.a(context, a.c) TSConfig reports a.c; the one-argument check then returns false; and
 * passing an unrelated JSON object leaves a ClassNotFoundException in the log rather than
 * throwing.
 */
package com.dorbefen.locationmanager.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginCheckTest {
    @Test
    public void pluginIsRecordedThenRefusedAndAnUnknownClassIsLogged() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        a plugins = a.a();
        assertSame(plugins, a.a());

        plugins.a(context, a.c);
        assertEquals(a.c, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(plugins.a(context));

        plugins.a(context, new JSONObject("{\"x\": 1}"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("ClassNotFoundException")));
    }
}
