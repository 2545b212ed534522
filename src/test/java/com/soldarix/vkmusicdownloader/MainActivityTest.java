/*
 * Drives MainActivity under Robolectric against a local HTTP server that answers every request
 * with a 5000-byte body, checking the menu, the dialog shown for a caught track, downloads into
 * the activity's music folder, the saved-files list and the playback buttons. setUp builds a fresh
 * activity for each test after making AsyncTask work run inline and giving every media source a
 * 5000 ms length. Tests act as the web page by calling the JavaScript bridge and the WebViewClient
 * directly, then drain the main looper so posted work runs. The request counter and the hold latch
 * are shared between the server's handler threads and the test thread.
 */
package com.soldarix.vkmusicdownloader;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Counts requests that reach the server; a value of 0 proves a tap fetched nothing.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * A count of zero makes await return at once, so bodies go out immediately; the handler reads
     * this field per request, so a test can swap in a count of one to keep the body back until it
     * counts down.
     */
    private CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private String url;
    private MainActivity activity;
    private WebViewClient client;
    /**
     * The object the activity registered as the "Android" JavaScript interface, used to replay the
     * page script's callbacks.
     */
    private MainActivity.WebAppInterface page;
    /**
     * The activity's music folder, where downloads land and where saved() plants files.
     */
    private File dir;

    /**
     * Order matters: the executor and media-info overrides must be in place before start() builds
     * the activity, and dir can only be read once the activity exists.
     */
    @Before
    public void setUp() throws Exception {
        // The audio server's part: every request gets a 5000-byte track.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The declared length matches the 5000 bytes written below; tests assert that saved
            // files are exactly this size.
            exchange.sendResponseHeaders(200, 5000);
            try {
                hold.await();
            } catch (InterruptedException e) {
                // handle may only throw IOException, so an interrupted wait leaves the handler
                // wrapped in one.
                throw new IOException(e);
            }
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[5000]);
            }
        });
        // A cached pool gives each exchange its own thread, so one held on the latch does not
        // block later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3?extra=1";
        // Each AsyncTask's background work now runs inline inside execute, while steps it posts to
        // the main looper wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 5000 ms duration and no preparation delay, which the seek
        // and timer tests rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // READ_EXTERNAL_STORAGE is not granted here; only the write and phone-state permissions
        // are.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        start();
        // mkdirs makes sure saved() can create files even if the folder does not exist yet.
        dir = new File(activity.musicdir);
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Also called mid-test to simulate a restart; it replaces activity, client and page, so
     * references taken earlier point at the old activity.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.web).getWebViewClient();
        page = (MainActivity.WebAppInterface) shadowOf(activity.web).getJavascriptInterface("Android");
    }

    /**
     * Each call builds a new menu, so onCreateOptionsMenu re-reads the current settings every
     * time.
     */
    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        activity.onOptionsItemSelected(menu().findItem(id));
    }

    /** The page's part when a track is tapped: the script reports it, then its mp3 is requested. */
    private void tap(String track, String id) {
        page.showToast(track, id);
        // Reported in that order, the resource load reaches the activity after the track name and
        // element id are already known.
        client.onLoadResource(activity.web, url);
    }

    private static void idle() {
        // Runs only tasks already due; delayed ones need idleFor, as in the timer test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        // The activity shows both support and platform dialogs, such as the ProgressDialog, which
        // extends android.app.AlertDialog, so the button is looked up on whichever kind is latest.
        Dialog dialog = dialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        idle();
    }

    private static void choose(int item) {
        // Assumes the latest dialog is a support AlertDialog with a list; anything else fails the
        // cast.
        ListView items = ((AlertDialog) dialog()).getListView();
        items.performItemClick(null, item, 0);
        idle();
    }

    /**
     * createNewFile leaves an empty file and returns false if the name exists, failing the test;
     * the modified time sets its place in the list.
     */
    private File saved(String name, long modified) throws Exception {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        file.setLastModified(modified);
        return file;
    }

    /** Saves Ccc-Three, Bbb-Two and Aaa-One, newest first, and opens the list. */
    private ListView savedList() throws Exception {
        // Times of 1,000,000, 2,000,000 and 3,000,000 ms put the rows in the order Ccc (0), Bbb
        // (1), Aaa (2), which later tests use by index.
        saved("Aaa-One.mp3", 1000000);
        saved("Bbb-Two.mp3", 2000000);
        saved("Ccc-Three.mp3", 3000000);
        activity.btn.performClick();
        return activity.downlfiles;
    }

    private DataSource playing() {
        // Null until the player has been given a source.
        return shadowOf(activity.mp).getDataSource();
    }

    private static DataSource source(String path) {
        // Wrapped in a DataSource so it can be compared with the player's source by equals.
        return DataSource.toDataSource(path);
    }

    @Test
    public void startShowsPlayerAndAudioPage() {
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("Сохранённые", activity.btn.getText().toString());
        assertEquals(0, activity.mSeekBar.getProgress());
        assertTrue(activity.playbtn.hasOnClickListeners() && activity.nextbtn.hasOnClickListeners() && activity.prevbtn.hasOnClickListeners());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.list1).getVisibility());
        assertEquals("https://m.vk.com/audio", shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        assertTrue(activity.web.getSettings().getDomStorageEnabled());
        assertTrue(page != null && client != null);
    }

    @Test
    public void optionsMenuReadsChecksFromPreferences() {
        // commit writes at once, so menu() below already reads both flags.
        activity.getSharedPreferences("set", 0).edit().putBoolean("cacheall", true).putBoolean("random", true).commit();
        RoboMenu menu = menu();
        assertEquals(4, menu.size());
        assertEquals("О программе", menu.findItem(R.id.about).getTitle());
        assertFalse(menu.findItem(R.id.downloadall).isCheckable());
        assertTrue(menu.findItem(R.id.cache).isChecked() && menu.findItem(R.id.rand).isChecked());
        // Building the menu also copies both flags into the activity's fields.
        assertTrue(activity.cacheall && activity.offrandom);
    }

    @Test
    public void aboutShowsVersionAndCloses() {
        select(R.id.about);
        AlertDialog about = (AlertDialog) dialog();
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().startsWith("Версия: 0.86b"));
        assertEquals("Закрыть", about.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(about.isShowing());
    }

    @Test
    public void cacheAllAndRandomAreKeptAcrossRestarts() {
        // Each select toggles one checkable item and stores it in the "set" preferences.
        select(R.id.cache);
        select(R.id.rand);
        assertTrue(activity.cacheall && activity.offrandom);
        start();
        RoboMenu menu = menu();
        assertTrue(menu.findItem(R.id.cache).isChecked() && menu.findItem(R.id.rand).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.cache));
        activity.onOptionsItemSelected(menu.findItem(R.id.rand));
        // Reading with a default of true means this passes only if false was actually stored.
        assertFalse(activity.getSharedPreferences("set", 0).getBoolean("cacheall", true));
        assertFalse(activity.getSharedPreferences("set", 0).getBoolean("random", true));
    }

    @Test
    public void caughtTrackOpensPlayOrDownload() {
        tap("Song-Band", "a1");
        ListView items = ((AlertDialog) dialog()).getListView();
        assertEquals("Воспроизвести", items.getItemAtPosition(0));
        assertEquals("Скачать", items.getItemAtPosition(1));
        // The choice dialog appears before anything is fetched.
        assertEquals(0, requests.get());
    }

    @Test
    public void playStreamsAndDownloadSavesWithoutPlaying() {
        tap("Song-Band", "a1");
        choose(0);
        // Playing streams straight from the url; the counter stays 0 because the shadow player
        // does not contact the server.
        assertEquals(source(url), playing());
        assertEquals("VK Music - Song-Band", activity.getTitle().toString());
        assertEquals(0, requests.get());
        tap("Song-Band", "a1");
        choose(1);
        assertEquals(5000, new File(dir, "Song-Band.mp3").length());
        // Downloading leaves the player on the stream it already had.
        assertEquals(source(url), playing());
    }

    @Test
    public void downloadSavesUnderSafeNameAndPlays() {
        // With caching on, a tap downloads at once under a progress dialog instead of offering the
        // choice.
        select(R.id.cache);
        String title = "Rock & Roll/Live-" + "x".repeat(120);
        tap(title, "a1");
        assertTrue(dialog() instanceof ProgressDialog && dialog().isShowing());
        // Runs the download's posted completion, which closes the progress dialog, shows the toast
        // and plays the file.
        idle();
        // Space, ampersand, space and slash each become an underscore, so the 17-character prefix
        // plus 120 x's gives 137 characters, cut to the first 100 (83 x's kept) before ".mp3".
        File file = new File(dir, ("Rock___Roll_Live-" + "x".repeat(120)).substring(0, 100) + ".mp3");
        assertEquals(5000, file.length());
        assertFalse(dialog().isShowing());
        assertEquals("Загружено в папку VKmusic", ShadowToast.getTextOfLatestToast());
        assertEquals(source(file.getPath()), playing());
    }

    @Test
    public void stoppedDownloadLeavesNoFile() throws Exception {
        // The download runs on its own thread, and the server holds the track back until it is stopped.
        Thread[] download = new Thread[1];
        // Downloads now run on their own thread, kept in the one-slot array so the test can join
        // it.
        ShadowPausedAsyncTask.overrideExecutor(task -> (download[0] = new Thread(task)).start());
        hold = new CountDownLatch(1);
        select(R.id.cache);
        tap("Song-Band", "a1");
        // Pressing the progress dialog's positive button while the body is still held stops the
        // download.
        press(DialogInterface.BUTTON_POSITIVE);
        // Release the body, wait for the download thread, then run what it posted, so the checks
        // see the final state.
        hold.countDown();
        download[0].join();
        idle();
        assertFalse(new File(dir, "Song-Band.mp3").exists());
        assertTrue(activity.loading);
        assertNull(shadowOf(activity.mp).getDataSource());
    }

    @Test
    public void downloadAllSavesEachNewTrackUntilThePageEnds() throws Exception {
        saved("Two-Band.mp3", 1000000);
        select(R.id.downloadall);
        // Download-all starts by running script that clicks the page's first audio item.
        assertTrue(shadowOf(activity.web).getLastLoadedUrl().contains("getElementsByClassName(\"audio_item\")[0].click()"));
        tap("One-Band", "a1");
        idle();
        assertEquals(5000, new File(dir, "One-Band.mp3").length());
        // After a track is saved, the next click targets the element following the reported id.
        assertTrue(shadowOf(activity.web).getLastLoadedUrl().contains("getElementById(\"a1\").nextElementSibling.click()"));
        tap("Two-Band", "a2");
        // Two taps give two requests, and the walk still moves past the already saved Two-Band to
        // the element after a2.
        assertEquals(2, requests.get());
        assertTrue(shadowOf(activity.web).getLastLoadedUrl().contains("getElementById(\"a2\").nextElementSibling.click()"));
        // The id loadallfiles reports that the page has no more tracks.
        page.showToast("", "loadallfiles");
        assertEquals("Все файлы загружены в папку VKmusic", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.downloadall);
    }

    @Test
    public void savedFilesListNewestFirstWithTitleOverArtist() throws Exception {
        saved("Aaa-One.mp3", 1000000);
        saved("My_Song-Some_Band.mp3", 2000000);
        activity.btn.performClick();
        ListView list = activity.downlfiles;
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Онлайн", activity.btn.getText().toString());
        assertEquals(2, list.getCount());
        // A null convertView makes the adapter build a new row.
        View row = list.getAdapter().getView(0, null, list);
        // The file name splits at the hyphen into title and artist, with underscores shown as
        // spaces.
        assertEquals("My Song", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Some Band", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // The same colour the page restyle injects; the row at index 1 has 0.
        assertEquals(0xFF3F51B5, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
        activity.btn.performClick();
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals("Сохранённые", activity.btn.getText().toString());
    }

    @Test
    public void tappedSavedFilePlays() throws Exception {
        ListView list = savedList();
        // Index 1 is Bbb; the title shows only the part before the hyphen.
        list.performItemClick(null, 1, 1);
        assertEquals(source(new File(dir, "Bbb-Two.mp3").getPath()), playing());
        assertEquals("VK Music - Bbb", activity.getTitle().toString());
    }

    @Test
    public void deleteRemovesFileAndKeepsCurrentTrack() throws Exception {
        ListView list = savedList();
        list.performItemClick(null, 1, 1);
        // Long-pressing the row that is playing opens no dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertNull(dialog());
        // Long-press Ccc, take the first option, then confirm.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(dir, "Ccc-Three.mp3").exists());
        assertEquals(2, activity.downlfiles.getCount());
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
        // Removing the row above moves the current track from index 1 to 0, still on Bbb.
        assertEquals(0, activity.filestart);
        assertEquals("Bbb", activity.downlfiles.getItemAtPosition(activity.filestart));
    }

    @Test
    public void timerMovesSeekBarAndStartsNextTrackAtEnd() throws Exception {
        ListView list = savedList();
        list.performItemClick(null, 0, 0);
        activity.t.join();
        // With the 5000 ms duration, 3 s moves the bar to 2 or more, and 6 s passes the end, so
        // Bbb, the row after Ccc, starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.mSeekBar.getProgress() >= 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("VK Music - Bbb", activity.getTitle().toString());
    }

    @Test
    public void nextAndPreviousWalkSavedFiles() throws Exception {
        ListView list = savedList();
        list.performItemClick(null, 1, 1);
        // From Bbb (1) next goes to Aaa (2), then wraps around to Ccc (0).
        activity.nextbtn.performClick();
        assertEquals("VK Music - Aaa", activity.getTitle().toString());
        activity.nextbtn.performClick();
        assertEquals("VK Music - Ccc", activity.getTitle().toString());
        // From Aaa (2) previous goes to Bbb, then Ccc, and a further press at row 0 stays on Ccc.
        list.performItemClick(null, 2, 2);
        activity.prevbtn.performClick();
        assertEquals("VK Music - Bbb", activity.getTitle().toString());
        activity.prevbtn.performClick();
        activity.prevbtn.performClick();
        assertEquals("VK Music - Ccc", activity.getTitle().toString());
    }

    @Test
    public void playPauseAndSeek() throws Exception {
        savedList().performItemClick(null, 0, 0);
        activity.playbtn.performClick();
        assertFalse(activity.mp.isPlaying());
        assertEquals("\ue071", activity.playbtn.getText().toString());
        activity.playbtn.performClick();
        assertTrue(activity.mp.isPlaying());
        assertEquals("\ue072", activity.playbtn.getText().toString());
        // Progress is in seconds: 3 becomes a seek to 3000 ms once the looper is idled.
        shadowOf(activity.mSeekBar).getOnSeekBarChangeListener().onProgressChanged(activity.mSeekBar, 3, true);
        idle();
        assertEquals(3000, activity.mp.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousOnThePageClickNeighbours() {
        page.showToast("Song-Band", "a1");
        // With no saved track playing, next and previous run script that clicks the page
        // neighbours of the last reported id.
        activity.nextbtn.performClick();
        assertTrue(shadowOf(activity.web).getLastLoadedUrl().contains("getElementById(\"a1\").nextElementSibling.click()"));
        activity.prevbtn.performClick();
        assertTrue(shadowOf(activity.web).getLastLoadedUrl().contains("getElementById(\"a1\").previousElementSibling.click()"));
        assertTrue(activity.autoclick);
    }

    @Test
    public void ringingPhonePausesPlayback() throws Exception {
        savedList().performItemClick(null, 0, 0);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric delivers the new call state to the activity's phone listener.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(activity.mp.isPlaying());
        assertEquals("\ue071", activity.playbtn.getText().toString());
    }

    @Test
    public void backGoesBackInPageThenStopsAndLeaves() throws Exception {
        // Two history entries let the first back press go back in the page without leaving.
        shadowOf(activity.web).pushEntryToHistory("https://m.vk.com/audio");
        shadowOf(activity.web).pushEntryToHistory("https://m.vk.com/audio?section=recoms");
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        savedList().performItemClick(null, 0, 0);
        // One back step has used up the history, so this press stops the player and finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.mp).getState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageIsRestyledAfterLoad() {
        // The restyle is injected as script once the page finishes loading.
        client.onPageFinished(activity.web, "https://m.vk.com/audio");
        assertTrue(shadowOf(activity.web).getLastLoadedUrl().contains(".ai_current{ background:#3F51B5"));
    }

    @Test
    public void savedTrackPlaysFromFolderWithoutRequest() throws Exception {
        File file = saved("Song-Band.mp3", 1000000);
        // A name already in the folder plays the local file, shows a toast and fetches nothing.
        tap("Song-Band", "a1");
        assertEquals("Этот файл уже загружен", ShadowToast.getTextOfLatestToast());
        assertEquals(source(file.getPath()), playing());
        assertEquals(0, requests.get());
    }

    @Test
    public void trackCaughtDuringDownloadWaits() {
        select(R.id.cache);
        tap("One-Band", "a1");
        // Both taps reach the server, but the second only gets a toast; nothing plays until the
        // first download's completion runs on idle.
        tap("Two-Band", "a2");
        assertEquals("Дождитесь загрузки предыдущего файла", ShadowToast.getTextOfLatestToast());
        assertEquals(2, requests.get());
        assertNull(playing());
        idle();
        assertTrue(new File(dir, "One-Band.mp3").exists());
        assertFalse(new File(dir, "Two-Band.mp3").exists());
    }

    @Test
    public void withoutPermissionsTheyAreAskedFor() {
        // With these denied, a tap asks for all three storage and phone permissions and shows no
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        tap("Song-Band", "a1");
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(dialog());
        assertEquals(0, requests.get());
    }
}
