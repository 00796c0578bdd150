package com.imoplushd.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.selsafen.ui2.CallLandingActivity;
import com.selsafen.ui2.LoginActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.generic.AppConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: runs the app under Robolectric as a phone would (see Phone), from the launcher entry.
 * With -Dopcode, -Duser and -Dpassword it fills in the login form and presses Submit; with
 * -Dnumber=N1,N2,... it then dials each number and ends each call that connects, once the account
 * is registered. It ends on whatever screen the app shows: a PNG of every screen it reaches, with
 * the dialog on top, goes to -Dscreenshot.dir (target/screenshots).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    private static final File DIR = new File(System.getProperty("screenshot.dir", "target/screenshots"));
    private int shots;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String input(String name) {
        String value = System.getProperty(name, "");
        return value.startsWith("${") ? "" : value;
    }

    /** The message of the dialog that the app shows, other than a progress dialog; null when none. */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog ? null
                : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** No AsyncTask of the app's is running or waiting. */
    private static boolean backgroundDone() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    private void png(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View box = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
            box.draw(canvas);
        }
        DIR.mkdirs();
        File file = new File(DIR, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        String message = dialogMessage();
        System.out.println("screen: " + file + (toast != null ? "  (toast: " + toast + ")" : "")
                + (message != null ? "  (dialog: " + message + ")" : ""));
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        LoginActivity login = phone.launch();
        if (input("opcode").isEmpty()) {
            png(login, "login");
            return;
        }
        Phone.type(login, R.id.opTxt, input("opcode"));
        Phone.type(login, R.id.username, input("user"));
        Phone.type(login, R.id.password, input("password"));
        login.findViewById(R.id.opButton).performClick();
        phone.settle(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null || dialogMessage() != null);
        if (!login.isFinishing()) {
            png(login, "login");
            return;
        }
        MainActivity main = phone.waitFor(MainActivity.class);
        // registration has answered and the balance request has ended, whether or not it gave one
        phone.settle(() -> !Phone.status().equals(AppConfig.connectingText) && backgroundDone());
        phone.settle(() -> true);
        png(main, "main");
        if (!"Registered".equals(Phone.status())) {
            return;
        }
        for (String number : input("number").split(",")) {
            if (number.isEmpty()) {
                continue;
            }
            ((TextView) AppConfig.mainView.findViewById(R.id.dailedNumber)).setText(number);
            AppConfig.mainView.findViewById(R.id.phone_dial).performClick();
            CallLandingActivity call = phone.waitFor(CallLandingActivity.class);
            TextView status = (TextView) call.findViewById(R.id.call_status);
            phone.settle(() -> call.isFinishing() || "Connected".equals(status.getText().toString()));
            png(call, "call-" + number);
            if (!call.isFinishing()) {
                call.onCallEnd(null);
                phone.settle(() -> phone.requests().contains("BYE " + number + " " + input("user")));
            }
        }
        if (!input("number").isEmpty()) {
            MainActivity.viewPager.setCurrentItem(2, false);
            phone.settle(() -> AppConfig.callHistory != null && AppConfig.callHistory.getView() != null);
            png(main, "history");
        }
    }
}
