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
    private final AtomicInteger requests = new AtomicInteger();
    private CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;
    private String url;
    private MainActivity activity;
    private WebViewClient client;
    private MainActivity.WebAppInterface page;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // The audio server's part: every request gets a 5000-byte track.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 5000);
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[5000]);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3?extra=1";
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        start();
        dir = new File(activity.musicdir);
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.web).getWebViewClient();
        page = (MainActivity.WebAppInterface) shadowOf(activity.web).getJavascriptInterface("Android");
    }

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
        client.onLoadResource(activity.web, url);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        Dialog dialog = dialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button) : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        idle();
    }

    private static void choose(int item) {
        ListView items = ((AlertDialog) dialog()).getListView();
        items.performItemClick(null, item, 0);
        idle();
    }

    private File saved(String name, long modified) throws Exception {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        file.setLastModified(modified);
        return file;
    }

    /** Saves Ccc-Three, Bbb-Two and Aaa-One, newest first, and opens the list. */
    private ListView savedList() throws Exception {
        saved("Aaa-One.mp3", 1000000);
        saved("Bbb-Two.mp3", 2000000);
        saved("Ccc-Three.mp3", 3000000);
        activity.btn.performClick();
        return activity.downlfiles;
    }

    private DataSource playing() {
        return shadowOf(activity.mp).getDataSource();
    }

    private static DataSource source(String path) {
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
    public void timerMovesSeekBarAndStartsNextTrackAtEnd() throws Exception {
        ListView list = savedList();
        list.performItemClick(null, 0, 0);
        activity.t.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.mSeekBar.getProgress() >= 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("VK Music - Bbb", activity.getTitle().toString());
    }

    @Test
    public void nextAndPreviousWalkSavedFiles() throws Exception {
        ListView list = savedList();
        list.performItemClick(null, 1, 1);
        activity.nextbtn.performClick();
        assertEquals("VK Music - Aaa", activity.getTitle().toString());
        activity.nextbtn.performClick();
        assertEquals("VK Music - Ccc", activity.getTitle().toString());
        list.performItemClick(null, 2, 2);
        activity.prevbtn.performClick();
        assertEquals("VK Music - Bbb", activity.getTitle().toString());
        activity.prevbtn.performClick();
        activity.prevbtn.performClick();
        assertEquals("VK Music - Ccc", activity.getTitle().toString());
    }
}
