package com.imoplushd.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenvovan.service.SipService;
import com.selsafen.ui2.LoginActivity;
import com.selsafen.ui2.contacts.ContactsListFragment;
import com.selsafen.ui2.generic.AppConfig;

import contacts.ContactsStub;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLooper;
import server.OperatorServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which a phone does and Robolectric does not: the operator's servers, the
 * contacts provider, the SIP service behind bindService, and starting the activities that the app
 * asks for. It also steps SipService's worker thread, so that a screen the app opens is up before
 * the stack's answers to requests made on the way there arrive, as with a remote server.
 */
public final class Phone {

    public static final String OPCODE = "123", USER = "alice", PASSWORD = "secret";

    public final Application app = RuntimeEnvironment.getApplication();
    public final OperatorServer server;
    public final ContactsStub contacts;
    public final SipService sipService;
    private final ShadowLooper sipThread;
    private final int earlierRequests;
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    public Phone() throws Exception {
        server = OperatorServer.start();
        earlierRequests = server.sipRequests.size();
        contacts = ContactsStub.register();
        contacts.add("Alice Smith", "5551234");
        contacts.add("Bob Jones", "5557777", "5550000");
        contacts.add("Carol White");
        // a new phone is a new process: the app's static state starts afresh
        ContactsListFragment.query = null;
        AppConfig.sipStarted = false;
        AppConfig.pendingDialFlag = false;
        AppConfig.primaryServer = "127.0.0.1:" + OperatorServer.PROVISIONING_PORT;
        AppConfig.secondaryServer = "127.0.0.1:" + OperatorServer.PROVISIONING_PORT;
        sipService = Robolectric.buildService(SipService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                sipService.onBind(null));
        sipThread = shadowOf(sipService.getExecutor().getLooper());
        sipThread.pause();
    }

    /** The SIP requests that the server stand-in got from this phone. */
    public List<String> requests() {
        synchronized (server.sipRequests) {
            return new ArrayList<>(server.sipRequests.subList(earlierRequests, server.sipRequests.size()));
        }
    }

    /** Runs the app's work (main thread, SIP thread, background threads) until done holds. */
    public void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // the system destroys the activities that finished
            for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
                if (controller.get().isFinishing()) {
                    running.remove(controller);
                    controller.pause().stop().destroy();
                }
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            sipThread.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app from its launcher entry. */
    public LoginActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = (LoginActivity) startActivity(launcher);
        settle(() -> true);
        return login;
    }

    /** Starts the activity that the app asked for last, as the system does. */
    public Activity startRequested() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("the app asked for no activity");
        }
        return startActivity(intent);
    }

    /** Settles until the app asks for an activity of the class, then starts it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> activity) {
        settle(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && activity.getName().equals(next.getComponent().getClassName());
        });
        return (T) startRequested();
    }

    private Activity startActivity(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (controller.get().isFinishing()) {
                // finished in onCreate: the system destroys it without starting it
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible();
                running.add(controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether a cursor that the method opened is still open. */
    public static boolean cursorLeftOpen(String method) {
        for (Throwable opened : ShadowCloseGuard.getErrors()) {
            if (!String.valueOf(opened.getMessage()).contains("Cursor.close")) {
                continue;
            }
            for (StackTraceElement frame : opened.getStackTrace()) {
                if (method.equals(frame.getClassName() + "." + frame.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Types into a field, as a user does. */
    public static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    /** Logs in with the form and returns the main screen once the account is registered. */
    public Activity login(String opcode, String user, String password) {
        LoginActivity login = launch();
        type(login, R.id.opTxt, opcode);
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        login.findViewById(R.id.opButton).performClick();
        return waitFor(com.selsafen.ui2.MainActivity.class);
    }

    /** The dialpad's status line. */
    public static String status() {
        return ((TextView) AppConfig.mainView.findViewById(R.id.statusTxt)).getText().toString();
    }
}
