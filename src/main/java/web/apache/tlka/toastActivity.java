/*
 * Shows a non-cancelable alert built from the "pack" and "count" extras, and ends the app once the
 * activity is destroyed. A pack value of "appsolid" selects one of two fixed messages by count.
 * Any other value is parsed as name#id segments separated by '/', naming the first detected
 * package and how many others there are. Text is chosen for Korean, Japanese, Chinese (second
 * branch only) or English by exact match on the default locale.
 */
package web.apache.tlka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

public class toastActivity extends Activity {
    private AlertDialog alert = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAlert(getIntent().getExtras().getString("pack"),
                getIntent().getExtras().getInt("count"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog first keeps its window from leaking. Then the home screen is
        // brought up and the process killed, so any destruction of this activity ends the app,
        // including the finish from the OK button.
        if (alert != null) alert.dismiss();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    void showAlert(String detectedpackname, int count)
    {
        // A blank name shows no dialog, leaving the activity open with nothing on screen.
        if (!detectedpackname.trim().isEmpty()) {
            alert = new AlertDialog.Builder(toastActivity.this).create();
            alert.setCancelable(false);
            // The neutral OK button is the only way out, because cancel and outside touches are
            // disabled.
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            alert.setCanceledOnTouchOutside(false);
            String alert_str = "";
            if (detectedpackname.trim().equals("appsolid")) {
                switch (count) {
                    case 1:
                        // This compares full locale strings, so only ko_KR matches here; a plain
                        // "ko" locale falls back to English.
                        if (Locale.getDefault().toString()
                                .equals(Locale.KOREA.toString()))
                            alert_str = "위변조 탐지 혹은 실행에 실패했습니다. 종료됩니다.";
                        else if (Locale.getDefault().toString()
                                .equals(Locale.JAPAN.toString()))
                            alert_str = "偽変造が検出されたか、実行に失敗しました。終了します。";
                        else
                            alert_str = "This application may have been tampered or corrupted.";
                        break;
                    case 2:
                        if (Locale.getDefault().toString()
                                .equals(Locale.KOREA.toString()))
                            alert_str = "시스템에서 사용자를 차단하였습니다.";
                        else if (Locale.getDefault().toString()
                                .equals(Locale.JAPAN.toString()))
                            alert_str = "システムからユーザーをブロックしました。";
                        else
                            alert_str = "You have been blocked by the system.";
                        break;
                }
                // Counts other than 1 or 2 leave the text empty, so no dialog appears.
                if (!alert_str.trim().isEmpty()) {
                    alert.setMessage(alert_str);
                    alert.show();
                }
            } else {
                Log.i("appsolid", "detectedpackname: " + detectedpackname);
                String[] segments = detectedpackname.split("/");
                // The shown count is the larger of the segment count and the passed count; for
                // "com.a#X1/com.b#Y2" with count 1, co is 2.
                int co = Math.max(segments.length, count);
                String[] nameAndId = segments[0].split("#");
                String udid = "#00000000";
                String packname = "some.thing.wrong";
                // Without a '#' in the first segment, the fallback name and id are kept; with one,
                // "com.a#X1" gives packname "com.a" and udid "#X1".
                if (nameAndId.length > 1) {
                    packname = nameAndId[0];
                    udid = nameAndId[1];
                    udid = "#" + udid;
                }
                if (co != 0 && packname != null && !packname.trim().isEmpty()) {
                    if (Locale.getDefault().toString()
                            .equals(Locale.KOREA.toString())) {
                        alert_str = "해킹앱이 감지되었습니다.\n삭제 후 다시 시도하시기 바랍니다.";
                        // With co 2, this adds the quoted first package name on a new line,
                        // followed by the "others" suffix for the remaining one.
                        alert_str += co > 0 ? "\n\"" + packname + "\"" : "";
                        alert_str += co > 1 ? " 외 " + (co - 1) + "개" : "";
                    }
                    else if (Locale.getDefault().toString()
                            .equals(Locale.CHINA.toString()))
                    {
                        alert_str = "检测到您的设备安装了第三方外挂软件, 请删除软件后再运行游戏.";
                        alert_str += co > 0 ? "\n\"" + packname + "\"" : "";
                        alert_str += co > 1 ? "和" + (co-1) + "个程序" : "";
                    }
                    else if (Locale.getDefault().toString()
                            .equals(Locale.JAPAN.toString())) {
                        alert_str = "ハッキングアプリが検出されました。\nアンインストール後、再度実行してください。";
                        alert_str += co > 0 ? "\n\"" + packname + "\"" : "";
                        alert_str += co > 1 ? " ほか" + (co-1) + "件" : "";
                    }
                    else {
                        alert_str = "Detected hacking App.\nPlease, delete it and re-try.";
                        alert_str += co > 0 ? "\n\"" + packname + "\"" : "";
                        // The plural 's' is added only when there is more than one other: co 3
                        // gives " and 2 others", co 2 gives " and 1 other".
                        alert_str += co > 1 ? " and " + (co - 1) + " other" + (co - 1 > 1 ? "s" : "") : "";
                    }
                    // The id is appended on its own last line in every locale, after the localized
                    // text.
                    alert_str = alert_str + "\n" + udid;
                    if (!alert_str.trim().isEmpty()) {
                        alert.setMessage(alert_str);
                        alert.show();
                    }
                }
            }
        }
    }
}
