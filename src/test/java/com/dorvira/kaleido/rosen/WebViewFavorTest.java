/*
 * Checks WebViewFavor as the engine drives it. Each action is chosen by the WEB_VIEW_ACTION_TO_DO
 * string, and its arguments are read from engine strings and ints that loadUrl() and web() set
 * before the favor runs off the main thread. findWebViewFavor maps the engine's ids to favors: a
 * page is reused for the same URL under a new id and forgotten on destroy. The design resolution
 * must be set first, because positions and sizes are scaled from design units by its ratio.
 */
package com.dorvira.kaleido.rosen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dorvira.kaleido.rosen.skale.AppHost;
import com.dorvira.kaleido.rosen.skale.KaleidoWrapper;
import com.dorvira.kaleido.rosen.skale.ShadowKaleidoWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewFavorTest {

    @Test
    public void webViewsLoadTouchTalkAndGoAway() throws Exception {
        AppHost host = AppHost.start();
        ShadowKaleidoWrapper.Engine engine = host.engine();
        // The design is 800 by 480 at ratio 0.5 with no offsets, so a design length of 100 becomes
        // 50 pixels.
        KaleidoWrapper.k2aShellAppSetTagletResolution(800, 480, 0.5f, 0, 0);

        // a page that the engine draws: kept just outside the engine's view
        assertEquals(1, loadUrl(host, 1, 10, 20, 100, 900, 0, "https://example.org/a"));
        WebViewFavor favor = WebViewFavor.findWebViewFavor(1);
        WebView view = ReflectionHelpers.getField(favor, "webView");
        ShadowWebView shadow = shadowOf(view);
        assertEquals("https://example.org/a", shadow.getLastLoadedUrl());
        assertEquals(host.activity.fView_openGL.getWidth(), view.getX(), 0f);
        assertEquals(50, view.getLayoutParams().width);
        assertEquals(390, view.getLayoutParams().height);

        // the web engine's part: the page starts and finishes loading
        shadow.getWebViewClient().onPageStarted(view, "https://example.org/a", null);
        // The start of loading sends a message for id 1. The queue is then cleared so the next
        // check proves finishing sends it again, along with a second message.
        assertTrue(engine.sent().contains("258/1234567898/1"));
        engine.queue.clear();
        shadow.getWebViewClient().onPageFinished(view, "https://example.org/a");
        assertTrue(engine.sent().contains("258/1234567898/1"));
        assertTrue(engine.sent().contains("258/16581658/1"));

        // the same URL again: the view is reused under the new id
        engine.ints.put("WEB_VIEW_CURRENT_ID", 2);
        web(host, "WEB_VIEW_LOAD_URL");
        assertSame(favor, WebViewFavor.findWebViewFavor(2));

        engine.strings.put("WEB_VIEW_DATA_TYPE", "text/html");
        engine.strings.put("WEB_VIEW_DATA", "<p>x</p>");
        web(host, "WEB_VIEW_LOAD_DATA");
        // WEB_VIEW_LOAD_DATA passes the data and mime type from the strings to loadData.
        assertEquals("<p>x</p>", shadow.getLastLoadData().data);
        assertEquals("text/html", shadow.getLastLoadData().mimeType);
        engine.strings.put("WEB_VIEW_DATA_BASE_URL", "https://example.org/");
        engine.strings.put("WEB_VIEW_DATA_HISTORY_URL", "about:blank");
        // The base and history URLs are added for this action, while the data and type carry over
        // from the strings set before.
        web(host, "WEB_VIEW_LOAD_DATA_WITH_BASE_URL");
        ShadowWebView.LoadDataWithBaseURL withBase = shadow.getLastLoadDataWithBaseURL();
        assertEquals("https://example.org/", withBase.baseUrl);
        assertEquals("<p>x</p>", withBase.data);
        assertEquals("text/html", withBase.mimeType);
        assertEquals("about:blank", withBase.historyUrl);

        List<String> touches = new ArrayList<>();
        // The listener records action and coordinates. It shows the favor dispatches MotionEvents
        // at WEB_VIEW_X and WEB_VIEW_Y as given, 5,6 in and 5,6 out, with no scaling by 0.5.
        view.setOnTouchListener((v, event) -> touches.add(event.getAction() + "@" + (int) event.getX() + "," + (int) event.getY()));
        engine.strings.put("WEB_VIEW_X", "5");
        engine.strings.put("WEB_VIEW_Y", "6");
        web(host, "WEB_VIEW_TOUCH_DOWN");
        web(host, "WEB_VIEW_TOUCH_MOVE");
        web(host, "WEB_VIEW_TOUCH_UP");
        assertEquals(List.of(MotionEvent.ACTION_DOWN + "@5,6", MotionEvent.ACTION_MOVE + "@5,6", MotionEvent.ACTION_UP + "@5,6"), touches);

        web(host, "WEB_VIEW_OPEN");
        // WEB_VIEW_OPEN starts an activity for the URL first loaded, not for the data loaded
        // since.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.org/a", open.getDataString());

        // Back calls goBack only when the WebView reports that it can go back.
        web(host, "WEB_VIEW_BACK");
        assertEquals(0, shadow.getGoBackInvocations());
        shadow.setCanGoBack(true);
        web(host, "WEB_VIEW_BACK");
        assertEquals(1, shadow.getGoBackInvocations());

        engine.strings.put("WEB_VIEW_SCRIPT", "document.title");
        web(host, "WEB_VIEW_EVALUATE_JS");
        assertEquals("document.title", shadow.getLastEvaluatedJavascript());

        // the page's script calls sendToApp
        Object skale = shadow.getJavascriptInterface("Skale");
        ReflectionHelpers.callInstanceMethod(skale, "sendMessage", ReflectionHelpers.ClassParameter.from(String.class, "hi"));
        assertEquals("hi", engine.strings.get("WEB_VIEW_RECEIVED_DATAS_2"));
        assertTrue(engine.sent().contains("258/16581659/2"));

        // Destroy hides the view and drops its id, and an unknown action answers 0.
        web(host, "WEB_VIEW_DESTROY");
        assertEquals(View.GONE, view.getVisibility());
        assertNull(WebViewFavor.findWebViewFavor(2));
        assertEquals(0, web(host, "WEB_VIEW_UNKNOWN"));
    }

    @Test
    public void aNativeWebViewStandsAtTheDesignRectangle() {
        AppHost host = AppHost.start();
        KaleidoWrapper.k2aShellAppSetTagletResolution(800, 480, 0.5f, 0, 0);
        // In native mode the view stands at the design rectangle scaled by 0.5: 40,60 becomes
        // 20,30 and width 200 becomes 100.
        loadUrl(host, 7, 40, 60, 200, 100, 1, "https://example.org/native");
        WebView view = ReflectionHelpers.getField(WebViewFavor.findWebViewFavor(7), "webView");
        assertEquals(20f, view.getX(), 0f);
        assertEquals(30f, view.getY(), 0f);
        assertEquals(100, view.getLayoutParams().width);
    }

    @Test
    public void aViewOutlivesAStopFollowsItsNewSizeAndGoesWithDestroy() {
        AppHost host = AppHost.start();
        KaleidoWrapper.k2aShellAppSetTagletResolution(800, 480, 0.5f, 0, 0);
        ShadowKaleidoWrapper.Engine engine = host.engine();
        loadUrl(host, 1, 0, 0, 100, 100, 0, "https://example.org/b");
        WebViewFavor favor = WebViewFavor.findWebViewFavor(1);
        WebViewFavor.KWebView view = ReflectionHelpers.getField(favor, "webView");
        // Drawing the KWebView copies it into engine graphics named by the id. The width is design
        // 100 times 0.5, which gives 50.
        view.onDraw(new Canvas());
        assertEquals(50, engine.graphics.get("WEB_VIEW_IMAGE_GRAPHICS_1").width);

        // the user leaves and comes back: the view on screen still answers to its id
        host.controller.pause().stop().restart().start().resume();
        assertSame(favor, WebViewFavor.findWebViewFavor(1));

        // the same page at another size is drawn at that size
        loadUrl(host, 2, 0, 0, 200, 40, 0, "https://example.org/b");
        view.onDraw(new Canvas());
        ShadowKaleidoWrapper.Graphics image = engine.graphics.get("WEB_VIEW_IMAGE_GRAPHICS_2");
        assertEquals(100, image.width);
        assertEquals(20, image.height);

        // a page that was loading reports after the view is gone
        favor.destroy();
        assertNull(WebViewFavor.findWebViewFavor(2));
        // onPageFinished arriving after destroy must complete without throwing, with no favor left
        // for id 2.
        shadowOf((WebView) view).getWebViewClient().onPageFinished(view, "https://example.org/b");
    }

    /** the engine asks for a page in a design rectangle, drawn by the engine (0) or native (1) */
    private static int loadUrl(AppHost host, int id, int x, int y, int width, int height, int nativeView, String url) {
        // The id goes in as an int, and every coordinate, the native flag and the URL go in as
        // strings. The return is the favor's int answer.
        ShadowKaleidoWrapper.Engine engine = host.engine();
        engine.ints.put("WEB_VIEW_CURRENT_ID", id);
        engine.strings.put("WEB_VIEW_X", "" + x);
        engine.strings.put("WEB_VIEW_Y", "" + y);
        engine.strings.put("WEB_VIEW_WIDTH", "" + width);
        engine.strings.put("WEB_VIEW_HEIGHT", "" + height);
        engine.strings.put("WEB_VIEW_NATIVE", "" + nativeView);
        engine.strings.put("WEB_VIEW_URL", url);
        return web(host, "WEB_VIEW_LOAD_URL");
    }

    /**
     * Sets the action, then runs the favor by class name off the main thread so that its posts to
     * the main looper still run while it waits.
     */
    private static int web(AppHost host, String action) {
        host.engine().strings.put("WEB_VIEW_ACTION_TO_DO", action);
        return host.offMain(() -> KaleidoWrapper.javaCall("com.dorvira.kaleido.rosen.WebViewFavor"));
    }
}
