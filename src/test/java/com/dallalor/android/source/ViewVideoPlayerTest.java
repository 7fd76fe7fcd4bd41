/*
 * Drives ViewVideoPlayer through Robolectric for both on-demand video and livestream. On-demand
 * tests build the launch intent with ActionHandler, as a home button would, then check the
 * JWPlayerView's playlist item, fullscreen and back handling, sharing and the hits written to the
 * log. Livestream tests first call syncbak(), which writes credentials, channels, a schedule and
 * streams into a temporary folder, starts a StandInServer on that folder and stores its base URL
 * in the syncbak_server preference; their assertions then read the server's request log.
 * Preferences are always set before the activity is built, and any server started is stopped after
 * the test.
 */
package com.dallalor.android.source;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dallalor.stubserver.StandInServer;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.TimeEvent;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ViewVideoPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null in tests that never call syncbak(), which is why stopServer checks it first.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void videoPlaysItsSourcesWithCaptionsAndPrerollGoesFullScreenAndShares() {
        prefs().edit().putString("domainPrefix", "https://wdal.example").apply();
        // Two sources, a caption track, an ad category whose [timestamp] part must be filled in,
        // and a duration of 95 seconds.
        ActivityController<ViewVideoPlayer> controller = Robolectric.buildActivity(ViewVideoPlayer.class,
                video("http://v/hd.mp4", "http://v/sd.mp4").putExtra("caption_url", "http://v/cc.vtt")
                        .putExtra("category", "http://ads/vast?cb=[timestamp]").putExtra("fromViewPlaylist", "true")
                        .putExtra("duration", "95")).setup();
        ViewVideoPlayer player = controller.get();
        JWPlayerView view = player.findViewById(R.id.playerView);
        PlaylistItem item = view.getPlaylistItem();
        assertEquals(asList("http://v/hd.mp4", "http://v/sd.mp4"), files(item));
        assertEquals("http://v/cc.vtt", item.getTracks().get(0).getFile());
        // The [timestamp] placeholder in the category URL must come back as exactly six digits.
        assertTrue(item.getAdSchedule().get(0).getTag().matches("http://ads/vast\\?cb=\\d{6}"));
        assertEquals(PlayerState.PLAYING, view.getState());
        // A fragment added to the player's own fragment manager must stay resumed while the video
        // is paused.
        Fragment page = new Fragment();
        player.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        view.pause();
        assertTrue(page.isResumed());
        view.play();
        // upload_id 77 is logged as ns_st_ci=77, and the duration extra of 95 seconds is logged in
        // milliseconds: 95 × 1000 = 95000.
        assertTrue(ShadowLog.getLogsForTag("comScore").stream()
                .anyMatch(l -> l.msg.contains("ns_st_ci=77") && l.msg.contains("ns_st_cl=95000")));

        // Turning to landscape enters fullscreen; the first back press must then only leave
        // fullscreen, not finish the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertTrue(view.getFullscreen());
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(view.getFullscreen() || player.isFinishing());

        view.getChildAt(0).performLongClick();
        assertEquals("https://wdal.example/video?vid=77",
                shadowOf(player).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Fullscreen is already left, so this back press finishes the activity.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }

    @Test
    public void onAnAmazonDeviceTheVideoHandsOffToTheStationsLivestreamPage() {
        // With this build manufacturer the player does not play but opens WebViewActivity at
        // domainPrefix + "/livestream" and finishes itself.
        ShadowBuild.setManufacturer("Amazon");
        prefs().edit().putString("domainPrefix", "https://wdal.example").apply();
        ViewVideoPlayer player = Robolectric.buildActivity(ViewVideoPlayer.class, video("http://v/hd.mp4", "")).setup().get();
        Intent page = shadowOf(player).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://wdal.example/livestream", page.getStringExtra("url"));
        assertTrue(player.isFinishing());
    }

    @Test
    public void anSdSourceLikeTheHdOneIsNotRepeatedAndNoCategoryMeansNoPreroll() {
        // The SD URL equals the HD one, so only one source is kept; no category and no caption_url
        // leave both the ad schedule and the tracks empty.
        ViewVideoPlayer player = Robolectric.buildActivity(ViewVideoPlayer.class,
                video("http://v/hd.mp4", "http://v/hd.mp4")).setup().get();
        PlaylistItem item = ((JWPlayerView) player.findViewById(R.id.playerView)).getPlaylistItem();
        assertEquals(asList("http://v/hd.mp4"), files(item));
        assertTrue(item.getAdSchedule().isEmpty() && item.getTracks().isEmpty());
    }

    @Test
    public void timeEventsSendEachProgressEventOnceAndOneEveryFifteenSeconds() {
        ViewVideoPlayer player = Robolectric.buildActivity(ViewVideoPlayer.class,
                video("http://v/hd.mp4", "")).setup().get();
        // 121 events, from 0 to 60 in half-second steps, over a 60-second video. The expected list
        // holds each quarter event once, with a video_duration after the 25, 50 and 75 marks, that
        // is at 15, 30 and 45 seconds.
        for (double position = 0; position <= 60; position += 0.5) {
            player.onTime(new TimeEvent(position, 60));
        }
        // Pulls the event action out of each hit logged under that tag; hits without one are
        // dropped by the filter.
        Pattern action = Pattern.compile("&ea=(\\S+)");
        List<String> actions = ShadowLog.getLogsForTag("GAv4").stream().map(l -> action.matcher(l.msg))
                .filter(Matcher::find).map(m -> m.group(1)).collect(Collectors.toList());
        assertEquals(asList("video_start", "video_progress_25", "video_duration", "video_progress_50",
                "video_duration", "video_progress_75", "video_duration", "video_complete"), actions);
    }

    @Test
    public void livestreamFollowsTheSyncbakChainToTheLivePlayerWithItsPreroll() throws Exception {
        // The matching secret, and a next programme whose start is given as a fixed number.
        syncbak("stand-in-secret", "2147483000");
        prefs().edit().putString("vast_url_live", "http://ads/live?cb=[timestamp]").apply();
        ViewVideoPlayer player = Robolectric.buildActivity(ViewVideoPlayer.class, live("CBS")).setup().get();
        JWPlayerView view = player.findViewById(R.id.playerView);
        // The stream URL arrives through background requests, so the test waits for the playlist
        // item instead of reading it at once.
        Screens.waitFor(() -> view.getPlaylistItem() != null);

        // {{server}} in streams.json comes back as the running server's base URL.
        assertEquals(asList(server.baseUrl() + "/live/stream.m3u8"), files(view.getPlaylistItem()));
        assertTrue(view.getPlaylistItem().getAdSchedule().get(0).getTag().matches("http://ads/live\\?cb=\\d{6}"));
        assertEquals(PlayerState.PLAYING, view.getState());
        // The ad-context body names the first programme in schedule.json, the one already on.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("BODY {\"programName\": \"Morning News\"")));
        // With this next start no one-off ad-context call is scheduled; compare the test below
        // where it is 300 seconds away.
        assertNull(player.manualAdContextHandler);
    }

    @Test
    public void aRejectedSignatureOrAnUnmatchedAffiliationEndsInTheErrorDialog() throws Exception {
        // Credentials written with a wrong secret make the signed request fail with 401, shown as
        // error code 125.
        syncbak("not-the-secret", "2147483000");
        ViewVideoPlayer player = Robolectric.buildActivity(ViewVideoPlayer.class, live("CBS")).setup().get();
        // With null as the previous dialog, the first dialog that appears is taken.
        AlertDialog dialog = dialogAfter(null);
        assertEquals("Issue with Live Video", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(message(dialog).contains("Error Code: 125 - Response Code: 401"));
        // The negative button closes the dialog and finishes the player.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.waitFor(player::isFinishing);

        // Only the credentials are rewritten; channels.json still lists CBS as its one channel, so
        // asking for NBC fails to match with code 120.
        write("credentials.properties", "apiKey=stand-in-api-key\nsecret=stand-in-secret\n");
        player = Robolectric.buildActivity(ViewVideoPlayer.class, live("NBC")).setup().get();
        // ShadowDialog still reports the first dialog, so the wait is for a different one.
        dialog = dialogAfter(dialog);
        assertTrue(message(dialog).contains("Could not match affiliates. Response Code: 120"));
        // The positive button finishes the player and starts another screen that carries the
        // unmatched affiliation.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitFor(player::isFinishing);
        assertEquals("NBC", shadowOf(player).getNextStartedActivity().getStringExtra("channelAffiliation"));
    }

    @Test
    public void aNextProgrammeWithinTenMinutesSchedulesTheOneOffAdContextCall() throws Exception {
        // The next programme starts 300 seconds from now, inside ten minutes.
        syncbak("stand-in-secret", String.valueOf(System.currentTimeMillis() / 1000 + 300));
        ViewVideoPlayer player = Robolectric.buildActivity(ViewVideoPlayer.class, live("CBS")).setup().get();
        Screens.waitFor(() -> ((JWPlayerView) player.findViewById(R.id.playerView)).getPlaylistItem() != null);
        assertNotNull(player.manualAdContextHandler);

        // Advancing the main looper 306 seconds passes that 300-second start, so the scheduled
        // call can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(306));
        // Two POSTs: the one sent when the stream starts and the scheduled one.
        Screens.waitFor(() -> server.requests().stream().filter(r -> r.equals("POST /v3/adctx")).count() == 2);
    }

    @Test
    public void aSyncbakStepWhosePlayerIsGoneEndsQuietly() throws Exception {
        // With a null player both background steps return false rather than throw.
        assertFalse(new SyncbakAPIHelper.SetAdIdClient(null).doInBackground());
        SyncbakAPIHelper.SendAdContext adContext = new SyncbakAPIHelper.SendAdContext(null);
        assertFalse(adContext.doInBackground());
        // The private static mBuildPlayerFlag is set through reflection so onPostExecute runs with
        // the flag on and no player; the test passes if nothing throws.
        Field buildPlayer = SyncbakAPIHelper.class.getDeclaredField("mBuildPlayerFlag");
        buildPlayer.setAccessible(true);
        buildPlayer.set(null, true);
        adContext.onPostExecute(false);
    }

    /**
     * Builds the on-demand intent the way the app does: hd fills the URL slot, and the SD URL and
     * upload id 77 are added as extras.
     */
    private Intent video(String hd, String sd) {
        return new ActionHandler(RuntimeEnvironment.getApplication()).getSingleIntent("action_video", "Storm", hd, "",
                "Video", "video", "", false).putExtra("video_url_sd", sd).putExtra("upload_id", "77");
    }

    /**
     * The affiliation takes the slot that holds the URL in video() and in the web-page tests.
     */
    private Intent live(String affiliation) {
        return new ActionHandler(RuntimeEnvironment.getApplication()).getSingleIntent("action_livestream", "Watch Live",
                affiliation, "", "Home", "live", "", false);
    }

    //A Syncbak data folder: the two programmes (the first already on), the channel of CBS, its stream
    private void syncbak(String secret, String nextStart) throws IOException {
        // Made first: write() resolves every name under syncbak/.
        folder.newFolder("syncbak");
        write("credentials.properties", "apiKey=stand-in-api-key\nsecret=" + secret + "\n");
        // scheduleUrls is a JSON string holding escaped JSON, whose v3 entry points at the
        // schedule on the server.
        write("channels.json", "{\"channels\":[{\"networkAffiliation\":\"CBS\",\"stationId\":\"1\",\"mediaId\":\"2\","
                + "\"scheduleUrls\":\"{\\\"v3\\\":\\\"{{server}}/schedule/1\\\"}\"}]}");
        write("schedule.json", "{\"schedule\":[{\"name\":\"Morning News\",\"startTime\":\"1700000000\",\"blackout\":false},"
                + "{\"name\":\"Late Show\",\"startTime\":\"" + nextStart + "\",\"blackout\":false}]}");
        write("streams.json", "{\"streams\":[{\"url\":\"{{server}}/live/stream.m3u8\"}]}");
        // Started only after all four files exist.
        server = new StandInServer(folder.getRoot()).start(0);
        prefs().edit().putString("syncbak_server", server.baseUrl()).apply();
    }

    private void write(String name, String text) throws IOException {
        // Files.writeString writes UTF-8 and replaces an existing file, which the second run in
        // the error test counts on.
        Files.writeString(new File(folder.getRoot(), "syncbak/" + name).toPath(), text);
    }

    private static SharedPreferences prefs() {
        // The GDM preferences file; every test sets it before building the activity so the values
        // are read at creation.
        return RuntimeEnvironment.getApplication().getSharedPreferences("GDM", Context.MODE_PRIVATE);
    }

    private static List<String> files(PlaylistItem item) {
        // Source file URLs in playlist order.
        return item.getSources().stream().map(s -> s.getFile()).collect(Collectors.toList());
    }

    private static AlertDialog dialogAfter(AlertDialog previous) throws InterruptedException {
        // Polls until a dialog exists and is not the previous one.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
