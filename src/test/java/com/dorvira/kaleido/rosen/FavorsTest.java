/*
 * Robolectric tests of the smaller favors. Each favor is called by class name through
 * KaleidoWrapper. Inputs are put into the shadow engine, and outputs are read from engine values,
 * return codes and started intents. The tests cover app launching, the clipboard, exit, device ids
 * and the time zone, the locale, phone calls, image resizing, KAPI reflection with NFC foreground
 * dispatch, and vCard records.
 */
package com.dorvira.kaleido.rosen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;

import com.dorvira.kaleido.nfc.VCardRecord;
import com.dorvira.kaleido.rosen.skale.AppHost;
import com.dorvira.kaleido.rosen.skale.KaleidoWrapper;
import com.dorvira.kaleido.rosen.skale.ShadowKaleidoWrapper;
import com.pridaren.kutils.ResizeImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FavorsTest {
    private AppHost host;
    private ShadowKaleidoWrapper.Engine engine;
    private Application app;

    @Before
    public void start() {
        host = AppHost.start();
        engine = host.engine();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Return codes seen here: 1 for success, 0 for an unknown action or nothing to do, -999 for a
     * failed call.
     */
    private int launch(int action) {
        engine.ints.put("KEY_APP_ACTION_TO_DO", action);
        return KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.ApplicationLaunch");
    }

    private Intent started() {
        // Consumes the next started activity and returns null when there is none.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void applicationLaunchOpensBrowserSettingsAndApps() {
        engine.strings.put("KEY_BROWSER_URL", "example.org/page");
        assertEquals(1, launch(1));
        assertEquals("http://example.org/page", started().getDataString());
        engine.strings.put("KEY_BROWSER_URL", "");
        launch(1);
        assertEquals(ApplicationLaunch.DEFAULT_BROWSER_URL, started().getDataString());

        // A settings page name maps to its settings action. An unknown name opens the main
        // settings screen.
        engine.strings.put("KEY_APP_DOC", "wifi");
        assertEquals(1, launch(2));
        assertEquals("android.settings.WIFI_SETTINGS", started().getAction());
        engine.strings.put("KEY_APP_DOC", "unknown page");
        launch(2);
        assertEquals("android.settings.SETTINGS", started().getAction());

        engine.strings.put("QSVAR_APP_PACKAGE", "org.notes");
        engine.strings.put("QSVAR_APP_CLASS", "org.notes.Main");
        assertEquals(1, launch(0));
        assertEquals(new ComponentName("org.notes", "org.notes.Main"), started().getComponent());

        engine.strings.put("KEY_SYSTEMFAVOR_URI", "geo:0,0?q=Paris");
        assertEquals(1, launch(20));
        assertEquals("geo:0,0?q=Paris", started().getDataString());

        assertEquals(1, launch(10));
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));

        assertEquals(0, launch(99));
        assertNull(started());
    }

    @Test
    public void applicationLaunchFindsAnAppByItsLabel() {
        // Registers a launcher activity whose nonLocalizedLabel is the label used for matching.
        Intent main = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.notes";
        info.activityInfo.name = "org.notes.Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "org.notes";
        info.nonLocalizedLabel = "My Notes";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, info);

        // Matching ignores case and spaces, so "MYNOTES" finds "My Notes".
        for (String label : new String[]{"My Notes", "my notes", "MYNOTES"}) {
            engine.strings.put("KEY_APP_DOC", label);
            assertEquals(1, launch(0));
            assertEquals(new ComponentName("org.notes", "org.notes.Main"), started().getComponent());
        }
        engine.strings.put("KEY_APP_DOC", "Other app");
        assertEquals(0, launch(0));
        assertNull(started());
    }

    @Test
    public void applicationLaunchFallsBackWhenAnAppIsMissing() throws Exception {
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent that no installed activity resolves. Each action must therefore fall back
        // to an app that is installed.
        shadowOf(app).checkActivities(true);
        install("com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl");
        assertEquals(1, launch(13));
        assertEquals("com.htc.android.worldclock", started().getComponent().getPackageName());

        install("com.sonyericsson.android.camera", "com.sonyericsson.android.camera.CameraActivity");
        assertEquals(1, launch(12));
        assertEquals("com.sonyericsson.android.camera", started().getComponent().getPackageName());

        install("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail");
        assertEquals(1, launch(6));
        assertEquals("com.google.android.gm", started().getComponent().getPackageName());

        // nothing at all to open: the engine's call fails
        assertEquals(-999, launch(14));
    }

    /**
     * Registers both the activity and a MAIN/LAUNCHER filter, so launcher queries and explicit
     * starts resolve it.
     */
    private void install(String packageName, String className) throws Exception {
        ComponentName component = new ComponentName(packageName, className);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void clipboardSetsAndGetsTheTopTextItem() {
        String clipboard = "com.dorvira.kaleido.rosen.Clipboard";
        // An empty clipboard yields "".
        assertEquals("", KaleidoWrapper.javaCallForStringWithParameters(clipboard, new String[]{"CLIPBOARD_ACTION_GET_TOP_TEXT_ITEM"}));
        KaleidoWrapper.javaCallForStringWithParameters(clipboard, new String[]{"CLIPBOARD_ACTION_SET_TOP_TEXT_ITEM", "hello"});
        assertEquals("hello", KaleidoWrapper.javaCallForStringWithParameters(clipboard, new String[]{"CLIPBOARD_ACTION_GET_TOP_TEXT_ITEM"}));
        // no text to set: nothing changes
        assertEquals("", KaleidoWrapper.javaCallForStringWithParameters(clipboard, new String[]{"CLIPBOARD_ACTION_SET_TOP_TEXT_ITEM"}));
        // styled text copied by another app
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("x", new SpannableString("styled")));
        // Styled text is returned as its plain string.
        assertEquals("styled", KaleidoWrapper.javaCallForStringWithParameters(clipboard, new String[]{"CLIPBOARD_ACTION_GET_TOP_TEXT_ITEM"}));
    }

    @Test
    public void exitFinishesAndEndsTheProcess() {
        // A one-element array, because the anonymous class can only write to an effectively final
        // variable.
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything else, including restoring the old manager. checkExit
        // records the status and throws, so System.exit does not stop the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit trapped");
            }
        });
        try {
            KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.ExitFavor");
        } finally {
            System.setSecurityManager(previous);
        }
        // Exit status 0 is expected, with the activity already finishing.
        assertEquals(0, status[0]);
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void deviceIdsAndTimeGoToTheEngine() {
        // ANDROID_ID is what ends up under KEY_IMEI.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Reading the subscriber id relies on READ_PHONE_STATE being granted just before.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("208150000000001");
        // Build.SERIAL stays "unknown", as from Android 8
        ShadowBuild.setSerial("SER-42");
        // This zone is five and a half hours ahead of UTC, so the expected offset is 5 × 60 + 30 =
        // 330 minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));

        assertEquals(1, KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.ImeiFavor"));
        assertEquals(1, KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.ImsiFavor"));
        assertEquals(1, KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.SerialFavor"));
        assertEquals(1, KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.TimeFavor"));
        assertEquals("a1b2c3", engine.strings.get("KEY_IMEI"));
        assertEquals("208150000000001", engine.strings.get("KEY_IMSI"));
        assertEquals("SER-42", engine.strings.get("KEY_SERIAL"));
        assertEquals(330, (int) engine.ints.get("KEY_TIMEZONE_OFFSET"));
    }

    @Test
    public void localeGivesAndChangesTheLanguage() {
        // The default locale is JVM-wide, so it is set at the start and reset at the end.
        Locale.setDefault(Locale.ENGLISH);
        engine.strings.put("LOCALE_ACTION_TO_DO", "LANG");
        assertEquals("English", KaleidoWrapper.javaCallForObject("com.dorvira.kaleido.rosen.LocaleFavor"));

        engine.strings.put("LOCALE_ACTION_TO_DO", "LOCALE_UPDATE");
        engine.strings.put("LOCALE_DATAS", "fr_FR");
        assertEquals(1, (int) host.offMain(() -> KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.LocaleFavor")));
        assertEquals(Locale.FRANCE, Locale.getDefault());
        // The update changes both the JVM default locale and the activity's resource
        // configuration.
        assertEquals(Locale.FRANCE, host.activity.getResources().getConfiguration().getLocales().get(0));
        engine.strings.put("LOCALE_ACTION_TO_DO", "LANG");
        assertEquals("français", KaleidoWrapper.javaCallForObject("com.dorvira.kaleido.rosen.LocaleFavor"));
        StringBuffer csv = new StringBuffer();
        LocaleFavor.getLocaleAsCsv(host.activity, csv);
        // ç is percent-encoded as its two UTF-8 bytes, C3 and A7, and the line ends with a
        // newline.
        assertEquals("locale,fran%C3%A7ais\n", csv.toString());
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void callOutAsksThePermissionThenCalls() {
        String callOut = "com.dorvira.kaleido.rosen.CallOut";
        engine.strings.put("KEY_NUMBER_TO_CALL", "*123#");
        assertEquals(1, KaleidoWrapper.javaCall(callOut));
        // Without CALL_PHONE, the first call only requests the permission with this code.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().getAction());
        assertEquals(311212, shadowOf(host.activity).getLastRequestedPermission().requestCode);

        host.activity.onRequestPermissionsResult(311212, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // # becomes %23 in the tel: URI, where it would otherwise start a fragment.
        assertEquals("tel:*123%23", call.getDataString());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        engine.strings.put("KEY_NUMBER_TO_CALL", "0102030405");
        // With the permission already granted, the call starts directly.
        assertEquals(1, KaleidoWrapper.javaCall(callOut));
        assertEquals("tel:0102030405", started().getDataString());

        engine.strings.put("KEY_NUMBER_TO_CALL", "");
        // An empty number returns 0 and starts nothing.
        assertEquals(0, KaleidoWrapper.javaCall(callOut));
        assertNull(started());
    }

    @Test
    public void resizeImageScalesTheEnginePixels() {
        Bitmap source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // The 4 × 2 source is one colour with a single white pixel at (3, 1).
        source.eraseColor(0xFF102030);
        source.setPixel(3, 1, 0xFFFFFFFF);
        // ARGB_8888 uses 4 bytes per pixel: 4 × 2 × 4 = 32 bytes.
        ByteBuffer pixels = ByteBuffer.allocate(4 * 2 * 4);
        source.copyPixelsToBuffer(pixels);
        engine.bytes.put("KEY_RESIZE_IMAGE_G_PTR", pixels.array());
        engine.ints.put("KEY_RESIZE_SRC_WIDTH", 4);
        engine.ints.put("KEY_RESIZE_SRC_HEIGHT", 2);
        engine.ints.put("KEY_RESIZE_WIDTH", 2);
        engine.ints.put("KEY_RESIZE_HEIGHT", 1);

        assertEquals(1, KaleidoWrapper.javaCall(ResizeImage.class.getName()));
        ShadowKaleidoWrapper.Graphics scaled = engine.graphics.get("KEY_RESIZE_IMAGE_G");
        assertEquals(2, scaled.width);
        assertEquals(1, scaled.height);
        Bitmap result = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        result.copyPixelsFromBuffer(ByteBuffer.wrap(scaled.pixels));
        // The left output pixel comes from source columns 0 and 1, which hold no white, so it
        // keeps the base colour exactly.
        assertEquals(0xFF102030, result.getPixel(0, 0));
    }

    @Test
    public void kapiCallsByNameAndSwitchesNfcDispatch() {
        // Methods are called by reflection with boxed arguments: 255 gives "ff". A missing method
        // or class yields null instead of an exception.
        assertEquals("ff", KAPI.executeMethod("java.lang.Integer", "toHexString", 255));
        assertNull(KAPI.executeMethod("java.lang.String", "noSuchMethod"));
        assertNull(KAPI.executeMethod("no.such.Class", "valueOf", 1));

        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertNull(NfcAdapter.getDefaultAdapter(app));
        // With no NFC hardware there is no adapter, and enabling dispatch must not throw.
        KAPI_10.enableForegroundNFCDispatch(host.activity);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // The adapter exists only with both the hardware flag and the NFC feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        KAPI_10.enableForegroundNFCDispatch(host.activity);
        assertEquals(host.activity, shadowOf(adapter).getEnabledActivity());
        Intent tagIntent = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent();
        // The intent behind the dispatch PendingIntent carries exactly FLAG_ACTIVITY_SINGLE_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, tagIntent.getFlags());
        KAPI_10.disableForegroundNFCDispatch(host.activity);
        assertEquals(host.activity, shadowOf(adapter).getDisabledActivity());
    }

    @Test
    public void vCardRecordsAreRecognised() {
        NdefRecord card = NdefRecord.createMime("text/vcard", "BEGIN:VCARD\nFN:Ann\nEND:VCARD".getBytes(StandardCharsets.UTF_8));
        // A text/vcard MIME record is recognised and parsed back to its text. Plain-text and URI
        // records are not recognised.
        assertTrue(VCardRecord.isVCard(card));
        assertEquals("BEGIN:VCARD\nFN:Ann\nEND:VCARD", VCardRecord.parse(card).getDatas());
        assertFalse(VCardRecord.isVCard(NdefRecord.createMime("text/plain", "hello".getBytes(StandardCharsets.UTF_8))));
        assertFalse(VCardRecord.isVCard(NdefRecord.createUri("http://example.org")));
    }
}
