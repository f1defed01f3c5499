package com.sysarel.ftz.togo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import portal.PayServer;

/** Jobs 5-7 against the stand-in pay server, over HTTPS (hosts file and trust store: pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private PayServer server;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        // The port is fixed at 8082, so tearDown must stop each server or the next test could not
        // bind it.
        server = new PayServer(8082);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeActivity.PERMISSION);
        web = Robolectric.setupActivity(HomeActivity.class).findViewById(R.id.main_wb);
    }

    @After
    public void tearDown() {
        // paying is a static field, so it is reset here or a paying test would carry over into
        // later ones.
        PayTask.setPaying(false);
        server.stop();
    }

    private void open(String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, about ten seconds in all. Each round idles the
     * main looper so that posted work such as task results and toasts runs on the test thread. The
     * final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void awaitCallBack() throws InterruptedException {
        await(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void chargeMakesOrderAndCallsPageBackUnpaid() throws Exception {
        open("payapi://songcheng-elm/charge?user_id=7&user_name=%E6%9D%8E&amount=0.01&jwt=t");
        awaitCallBack();
        // With paying left false, payV2 answers 6001 with an empty result, and the page is
        // expected to receive 6001 and false.
        assertEquals("javascript:chargeCallBack(6001, false)", shadowOf(web).getLastLoadedUrl());
        // The order id is 1 because each PayServer counts ids from 1 and this is its first order.
        // The user name arrives decoded from %E6%9D%8E.
        assertEquals("李", server.order("1").username);
        assertEquals("0.01", server.order("1").amount);
    }

    @Test
    public void payingAnOrderReportsThePayment() throws Exception {
        PayTask.setPaying(true);
        String id = server.createOrder("7", "li", "2.50");
        open("payapi://songcheng-elm/pay?order_id=" + id + "&jwt=t");
        // A trade number on the order shows that the app reported the payment back to the server.
        await(() -> server.order(id).tradeNo != null);
        awaitCallBack();
        // A paying payV2 answers 9000 with a result, which the page is expected to receive as 9000
        // and true.
        assertEquals("javascript:chargeCallBack(9000, true)", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void serverErrorShowsItsMessage() throws Exception {
        // The server rejects an amount of abc, and order 99 does not exist. Each server message is
        // expected to appear as a toast.
        open("payapi://songcheng-elm/charge?user_id=7&user_name=li&amount=abc&jwt=t");
        await(() -> "bad amount".equals(ShadowToast.getTextOfLatestToast()));
        open("payapi://songcheng-elm/pay?order_id=99&jwt=t");
        await(() -> "unknown order".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportWithoutAnswerShowsTimeout() throws Exception {
        PayTask.setPaying(true);
        AtomicInteger tasks = new AtomicInteger();
        // Each task runs on its own thread, and the server is stopped just before the second task
        // starts, so only requests made by the first task can reach it.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            if (tasks.incrementAndGet() == 2) {
                server.stop();
            }
            new Thread(task).start();
        });
        open("payapi://songcheng-elm/pay?order_id=" + server.createOrder("7", "li", "1") + "&jwt=t");
        await(() -> "连接超时，请稍后查看充值是否到账".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noAnswerShowsError() throws Exception {
        // With the server already down, the very first request fails, and the ERROR toast is
        // expected.
        server.stop();
        open("payapi://songcheng-elm/pay?order_id=1&jwt=t");
        await(() -> "ERROR".equals(ShadowToast.getTextOfLatestToast()));
    }
}
