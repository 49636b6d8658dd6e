package com.dorvira.kaleido.rosen.skale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KAndroidTest {

    @Test
    public void startStartsTheEngineAndFramesProcessItsMessages() {
        AppHost host = AppHost.start();
        ShadowKaleidoWrapper.Engine engine = host.engine();
        assertNotEquals(-1L, KAndroid.gMMI);
        assertEquals(KAndroid.gMMI, engine.handle);
        assertEquals("/data/data/fr.briberel.ascarconnect/files/channels/export/", engine.fsPrefix);
        assertEquals("||com.pridaren.IoBaseUserContext|idle.bin", engine.startMain);
        assertEquals(1, (int) engine.ints.get("KEY_ALLOW_SCREEN_DEVICE_ROTATION"));
        assertEquals("KEY_PORTRAIT_SCREEN", engine.strings.get("KEY_SCREEN_ORIENTATION"));
        assertEquals("0.0.15", engine.strings.get("SHELLAPP_VERSION"));
        assertTrue(host.activity.fView_openGL.getParent() != null);

        host.activity.mmi_inMessage(-1, 258, 43, 7);
        host.frame();
        assertTrue(engine.processed.contains("258/43/7"));
    }
}
