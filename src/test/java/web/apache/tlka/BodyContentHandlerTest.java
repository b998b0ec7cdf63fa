/*
 * Tests BodyContentHandler's checks under Robolectric by draining worker-thread messages from the
 * main looper, capturing the started toastActivity intent and reading back its dialog. Tests that
 * reach the network run stubs/CheckServer.java as a separate JVM on port 8787. That JVM rereads
 * the list file at each request, so tests rewrite the file between calls. Its monthly user sets
 * live in that process, so each test starts with fresh counts once @After destroys it.
 */
package web.apache.tlka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BodyContentHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File list = new File("target/check-list.txt");
    /**
     * Stays null in tests that start no server, which stopServer allows.
     */
    private Process server;

    @After
    public void stopServer() {
        if (server != null) server.destroy();
    }

    private void startServer() throws Exception {
        // Runs the stub as a single-file source program with the JDK running the tests; inheritIO
        // puts its "uri -> answer" lines in the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CheckServer.java", "8787",
                list.getPath()).inheritIO().start();
        // Polls up to 100 times, 100 ms apart, until a connection succeeds; if none does, it still
        // returns, and the later checks then fail to reach the server.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", 8787)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    private void setId(String id) {
        // TaggedContentHandler reads ANDROID_ID anew in each checkApp and mau, so this must come
        // before the call that should report the id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Waits for the worker threads' messages; returns the activity that they started, or null. */
    private Intent started() throws Exception {
        // Up to 30 rounds of 100 ms, each running queued main-looper work such as Handler messages
        // before looking for a started activity; a test expecting null therefore waits about 3
        // seconds.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(100);
        }
        return null;
    }

    private AlertDialog show(Intent intent) {
        Robolectric.buildActivity(toastActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String shown(Intent intent) {
        return shadowOf(show(intent)).getMessage().toString();
    }

    @Test
    public void knownToolIsShownWithItsIdAndOkGoesHome() throws Exception {
        new BodyContentHandler(app).CheckPkgName("com.example.fine");
        assertNull(started());
        // Without this and the CheckMau read, the dialog would show udid's placeholder instead of
        // dev1.
        setId("dev1");
        new BodyContentHandler(app).CheckMau(); // reads the id that CheckPkgName then shows
        new BodyContentHandler(app).CheckPkgName("cn.maocai.gamekiller");
        Intent intent = started();
        assertEquals(toastActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<toastActivity> screen = Robolectric.buildActivity(toastActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Detected hacking App.\nPlease, delete it and re-try.\n\"cn.maocai.gamekiller\"\n#dev1",
                shadowOf(dialog).getMessage().toString());
        // After the neutral button, the test expects the activity finishing, a home intent once it
        // is destroyed, and this process killed.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void blankNameShowsNoDialog() {
        // A blank name with count 1 is expected to show no dialog, yet destroying the screen still
        // kills the process.
        ActivityController<toastActivity> screen = Robolectric.buildActivity(toastActivity.class,
                new Intent(app, toastActivity.class).putExtra("pack", " ").putExtra("count", 1)).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        screen.destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void checkProcessShowsWhatTheServerAnswers() throws Exception {
        setId("dev1");
        byte[] apk = Files.readAllBytes(Path.of(app.getApplicationInfo().publicSourceDir));
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(apk);
        // Builds the stub's "app <package> <version> <sha256>" line from the installed APK's
        // digest, formatted as TaggedContentHandler.sha256 does; the version is expected to arrive
        // as the text null.
        String registered = "app web.apache.tlka null " + String.format("%064x", new BigInteger(1, sha));
        Files.writeString(list.toPath(), registered + "\n");
        startServer();
        BodyContentHandler checker = new BodyContentHandler(app);
        checker.CheckProcess(1);
        // The stub answers fine and no listed tool is installed, so nothing is sent.
        assertNull(started());

        shadowOf(app.getPackageManager()).installPackage(tool("org.sbtools.gamehack"));
        shadowOf(app.getPackageManager()).installPackage(tool("cc.madkite.freedom"));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        checker.CheckProcess(1);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        // Two listed tools give count 2; the dialog is expected to name the first found, then "and
        // 1 other", then the device id.
        assertTrue(shown(started()).endsWith("\"org.sbtools.gamehack\" and 1 other\n#dev1"));

        // The APK stays registered, so the block line makes the stub answer blocked, which is sent
        // as count 2.
        Files.writeString(list.toPath(), registered + "\nblock dev1\n");
        checker.CheckProcess(1);
        assertEquals("You have been blocked by the system.", shown(started()));

        // A digest that differs from the APK's makes the stub answer tampered, sent as count 1.
        Files.writeString(list.toPath(), "app web.apache.tlka null " + "0".repeat(64) + "\n");
        checker.CheckProcess(1);
        assertEquals("This application may have been tampered or corrupted.", shown(started()));

        server.destroy();
        // Waiting for exit closes the port before the next call, so ask's IOException is caught
        // and also reported as tampered.
        server.waitFor();
        checker.CheckProcess(1);
        assertEquals("This application may have been tampered or corrupted.", shown(started()));
    }

    private static PackageInfo tool(String name) {
        // Only packageName is set because checkApp matches installed packages against TOOLS by
        // name alone.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }

    @Test
    public void checkMauCountsEachDeviceOnce() throws Exception {
        Files.writeString(list.toPath(), "");
        startServer();
        for (String id : new String[] {"dev1", "dev1", "dev2"}) {
            setId(id);
            int before = ShadowLog.getLogsForTag("TaggedContentHandler").size();
            new BodyContentHandler(app).CheckMau();
            // Waits up to 5 seconds for the worker's log line, so the three requests reach the
            // server in order.
            for (int i = 0; i < 50 && ShadowLog.getLogsForTag("TaggedContentHandler").size() == before; i++)
                Thread.sleep(100);
        }
        List<String> counts = ShadowLog.getLogsForTag("TaggedContentHandler").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        // The stub counts distinct ids per month and package: dev1 twice stays at 1, and dev2
        // raises it to 2.
        assertEquals(List.of("monthly active users: 1", "monthly active users: 1", "monthly active users: 2"), counts);
    }
}
