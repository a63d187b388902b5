/*
 * Robolectric tests of MainActivity, run against the stub SDKs. What the activity did is read from
 * three places: the Log tags the stubs write, the shadow activity's started intents and permission
 * requests, and files in a temporary folder. The stub ad answers through the main looper, so tests
 * call idle() before reading the messages sent to Unity. Checks run in call order, since the log
 * lists keep the order of the calls.
 */
package com.tencent.guandansy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.gcloud.plugin.PluginUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test gets a fresh directory, deleted afterwards; the APK files are written there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * The Unity stub logs each UnitySendMessage as "Object.Method(message)", so this is the list
     * of messages the game would receive, in order.
     */
    private static List<String> unity() {
        return logs("Unity");
    }

    /**
     * Runs everything posted to the main looper, including the stub ad's load and show callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() drives create, start, post-create, resume and visible, so the activity is fully
     * running when returned.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchRegistersObserversAndReadiesAds() {
        MainActivity activity = launch();
        List<String> gcloud = logs("GCloudAppLifecycle");
        assertTrue(gcloud.contains("addObserverByName com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle"));
        assertTrue(gcloud.contains("addObserverByName com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle"));
        // Index 2 requires that both observers are registered before onCreate is dispatched to
        // GCloud.
        assertTrue(gcloud.get(2).startsWith("onCreate(MainActivity"));
        activity.LoadAdReward("1001", "wx", "app", "open", "uid");
        idle();
        assertEquals(Arrays.asList("AdBehaviour.OnNotifyRewardAdLoadSucc(1001)"), unity());
    }

    /** GCloud whose loader fails, while the native library is absent too. */
    @Implements(PluginUtils.class)
    public static class ShadowFailingPluginUtils {
        /**
         * Replaces the stub's loadLibrary, which catches the error, with one that throws it for
         * every library.
         */
        @Implementation
        protected static void loadLibrary(String name) {
            throw new UnsatisfiedLinkError(name);
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the shadow to the stub class, which lies outside
     * the packages it instruments by default.
     */
    @Test
    @Config(shadows = ShadowFailingPluginUtils.class, instrumentedPackages = "com.tencent.gcloud.plugin")
    public void launchSurvivesAbsentPlugins() {
        launch();
        // The launch must not throw when every library load fails, and onCreate must still reach
        // GCloud.
        assertTrue(logs("GCloudAppLifecycle").get(2).startsWith("onCreate(MainActivity"));
    }

    @Test
    public void deepLinkSendsQueryOnColdAndWarmStart() {
        launch();
        // A launch without data sends nothing to Unity.
        assertTrue(unity().isEmpty());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("guandansy://open?room=7"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        // The cold start delivers the query "room=7" from its launch intent; newIntent on the
        // running activity delivers "room=8".
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("guandansy://open?room=8")));
        assertEquals(Arrays.asList("AppMain.ReceiveIOSMessage(room=7)", "AppMain.ReceiveIOSMessage(room=8)"), unity());
    }

    @Test
    public void lifecycleReachesGCloud() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent());
        controller.get().onActivityResult(3, 0, null);
        controller.get().onRequestPermissionsResult(1125, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        controller.pause().stop().restart().destroy();
        // The log lines are joined so that each event can be found anywhere by substring.
        String all = String.join("\n", logs("GCloudAppLifecycle"));
        for (String event : new String[]{"onCreate(", "onStart()", "onResume()", "onNewIntent(", "onActivityResult(3, 0, null)",
                "onRequestPermissionsResult(1125, [android.permission.CAMERA], [0])", "onPause()", "onStop()",
                "onRestart()", "onDestroy()"}) {
            assertTrue(event, all.contains(event));
        }
    }

    @Test
    public void rewardAdLoadThenShowReportsExposeAndReward() {
        MainActivity activity = launch();
        activity.LoadAdReward("1001", "qq", "app", "open", "uid");
        idle();
        activity.ShowAdReward("1");
        idle();
        assertEquals(Arrays.asList("AdBehaviour.OnNotifyRewardAdLoadSucc(1001)",
                "AdBehaviour.OnNotifyRewardAdExpose(1001)", "AdBehaviour.OnNotifyIsCompleteRewardAd(true)"), unity());
        // Shown once: a second show has nothing to play.
        activity.ShowAdReward("1");
        idle();
        // The stub marks the ad shown when it is played, so the second show finds nothing usable
        // and reports the placement as having no ad.
        assertEquals("AdBehaviour.OnNotifyNoRewardAd(1001)", unity().get(3));
        // A later showing closed with no reward callback after it reports false.
        AdReward.Instance.onADShow();
        AdReward.Instance.onADClose();
        assertEquals("AdBehaviour.OnNotifyIsCompleteRewardAd(false)", unity().get(5));
    }

    @Test
    public void loadedUnshownAdIsReusedWithoutNewRequest() {
        MainActivity activity = launch();
        activity.LoadAdReward("1001", "other", "app", "open", "uid");
        idle();
        activity.LoadAdReward("1001", "other", "app", "open", "uid");
        idle();
        assertEquals(Arrays.asList("AdBehaviour.OnNotifyRewardAdLoadSucc(1001)",
                "AdBehaviour.OnNotifyRewardAdLoadSucc(1001)"), unity());
        // The second load answers success without a second loadAD on the stub, so the loaded but
        // unshown ad is reused.
        assertEquals(1, logs("TangramRewardAD").stream().filter(m -> m.startsWith("loadAD")).count());
    }

    @Test
    public void showWithoutUsableAdReportsNoRewardAd() {
        MainActivity activity = launch();
        // With nothing ever loaded, the report carries an empty placement.
        activity.ShowAdReward("0");
        idle();
        activity.LoadAdReward("1002", "wx", "app", "open", "uid");
        idle();
        // Expired from one second before the expiry timestamp on.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30).minusSeconds(1));
        activity.ShowAdReward("0");
        idle();
        assertEquals(Arrays.asList("AdBehaviour.OnNotifyNoRewardAd()", "AdBehaviour.OnNotifyRewardAdLoadSucc(1002)",
                "AdBehaviour.OnNotifyNoRewardAd(1002)"), unity());
    }

    @Test
    public void adErrorReportsLoadFail() {
        MainActivity activity = launch();
        // Started before any of them finishes: each result goes to its own placement.
        activity.LoadAdReward("1001", "wx", "app", "open", "uid");
        // An empty placement id makes the stub fail with error 4001. All three loads are posted in
        // order, so the failure lands between the two successes.
        activity.LoadAdReward("", "wx", "app", "open", "uid");
        activity.LoadAdReward("1002", "wx", "app", "open", "uid");
        idle();
        assertEquals(Arrays.asList("AdBehaviour.OnNotifyRewardAdLoadSucc(1001)",
                "AdBehaviour.OnNotifyRewardAdLoadFail()", "AdBehaviour.OnNotifyRewardAdLoadSucc(1002)"), unity());
    }

    /**
     * The archive has one entry, three bytes long, and no comment, so its End of Central Directory
     * record is exactly the last 22 bytes.
     */
    private static byte[] zip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** A zip with an APK Signing Block, holding one signature-like pair, before its central directory. */
    private static byte[] signedZip() throws Exception {
        ByteBuffer zip = ByteBuffer.wrap(zip()).order(ByteOrder.LITTLE_ENDIAN);
        int eocd = zip.limit() - 22;
        // The central directory offset is stored 16 bytes into the End of Central Directory
        // record.
        int cd = zip.getInt(eocd + 16);
        byte[] value = "SIGNED-PART".getBytes(StandardCharsets.US_ASCII);
        // The size counts the pair's 8-byte length, 4-byte ID and 11-byte value, plus the closing
        // 8-byte size and 16-byte magic: 8+4+11+24 = 47. The leading size field is not counted, so
        // 55 bytes are inserted.
        long size = 8 + 4 + value.length + 24;
        ByteBuffer out = ByteBuffer.allocate(zip.limit() + (int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes just before the central directory, in this layout: size, pair length 15,
        // ID, value, size again, magic. The central directory and End of Central Directory record
        // follow unchanged.
        out.put(zip.array(), 0, cd).putLong(size).putLong(4 + value.length).putInt(0x7109871a).put(value)
                .putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII))
                .put(zip.array(), cd, zip.limit() - cd);
        // The central directory moved by 55 bytes, so the offset stored in the End of Central
        // Directory record is raised to match.
        out.putInt(out.limit() - 22 + 16, cd + (int) size + 8);
        return out.array();
    }

    /**
     * ISO-8859-1 maps every byte to one char, so ASCII text can be found by contains() anywhere in
     * binary data.
     */
    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void updateChannelInfoWritesChannelIntoApk() throws Exception {
        MainActivity activity = launch();
        File plain = tmp.newFile("plain.apk");
        Files.write(plain.toPath(), zip());
        File signed = tmp.newFile("signed.apk");
        Files.write(signed.toPath(), signedZip());
        // Each file is written twice, so the second channel must replace the first rather than be
        // added beside it.
        for (String channel : new String[]{"channel-1", "channel-2"}) {
            activity.UpdateChannelInfo(plain.getPath(), channel);
            activity.UpdateChannelInfo(signed.getPath(), channel);
        }
        try (ZipFile zip = new ZipFile(plain)) {
            assertEquals("channel-2", zip.getComment());
            // Reading the entry back at three bytes shows the archive is still valid after the
            // rewrite.
            assertEquals(3, zip.getEntry("classes.dex").getSize());
        }
        try (ZipFile zip = new ZipFile(signed)) {
            // In the signed file the channel goes into the signing block, so the archive comment
            // stays empty.
            assertNull(zip.getComment());
            assertEquals(3, zip.getEntry("classes.dex").getSize());
        }
        String content = text(signed);
        assertTrue(content.contains("SIGNED-PART") && content.contains("channel-2"));
        assertFalse(content.contains("channel-1"));
        // Not a zip: printed, the file left as it was.
        File broken = tmp.newFile("broken.apk");
        Files.write(broken.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
        // Must not throw; the file has no End of Central Directory record, so nothing is written.
        activity.UpdateChannelInfo(broken.getPath(), "channel-3");
        assertEquals("no zip", text(broken));
    }

    @Test
    public void installApkStartsInstallerWithContentUri() throws Exception {
        MainActivity activity = launch();
        File apk = tmp.newFile("game.apk");
        activity.InstallApk(apk.getPath());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        // The installer gets a content URI under this FileProvider authority and the read grant
        // flag, rather than a file path.
        assertEquals("com.tencent.guandansy.path.fileprovider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try {
            // The test expects a missing file to raise IllegalArgumentException out of InstallApk.
            activity.InstallApk(new File(tmp.getRoot(), "missing.apk").getPath());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void permissionChecksAnswerZeroOnlyWhenGranted() {
        MainActivity activity = launch();
        // -1 and 0 are Android's PERMISSION_DENIED and PERMISSION_GRANTED.
        assertEquals(-1, activity.CheckRecordAudioPremission());
        assertEquals(-1, activity.CheckCameraPremission());
        assertEquals(-1, activity.CheckExternalStoragePremission());
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(0, activity.CheckRecordAudioPremission());
        assertEquals(0, activity.CheckCameraPremission());
        assertEquals(0, activity.CheckExternalStoragePremission());
    }

    /**
     * Looks only at the most recent request, which holds exactly one permission.
     */
    private static void assertRequested(MainActivity activity, String permission, int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        assertEquals(requestCode, request.requestCode);
    }

    @Test
    public void permissionRequestsAskOnlyForWhatIsNotGranted() {
        MainActivity activity = launch();
        activity.GetCameraPremission();
        assertRequested(activity, Manifest.permission.CAMERA, 1125);
        activity.GetExternalStoragePremission();
        assertRequested(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 1126);
        activity.GetRecordAudioPremission();
        // Record audio and install packages share request code 1124; camera uses 1125 and storage
        // 1126.
        assertRequested(activity, Manifest.permission.RECORD_AUDIO, 1124);
        activity.GetInsatllPackagePremission();
        assertRequested(activity, Manifest.permission.INSTALL_PACKAGES, 1124);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.GetCameraPremission();
        // Once camera is granted, GetCameraPremission makes no request, so the last request is
        // still the install-packages one.
        assertRequested(activity, Manifest.permission.INSTALL_PACKAGES, 1124);
    }

    @Test
    public void recordShowDialogSettingOpensAppSettings() {
        MainActivity activity = launch();
        activity.RecordShowDialogSetting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The URI is the "package" scheme with the app's package name, as
        // RecordPermission.goToSetting builds it.
        assertEquals(Uri.parse("package:com.tencent.guandansy"), intent.getData());
    }
}
