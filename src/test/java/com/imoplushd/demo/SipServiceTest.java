/*
 * Drives the SIP service through its binder against the in-process Phone, and records every
 * broadcast on the main-call and in-call actions in heard. Each step makes binder calls and then
 * waits in phone.settle until a matching broadcast or server request appears. It then asserts on
 * intent extras or on phone.requests(). The steps run in order: start, fetch, register, call, hang
 * up, unregister, shut down.
 */
package com.imoplushd.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.selsafen.ui2.generic.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import sip.service.aidl.ISipService;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    /**
     * The receiver appends to this list while settle conditions read it. A copy-on-write list lets
     * those reads run without a ConcurrentModificationException.
     */
    private final List<Intent> heard = new CopyOnWriteArrayList<>();

    /**
     * Scans from newest to oldest and returns the latest intent whose from or operation extra
     * equals the key, or null if there is none. After two REG broadcasts, for example, it returns
     * the second.
     */
    private Intent heardLast(String from) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (from.equals(heard.get(i).getStringExtra("from")) || from.equals(heard.get(i).getStringExtra("operation"))) {
                return heard.get(i);
            }
        }
        return null;
    }

    /**
     * Runs sip.activeCall on its own thread, so this thread can keep calling phone.settle until
     * the task is done. query.get then returns the value, or rethrows a failure wrapped in
     * ExecutionException.
     */
    private int activeCall(Phone phone, ISipService sip) throws Exception {
        FutureTask<Integer> query = new FutureTask<>(sip::activeCall);
        new Thread(query).start();
        phone.settle(query::isDone);
        return query.get();
    }

    @Test
    public void binderDrivesTheStack() throws Exception {
        Phone phone = new Phone();
        IntentFilter filter = new IntentFilter(AppConfig.mainCallReceiverAction);
        filter.addAction(AppConfig.inCallReceiverAction);
        phone.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        ISipService sip = ISipService.Stub.asInterface(phone.sipService.onBind(null));

        sip.loadLib();
        sip.startSipUA("ua", 20, 1, 0);
        // Waits for the first broadcast that has no operation extra.
        phone.settle(() -> heard.stream().anyMatch(i -> !i.hasExtra("operation")));

        sip.fetch("127.0.0.1:5002", "310123");
        phone.settle(() -> heardLast("udpfetch") != null);
        assertEquals(200, heardLast("udpfetch").getIntExtra("udpstatus", 0));
        assertEquals("127.0.0.1:5070", new JSONObject(heardLast("udpfetch").getStringExtra("udpresponse")).getString("sip"));

        // The first attempt has an empty password. The count of 1 below checks that only one
        // REGISTER line for alice reached the server.
        sip.register("Alice", "alice", "", "127.0.0.1:5070", "127.0.0.1:5070", "310123", 0);
        sip.register("Alice", "alice", "secret", "127.0.0.1:5070", "127.0.0.1:5070", "310123", 0);
        phone.settle(() -> heardLast("REG") != null);
        assertEquals(200, heardLast("REG").getIntExtra("statusCode", 0));
        assertEquals(1, phone.requests().stream().filter(r -> r.startsWith("REGISTER alice")).count());

        sip.makeCall("sip:5551234@127.0.0.1:5070", "310123", AppConfig.codecSettings);
        phone.settle(() -> heardLast("CALL") != null && heardLast("CALL").getIntExtra("statusCode", 0) == 200);
        assertEquals(5, heardLast("CALL").getIntExtra("callStatus", 0));
        assertEquals(1, activeCall(phone, sip));

        sip.senddtmf("7");
        sip.mute(true);
        sip.speakerPhone(true);
        phone.settle(() -> phone.requests().contains("DTMF 5551234 7"));
        assertTrue(((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        sip.hangUp();
        phone.settle(() -> heardLast("CALL").getIntExtra("callStatus", 0) == 6);
        assertEquals("Normal call clearing", heardLast("CALL").getStringExtra("data"));

        sip.unRegister();
        phone.settle(() -> phone.requests().contains("UNREGISTER alice"));
        sip.shutdown();
        assertEquals(0, activeCall(phone, sip));
    }
}
