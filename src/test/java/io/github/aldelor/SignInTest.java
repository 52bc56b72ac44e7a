/*
 * Tests the SignIn activity, which is opened with an authorization URL in its "url" extra. A
 * loopback HTTP server acts as the redirect target and records the query string of each request it
 * receives. The tests check three cases: reaching the redirect finishes the activity without any
 * request; Cancel or back sends one access_denied answer carrying the state; and a redirect that
 * is missing or not on this server hands the URL to a browser.
 */
package io.github.aldelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends Host {
    /** The library's local listener for the redirect. */
    private HttpServer server;
    /**
     * The server's handler threads add to this list while the test thread reads it, so it needs a
     * thread-safe list.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private String redirect;

    @Before
    public void listen() throws Exception {
        // Port 0 lets the system pick a free port, so the redirect is built only after start, from
        // the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cb", exchange -> {
            answers.add(exchange.getRequestURI().getQuery());
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        redirect = "http://127.0.0.1:" + server.getAddress().getPort() + "/cb";
    }

    @After
    public void close() {
        server.stop(0);
    }

    private ActivityController<SignIn> open(String redirectUri) {
        // The state is sent encoded as s%201. getQuery on the server decodes it, which is why the
        // answers expect "state=s 1". A null redirect leaves out redirect_uri altogether.
        String url = "https://accounts.example/authorize?client_id=dodo&state=s%201"
                + (redirectUri == null ? "" : "&redirect_uri=" + Uri.encode(redirectUri));
        return Robolectric.buildActivity(SignIn.class, new Intent().putExtra("url", url)).setup();
    }

    @Test
    public void reachingTheRedirectClosesWithoutCancel() throws Exception {
        ActivityController<SignIn> controller = open(redirect);
        WebView web = find(controller.get().getWindow().getDecorView(), WebView.class, null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // These calls stand in for the WebView reaching the redirect with a code.
        client.onPageStarted(web, redirect + "?code=abc&state=s%201", null);
        client.onPageFinished(web, redirect + "?code=abc&state=s%201");
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // The pause gives any stray request time to reach the server before the list is checked
        // for emptiness.
        Thread.sleep(300);
        assertEquals(List.of(), answers);
    }

    @Test
    public void cancelOrBackSendsAccessDeniedOnce() throws Exception {
        ActivityController<SignIn> controller = open(redirect);
        click(controller.get(), "Cancel");
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        until(() -> !answers.isEmpty());
        // After the first answer arrives, the wait catches a possible second one, so the assertion
        // checks that exactly one was sent.
        Thread.sleep(300);
        assertEquals(List.of("error=access_denied&state=s 1"), answers);

        controller = open(redirect);
        controller.get().onBackPressed();
        controller.destroy();
        until(() -> answers.size() == 2);
    }

    @Test
    public void noLoopbackRedirectGoesToTheBrowser() throws Exception {
        // Each value is expected to finish at once and to start a VIEW intent for the authorize
        // host: a missing redirect, an https host, and localhost given by name.
        for (String other : new String[] {null, "https://dodo.example/cb", "http://localhost:1/cb"}) {
            SignIn signIn = open(other).get();
            assertTrue(signIn.isFinishing());
            Intent view = next();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("accounts.example", view.getData().getHost());
        }
        assertEquals(List.of(), answers);
    }
}
