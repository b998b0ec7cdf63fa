package web.apache.sax;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

/**
 * Runs the checks of BodyContentHandler: the APK and the device at the check server named by the
 * asset check.properties, the app's monthly active use there, and known hacking tools on the
 * device. Each finding goes to the given Handler as a message that toastActivity shows.
 */
public class TaggedContentHandler {
    private static final String TAG = "TaggedContentHandler";
    /** Package names of well-known hacking and cheating tools. */
    private static final List<String> TOOLS = Arrays.asList("catch_.me_.if_.you_.can_",
            "cn.maocai.gamekiller", "org.sbtools.gamehack", "com.chelpus.lackypatch", "cc.madkite.freedom");
    /** This device's id as the last checkApp or mau read it; toastActivity's placeholder until then. */
    private static String udid = "00000000";

    /**
     * Reads the id on the calling thread, where the Context is used, and sends the request on a
     * worker thread. A failure is only logged, and no Handler hears of it.
     */
    public void mau(final AssetManager assets, Context context, final String packageName) {
        // readId also stores the id in udid, so a later CheckInstalledTool reports this id.
        final String id = readId(context);
        new Thread(() -> {
            try {
                Log.i(TAG, "monthly active users: " + ask(assets, "mau?pkg=" + enc(packageName) + "&id=" + enc(id)));
            } catch (IOException e) {
                Log.e(TAG, "mau not counted", e);
            }
        }).start();
    }

    /**
     * Reports the APK's SHA-256 with the other values to the check server on a worker thread.
     * Sends count 1 when it is tampered or the check fails, 2 when the device is blocked, and
     * when it is fine and sysAppOK is set, the installed known tools as "pkg#id/pkg#id...".
     */
    public void checkApp(final AssetManager assets, Context context, final Handler handler, final PackageManager pm,
                         final String packageName, final String sourceDir, final String version, int arg1, int arg2,
                         final String buildVer, final String deviceModel, final int processFlag, final boolean sysAppOK) {
        final String id = readId(context);
        new Thread(() -> {
            String answer;
            try {
                answer = ask(assets, "check?pkg=" + enc(packageName) + "&ver=" + enc(version) + "&sha=" + sha256(sourceDir)
                        + "&build=" + enc(buildVer) + "&model=" + enc(deviceModel) + "&flag=" + processFlag + "&id=" + enc(id));
            } catch (Exception e) {
                Log.e(TAG, "check failed", e);
                // Any failure counts as tampering. This covers a missing asset, no server, an
                // unreadable APK or an empty answer, and it sends count 1.
                answer = "tampered";
            }
            // Any answer other than "fine" or "blocked", including unexpected server text, is
            // treated as tampered.
            if (!answer.equals("fine")) {
                handler.obtainMessage(0, answer.equals("blocked") ? 2 : 1, 0, "appsolid").sendToTarget();
            } else if (sysAppOK) {
                StringBuilder found = new StringBuilder();
                int count = 0;
                for (PackageInfo info : pm.getInstalledPackages(0)) {
                    if (TOOLS.contains(info.packageName))
                        found.append(count++ > 0 ? "/" : "").append(info.packageName).append('#').append(id);
                }
                // When no tool is found, no message is sent.
                if (count > 0)
                    handler.obtainMessage(0, count, 0, found.toString()).sendToTarget();
            }
        }).start();
    }

    /**
     * Only an exact package name matches. The id is the one from the last readId in this process,
     * or "00000000" if there was none.
     */
    public void CheckInstalledTool(Handler handler, String packageName) {
        if (TOOLS.contains(packageName))
            handler.obtainMessage(0, 1, 0, packageName + "#" + udid).sendToTarget();
    }

    private static String readId(Context context) {
        return udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String enc(String value) throws IOException {
        // UnsupportedEncodingException is an IOException, which is why the callers only need to
        // handle IOException.
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String sha256(String path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file. A read of 0 cannot happen with a non-empty
            // buffer.
            for (int n; (n = in.read(buffer)) > 0; )
                digest.update(buffer, 0, n);
        }
        // Signum 1 keeps the number non-negative, and %064x restores leading zero bytes. The
        // result is always 64 lowercase hex digits, the same format the server's list uses.
        return String.format("%064x", new BigInteger(1, digest.digest()));
    }

    /** Sends one request to the check server and returns the first line of its answer. */
    private static String ask(AssetManager assets, String query) throws IOException {
        // The asset is read again on every request, so its values are never cached.
        Properties settings = new Properties();
        try (InputStream in = assets.open("check.properties")) {
            settings.load(in);
        }
        // The query is appended directly to "server", so that value must end where a path may
        // follow. A missing key gives "null" plus the query, which throws MalformedURLException.
        try (Scanner answer = new Scanner(new URL(settings.getProperty("server") + query).openStream(), "UTF-8")) {
            // An empty body throws NoSuchElementException, which checkApp catches as a failure.
            return answer.nextLine();
        }
    }
}
