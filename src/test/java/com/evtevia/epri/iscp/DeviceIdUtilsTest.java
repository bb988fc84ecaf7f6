/*
 * Checks DeviceIdUtils under Robolectric. The id must equal a name-based UUID of model, brand,
 * serial and Android id. With storage permissions it is written to .emmid and .sgri/udidcfg, and
 * later it is rebuilt from those files. Before each test, setUp fixes the Android id at "a1b2" and
 * marks external storage mounted.
 */
package com.evtevia.epri.iscp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdUtilsTest {
    private Application app;
    private File emmid;
    private File udidcfg;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = Environment.getExternalStorageDirectory();
        emmid = new File(sdcard, ".emmid");
        udidcfg = new File(sdcard, ".sgri/udidcfg");
    }

    @Test
    public void createUdidIsNameUuidOfLiveDeviceInfo() {
        // The fields are joined by "-" with an empty field before the Android id, so model M,
        // brand B and serial S give "M-B-S--a1b2".
        String name = Build.MODEL + "-" + Build.BRAND + "-" + Build.SERIAL + "--a1b2";
        assertEquals(UUID.nameUUIDFromBytes(name.getBytes()).toString(), DeviceIdUtils.createUDID(app));
        // A null context is expected to yield "" rather than an exception.
        assertEquals("", DeviceIdUtils.createUDID(null));
    }

    @Test
    public void givenDeviceInfoGivesSameIdAsLiveInfo() {
        assertEquals(DeviceIdUtils.createUDID(app),
                DeviceIdUtils.getUDID(app, Build.MODEL, Build.BRAND, Build.SERIAL, "a1b2"));
    }

    @Test
    public void stableIdIsSavedAndRebuiltFromSavedDeviceInfo() throws Exception {
        // Only this test grants storage access; the last test depends on files not being written
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = DeviceIdUtils.getUDID(app);
        assertEquals(DeviceIdUtils.createUDID(app), id);
        assertEquals(id, new String(Files.readAllBytes(emmid.toPath())));
        assertTrue(udidcfg.exists());

        // With .emmid gone the id comes back from udidcfg, not from the changed live info.
        assertTrue(emmid.delete());
        // Changing the Android id makes a freshly computed id differ, so the equal id below can
        // only come from the saved device info.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
        assertEquals(id, DeviceIdUtils.getUDID(app));
        // Recovering from udidcfg is expected to write .emmid again with the same id.
        assertEquals(id, new String(Files.readAllBytes(emmid.toPath())));
    }

    @Test
    public void withoutPermissionsOrContextNoFileIsWritten() {
        // Without granted permissions the id is still computed from live info, but neither file
        // may appear.
        assertEquals(DeviceIdUtils.createUDID(app), DeviceIdUtils.getUDID(app));
        assertFalse(emmid.exists());
        assertFalse(udidcfg.exists());
        assertEquals("", DeviceIdUtils.getUDID(null));
    }
}
