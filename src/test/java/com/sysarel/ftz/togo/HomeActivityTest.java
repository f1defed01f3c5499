/*
 * Robolectric tests that drive HomeActivity mainly through its WebView's client callbacks, feeding
 * it custom-scheme and ordinary URLs. They check the splash image and load bar at start and after
 * the page reports it has loaded. They also check that links need a network, how back navigation
 * behaves, that destroy cancels a pending request, that a banner link opens BannerActivity, and
 * that the permission round trip through PermissionActivity either keeps the app open or closes
 * it.
 */
package com.sysarel.ftz.togo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-4, 8, 10 and 11; also the README's start of the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private WebView web;

    /**
     * Grants HomeActivity.PERMISSION first when asked to, then takes the activity through setup
     * (create, start, resume). It keeps the controller, the instance and the main WebView for the
     * test.
     */
    private void start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HomeActivity.PERMISSION);
        }
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.main_wb);
    }

    private void open(String url) {
        // Hands a URL to the activity's WebViewClient as if the page had navigated there, and
        // requires the client to claim it by returning true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    @Test
    public void startShowsSplashAndLoadsPortal() {
        start(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.load_bar).getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        assertEquals("https://student.portal.example", shadowOf(web).getLastLoadedUrl());
        // With the permissions already granted, no PermissionActivity may be launched during
        // setup.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageLoadedHidesSplashAndLoadBar() {
        start(true);
        // The page reports that it has finished loading by navigating to this custom scheme, which
        // must hide both the splash image and the load bar.
        open("elm-loaded://songcheng-elm/");
        assertEquals(View.GONE, activity.findViewById(R.id.main_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.load_bar).getVisibility());
    }

    @Test
    public void otherLinksLoadOnlyWithNetwork() {
        start(true);
        open("https://student.portal.example/news");
        assertEquals("https://student.portal.example/news", shadowOf(web).getLastLoadedUrl());
        // Clearing the active network makes the next link fail: the expected toast appears, and
        // the last loaded URL stays at /news.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open("https://student.portal.example/mine");
        assertEquals("请检查手机网络", ShadowToast.getTextOfLatestToast());
        assertEquals("https://student.portal.example/news", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Imitates a real page visit: the URL is loaded, recorded in the shadow's back history, and a
     * resource load from it is reported through onLoadResource, as a loading page would do.
     */
    private void visit(String url) {
        web.loadUrl(url);
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onLoadResource(web, url + "/app.js");
    }

    @Test
    public void backGoesBackButClosesOnEntrance() {
        start(true);
        visit("https://student.portal.example/entrance");
        visit("https://student.portal.example/news");
        // Back on a page other than the entrance goes back once in the WebView and does not finish
        // the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Back while the entrance page is current finishes the activity instead of navigating
        // back.
        visit("https://student.portal.example/entrance");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyCancelsRunningRequest() {
        start(true);
        // An executor that drops every task means the request started by the pay link never runs.
        // It is therefore still unfinished when the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        open("payapi://songcheng-elm/pay?order_id=1&jwt=t");
        controller.pause().stop().destroy();
        // baseTask is private, so it is read by reflection to check that destroy cancelled it.
        assertTrue(((BaseTask) ReflectionHelpers.getField(activity, "baseTask")).isCancelled());
    }

    @Test
    public void bannerLinkOpensBannerActivity() {
        start(true);
        open("bannerlink://songcheng-elm/jumpto?link_Url=https%3A%2F%2Fnews.example%2Fa%3Fid%3D3");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BannerActivity.class.getName(), intent.getComponent().getClassName());
        // Starts BannerActivity with the exact intent HomeActivity sent, so the extra it passed is
        // what the banner loads.
        BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, intent).setup().get();
        WebView bannerWeb = banner.findViewById(R.id.banner_wb);
        assertEquals("https://news.example/a?id=3", shadowOf(bannerWeb).getLastLoadedUrl());
    }

    /**
     * Runs the permission round trip with nothing granted. HomeActivity must start
     * PermissionActivity for a result with request code 0, and that activity must ask for exactly
     * HomeActivity.PERMISSION. Its result code is then delivered back to HomeActivity.
     */
    private void answerPermissions(int grant) {
        start(false);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        PermissionActivity asking =
                Robolectric.buildActivity(PermissionActivity.class, request.intent).setup().get();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(HomeActivity.PERMISSION, asked);
        // 0 equals PERMISSION_GRANTED, so only the middle answer, grant, can make the combined
        // result denied.
        asking.onRequestPermissionsResult(0, asked, new int[]{0, grant, 0});
        assertTrue(asking.isFinishing());
        // Delivers PermissionActivity's result code to HomeActivity's onActivityResult, as the
        // system would after that activity finishes.
        shadowOf(activity).receiveResult(request.intent, shadowOf(asking).getResultCode(), null);
    }

    @Test
    public void deniedPermissionClosesApp() {
        answerPermissions(android.content.pm.PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionKeepsAppRunning() {
        answerPermissions(android.content.pm.PackageManager.PERMISSION_GRANTED);
        assertFalse(activity.isFinishing());
    }
}
