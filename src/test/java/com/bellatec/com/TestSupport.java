/*
 * Helpers shared by the Robolectric tests: the application context, draining the main looper,
 * recording local broadcasts, clearing static state and a local HTTP server. resetStatics must run
 * before record, because it drops the broadcast manager singleton and record registers with
 * whichever instance getInstance creates next. serve and url together give a test a reachable
 * address whose answers come from a map the test can change at any time.
 */
package com.bellatec.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records local broadcasts and runs the main looper, as the host would between steps.
 */
final class TestSupport
{
    static Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    static void idle()
    {
        // Runs every task already due on the main looper without moving its clock. Local
        // broadcasts are posted there, so they reach the receivers only after this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every local broadcast of these actions, in the order sent.
     */
    static List<Intent> record(String... actions)
    {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Intents with no category still match this filter, and intents carrying the default
        // category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The returned list is live: it keeps growing as later broadcasts are delivered
                // during idle().
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents)
    {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents)
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /**
     * Resets what outlives a test in this process, the receivers of earlier tests' local
     * broadcast manager among them.
     */
    static void resetStatics(String... cacheFiles)
    {
        // Clearing the private singleton field makes the next getInstance build a manager with no
        // receivers from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio530059_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        // Each given cache name is registered against null; callers passing no names skip this
        // step.
        for (String name : cacheFiles)
            AudioCacheService.register(name, null);
    }

    /**
     * An HTTP server on 127.0.0.1 answering each path with its {status, content type, body}.
     */
    static HttpServer serve(Map<String, String[]> routes) throws IOException
    {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] answer = routes.get(exchange.getRequestURI().getPath());
            // The exact byte length becomes the Content-Length; an empty body would give 0, which
            // this server takes to mean a chunked response.
            byte[] body = answer[2].getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", answer[1]);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            // Closing the body stream completes the exchange, so the client sees the end of the
            // response.
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path)
    {
        // The port is read back from the bound address because the system chose it at bind time.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
