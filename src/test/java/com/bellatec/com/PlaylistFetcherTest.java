/*
 * Checks what PlaylistFetcher reports for playlist, media, resource, HTML and failing URLs. The
 * URLs are served from a local HTTP server that TestSupport.serve starts before each test and
 * tearDown stops after it. Each test fills routes with its answers. fetch calls the fetcher's
 * run() on the test thread and returns what the listener appended to heard, so a whole outcome can
 * be compared as a single string.
 */
package com.bellatec.com;

import static com.bellatec.com.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFetcherTest
{
    /**
     * Maps a path to {status, content type, body}. The server reads it at request time, so a test
     * can add routes after setUp has started the server.
     */
    private final Map<String, String[]> routes = new HashMap<>();
    private HttpServer server;
    /**
     * The error callback appends "code:text " and the result callback appends the list's toString,
     * so an error followed by an empty result reads as "-1:no such list []".
     */
    private final StringBuilder heard = new StringBuilder();

    private final PlaylistFetcher.PlaylistListener listener = new PlaylistFetcher.PlaylistListener()
    {
        @Override
        public void onPlaylistError(String text, int code)
        {
            heard.append(code).append(':').append(text).append(' ');
        }

        @Override
        public void onPlaylistResult(PlaylistResult result)
        {
            heard.append(result.urls);
        }
    };

    @Before
    public void setUp() throws IOException
    {
        server = TestSupport.serve(routes);
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops the server at once and frees its port for the next test.
        server.stop(0);
    }

    private String fetch(String fileUrl)
    {
        // Cleared so that one test can make several fetches and compare each on its own.
        heard.setLength(0);
        // run() is called directly rather than on a thread, so both callbacks have fired before
        // heard is read.
        new PlaylistFetcher(fileUrl, listener).run();
        return heard.toString();
    }

    @Test
    public void playlistsGiveTheirEntriesInOrderAndOtherFilesThemselves()
    {
        // The PLS answer lists File1 and File2 in order; the Title line must not appear in the
        // result.
        routes.put("/radio.pls", new String[] {"200", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=http://a/1.mp3\nTitle1=One\nFile2=http://a/2.mp3\n"});
        // The M3U lines starting with # are skipped, and the CRLF ending and the blank line must
        // not add entries.
        routes.put("/list", new String[] {"200", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,One\nhttp://b/1.mp3\r\n\nhttp://b/2.mp3\n"});
        routes.put("/song.mp3", new String[] {"200", "audio/mpeg", "ID3"});
        assertEquals("[http://a/1.mp3, http://a/2.mp3]", fetch(url(server, "/radio.pls")));
        assertEquals("[http://b/1.mp3, http://b/2.mp3]", fetch(url(server, "/list")));
        // An answer whose type is not a playlist gives back the fetched URL itself as the only
        // entry.
        assertEquals("[" + url(server, "/song.mp3") + "]", fetch(url(server, "/song.mp3")));
        assertEquals("[android.resource://com.bellatec.com/raw/low_tone]", fetch("android.resource://com.bellatec.com/raw/low_tone"));
    }

    @Test
    public void errorsGiveTheirCodeThenAnEmptyResult() throws IOException
    {
        routes.put("/missing.pls", new String[] {"404", "text/plain", "no such list"});
        // A 404 reports code -1 with the response body as its text, then an empty result.
        assertEquals("-1:no such list []", fetch(url(server, "/missing.pls")));
        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the fetch
        // is refused and reports -2. The error text is not fixed, so only its ends are checked.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        String refused = fetch("http://127.0.0.1:" + closedPort + "/x.pls");
        assertTrue(refused, refused.startsWith("-2:") && refused.endsWith(" []"));
    }

    @Test
    public void htmlAnswerIsKeptAndTitleAndDescriptionShow()
    {
        routes.put("/page.pls", new String[] {"200", "text/html; charset=utf-8", "<html>login</html>"});
        android.app.Application app = (android.app.Application) TestSupport.context();
        // Makes bindService to AudioCacheService deliver a real binder, because the activity's
        // setup binds to that service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        Audio530059 activity = Robolectric.buildActivity(Audio530059.class).setup().get();
        AudioItem item = new AudioItem(0, url(server, "/page.pls"), "Radio", "A stream");

        // Uses the activity's own listener, so the HTML answer reaches the activity instead of
        // heard.
        new PlaylistFetcher(item.file, new Audio530059.TrackInfoPlaylistListener(activity, item)).run();
        assertEquals("<html>login</html>", activity.lastBadHtml);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Radio", shadowOf(dialog).getTitle().toString());
        assertEquals("A stream", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        // The item has a title and a description but no artist, so the artist view stays empty.
        assertEquals("", ((TextView) dialog.findViewById(R.id.artist)).getText().toString());
    }
}
