/*
 * Wraps a TaggedContentHandler bound to an Android Context and forwards checks to it. CheckMau
 * passes the assets and package name. CheckProcess gathers the app version, OS release and device
 * model and calls checkApp. CheckPkgName calls CheckInstalledTool on Android N and later. Results
 * come back as messages to the shared static mHandler, whose MsgHandler opens toastActivity with
 * the message's string and count.
 */
package web.apache.tlka;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import web.apache.sax.TaggedContentHandler;

public class BodyContentHandler {

    TaggedContentHandler tagHandler = null;
    Context context = null;
    public BodyContentHandler(Context context)
    {
        this.context = context;
        // Construct this on a thread with a Looper: the no-argument Handler constructor binds to
        // the current thread's Looper and throws without one. Each new instance replaces the
        // static mHandler.
        this.tagHandler = new TaggedContentHandler();
        mHandler = new MsgHandler();
    }

    public void CheckMau() {
        tagHandler.mau(context.getAssets(), context, context.getPackageName());
    }

    public void CheckProcess(int processFlag) {
        try {

            if (processFlag > 0) {
                String strVer;
                String buildVer = Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "(" + Build.BOOTLOADER + ")";
                String deviceModel = Build.MODEL;
                // A missing package raises NameNotFoundException, which is caught below, so no
                // check runs.
                if (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName == null) {
                    strVer = "null";
                } else {
                    strVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                }

                // This is true only below API 24, the same boundary at which CheckPkgName starts
                // doing work.
                boolean sysAppOK = Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N;

                tagHandler.checkApp(context.getAssets(), context, mHandler, context.getPackageManager(),
                        context.getPackageName(), context.getApplicationInfo().publicSourceDir, strVer,
                        3, 0, buildVer, deviceModel, processFlag, sysAppOK);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void CheckPkgName(String packageName) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            tagHandler.CheckInstalledTool(mHandler, packageName);
    }

    public static Handler mHandler = null;
    public class MsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = new Intent(context, toastActivity.class);
            // msg.obj must be a String; arg1 becomes the count toastActivity uses to pick its
            // message.
            intent.putExtra("pack", (String)msg.obj);
            intent.putExtra("count", msg.arg1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
