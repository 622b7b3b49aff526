/*
 * Runs the app's main, category and article screens under Robolectric against a local NewsServer.
 * startServer opens that server once for the whole class, on the port of the
 * com.pelrono.shroksnews.URL property, serving the stubs folder. Each test builds activities with
 * Robolectric.buildActivity, finds views by id and reads the intents they start through their
 * shadows, so no other app is launched. Feeds and images arrive on background threads and are
 * handed to the main looper, so tests poll through waitFor rather than asserting right after
 * setup. The helpers at the end build screens and intents, lay lists out to read headings, switch
 * connectivity and count dispatcher threads.
 */
package com.pelrono.shroksnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;
import com.squareup.picasso.PicassoProvider;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.NewsServer;

/** The app's jobs under Robolectric, against the stand-in server of stubs/ at MainActivity.URL. */
@RunWith(RobolectricTestRunner.class)
public class NewsReaderTest {
    /**
     * The base address the app fetches from. Tests append paths such as Sports or
     * news/api/lost-dog straight to it, so it must end with a slash, and startServer takes its
     * port for the server.
     */
    static final String URL = System.getProperty("com.pelrono.shroksnews.URL");
    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The folder is resolved against the working directory, so the tests must run where
        // stubs/articles.json and stubs/images lie.
        server = NewsServer.start(URI.create(URL).getPort(), Paths.get("stubs"));
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 closes the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    @Before
    public void startPicasso() {
        // Android creates the providers of the manifest at start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void mainScreenStartsWithToolbarDrawerAndHomeList() {
        // setup() runs create, start and resume and makes the window visible, so the views below
        // are inflated.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Shroks News", toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < drawer.size(); i++) {
            categories.add(drawer.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("National", "International", "Business", "Sports", "Entertainment",
                "Lifestyle", "Articles", "Others", "Technology"), categories);
        assertNotNull(activity.findViewById(R.id.home_recycler));
        assertNotNull(activity.findViewById(R.id.progress_bar));
    }

    @Test
    public void homeFeedShowsTheLeadOfEachSectionWithItsImage() {
        RecyclerView list = homeScreen().findViewById(R.id.home_recycler);
        // Nine headings, one row per home section, each the newest article of its section, since
        // the server sorts every section newest first.
        assertEquals(Arrays.asList("New bridge opens over the river", "Climate talks end with a deal",
                "Central bank holds its rates", "Home side wins the cricket final", "Broadband reaches hill villages",
                "Film festival opens this week", "Warm soups for winter", "Opinion: roads before rails",
                "Cold week ahead, forecasters say"), headings(list));
        ImageView image = list.getChildAt(0).findViewById(R.id.news_image);
        // Picasso fetches the image from news_images/ on its own thread, so the drawable appears
        // only after waitFor lets that answer reach the main looper.
        waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void tappingAHomeRowOpensTheArticle() {
        MainActivity activity = homeScreen();
        // Row 3 is the fourth row: the cricket-final article in the list checked by the previous
        // test.
        assertRowOpensArticle(activity, activity.findViewById(R.id.home_recycler), 3, "cricket-final");
    }

    @Test
    public void drawerItemOpensItsCategoryList() {
        CategoryActivity category = categoryScreen(R.id.sports);
        Intent intent = category.getIntent();
        // The drawer's intent carries the category feed address (the base URL plus the item
        // title), the base URL itself, and the title shown in the toolbar.
        assertEquals(URL + "Sports", intent.getStringExtra(MainActivity.EXTRA_PARAM));
        assertEquals(URL, intent.getStringExtra(MainActivity.EXTRA_URL));
        assertEquals("Sports", category.getTitle());
        RecyclerView list = category.findViewById(R.id.category_recycler);
        // The category adapter is set only once the feed has been fetched and parsed.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Home side wins the cricket final", "Record field for the city marathon",
                "Football team names a new coach"), headings(list));
    }

    @Test
    public void tappingACategoryRowOpensTheArticle() {
        CategoryActivity category = categoryScreen(R.id.others);
        RecyclerView list = category.findViewById(R.id.category_recycler);
        waitFor(() -> list.getAdapter() != null);
        // Row 1 is the second article of the Others list.
        assertRowOpensArticle(category, list, 1, "lost-dog");
    }

    @Test
    public void badFeedsGiveErrorDialogsAndEveryHomeSectionARow() throws Exception {
        // A server whose only article, a national one, has a date that does not parse.
        Path folder = Files.createTempDirectory("news");
        Files.write(folder.resolve("articles.json"), ("[{\"id\": 1, \"news_date\": \"yesterday\", \"category_id\":"
                + " {\"category_name\": \"National\"}, \"states_id\": null, \"city_id\": null, \"url\": \"u\","
                + " \"heading\": \"Bad date\", \"image\": \"blue.png\", \"description\": \"d\"}]").getBytes());
        // Port 0 lets the system pick a free port, which is read back to build this server's base
        // URL.
        HttpServer bad = NewsServer.start(0, folder);
        String base = "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
        try {
            // The National feed holds the bad date, so parsing fails and the dialog shows the
            // parser's message.
            categoryScreen(base, "National");
            assertEquals("Unparseable date: \"yesterday\"", error());
            // No section is named Nowhere, so the server answers 404 and the screen shows its
            // generic message instead.
            categoryScreen(base, "Nowhere");
            assertEquals("Please try after sometime!", error());

            MainActivity activity = homeScreen();
            RecyclerView list = activity.findViewById(R.id.home_recycler);
            // Kept so the wait below can tell when the bad feed's ParseJson has replaced the first
            // adapter.
            RecyclerView.Adapter feed = list.getAdapter();
            // Fed from the bad server, HomeData still gives each of the nine sections a row with
            // an empty heading. National's only article fails to parse, and the other sections are
            // empty.
            new HomeData(activity, base).ParseJson();
            waitFor(() -> list.getAdapter() != feed);
            assertEquals(Arrays.asList("", "", "", "", "", "", "", "", ""), headings(list));
        } finally {
            // Stopped in finally so that a failed assertion does not leave this server's port
            // open.
            bad.stop(0);
        }
    }

    @Test
    public void articleScreenLoadsTheNewsAndShowsProgressAsConnectivitySays() {
        // Built directly with the extras the rows send: EXTRA_URL is the base and EXTRA_NEWS the
        // full article address.
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, new Intent()
                .putExtra(HomeData.EXTRA_URL, URL).putExtra(HomeData.EXTRA_NEWS, URL + "news/api/lost-dog")).setup().get();
        WebView web = activity.findViewById(R.id.news_web_view);
        View progress = activity.findViewById(R.id.progress_bar);
        assertEquals(URL + "news/api/lost-dog", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client's callbacks are called by hand. While a page loads, the progress bar shows
        // and the WebView hides; finishing swaps them back.
        client.onPageStarted(web, URL, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        client.onPageFinished(web, URL);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // Offline, starting a page leaves the progress bar hidden, and finishing it leaves the
        // WebView hidden too.
        setOnline(false);
        client.onPageStarted(web, URL, null);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        client.onPageFinished(web, URL);
        assertEquals(View.INVISIBLE, web.getVisibility());
    }

    @Test
    public void articleLinksOpenOutsideAndALoadErrorShowsTheMessage() {
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, new Intent()
                .putExtra(HomeData.EXTRA_NEWS, URL + "news/api/lost-dog")).setup().get();
        WebView web = activity.findViewById(R.id.news_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The https link returns true and is handed to another app with ACTION_VIEW. The mailto
        // link returns false and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://elsewhere.example/page", intent.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "mailto:editor@news.example"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The blank page that replaces the failed one starts and finishes as a real WebView would.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // A host lookup failure makes the screen load about:blank and show its message. idle runs
        // what the screen posts to the main looper.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "failed", URL);
        idle();
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        TextView message = activity.findViewById(R.id.message_text);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("This page could not be loaded.", message.getText().toString());
    }

    @Test
    public void toolbarMenuOpensLinksShowsTheVersionAndReloads() {
        // Counts dispatcher threads before this test builds its screens, so the end compares
        // against this baseline rather than zero, since threads from earlier tests may still run.
        long dispatchers = networkDispatchers();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main and article screens share one pair of site and developer links; the category
        // screen uses another pair.
        assertMenu(main.get(), "https://www.news.example/", "https://www.developer.example");
        ActivityController<CategoryActivity> category = Robolectric.buildActivity(CategoryActivity.class,
                categoryIntent(URL, "Business")).setup();
        assertMenu(category.get(), "https://www.newsportal.example/", "https://www.appdeveloper.example");
        ActivityController<NewsActivity> news = Robolectric.buildActivity(NewsActivity.class, new Intent()
                .putExtra(HomeData.EXTRA_NEWS, URL + "news/api/tea-exports")).setup();
        assertMenu(news.get(), "https://www.news.example/", "https://www.developer.example");

        // Reload recreates each screen. After idle lets the recreation run, the old instance is
        // destroyed and the controller holds a new one.
        for (ActivityController<? extends Activity> screen : Arrays.asList(main, category, news)) {
            Activity before = screen.get();
            shadowOf(before).clickMenuItem(R.id.reload);
            idle();
            assertTrue(before.isDestroyed());
            assertNotSame(before, screen.get());
        }
        // The new main and category screens fetch again.
        RecyclerView home = main.get().findViewById(R.id.home_recycler);
        RecyclerView business = category.get().findViewById(R.id.category_recycler);
        waitFor(() -> home.getAdapter() != null && business.getAdapter() != null);
        // Each screen's request threads end with it.
        main.destroy();
        category.destroy();
        // Passes only once the threads of the two destroyed screens have ended and the count is
        // back to the baseline.
        waitFor(() -> networkDispatchers() == dispatchers);
    }

    @Test
    public void homeButtonOpensTheDrawerAndUpArrowsClose() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The drawer slides open in animation frames. Up to 100 steps of 16 ms of looper time run,
        // each followed by computeScroll to move the drawer on, about 1.6 s in all.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        CategoryActivity category = categoryScreen(URL, "Lifestyle");
        shadowOf(category).clickMenuItem(android.R.id.home);
        // On the category and article screens the home button is the up arrow, which finishes the
        // activity.
        assertTrue(category.isFinishing());
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, new Intent()
                .putExtra(HomeData.EXTRA_NEWS, URL + "news/api/marathon")).setup().get();
        shadowOf(news).clickMenuItem(android.R.id.home);
        assertTrue(news.isFinishing());
    }

    @Test
    public void offlineDialogComesAndGoesAndNoFetchStartsOffline() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        setOnline(false);
        // The broadcast reaches the screen's connectivity receiver. With no active network it
        // shows the offline dialog; once online again it dismisses that same dialog.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet Connection", textOf(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Please connect to internet", textOf(dialog, android.R.id.message));
        setOnline(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(dialog.isShowing());

        setOnline(false);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A screen created offline starts no fetch: two seconds of looper time later the progress
        // bar is hidden and the list has no adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, offline.findViewById(R.id.progress_bar).getVisibility());
        assertNull(((RecyclerView) offline.findViewById(R.id.home_recycler)).getAdapter());
    }

    /**
     * Returns only after the home feed has arrived, which shows as the list getting its adapter.
     */
    private static MainActivity homeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.home_recycler);
        waitFor(() -> list.getAdapter() != null);
        return activity;
    }

    /** Picks a drawer item and starts the category screen with the intent the main screen sent. */
    private static CategoryActivity categoryScreen(int item) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    private static CategoryActivity categoryScreen(String base, String category) {
        return Robolectric.buildActivity(CategoryActivity.class, categoryIntent(base, category)).setup().get();
    }

    /**
     * Gives the same three extras the drawer sends, for example base + "Business" as the feed
     * address, the base itself, and "Business" as the category.
     */
    private static Intent categoryIntent(String base, String category) {
        return new Intent().putExtra(MainActivity.EXTRA_PARAM, base + category)
                .putExtra(MainActivity.EXTRA_URL, base).putExtra(MainActivity.EXTRA_CATEGORY, category);
    }

    /** Waits for the screen's error dialog; checks its title, dismisses it and returns its message. */
    private static String error() {
        // Checks isShowing too, since the latest dialog may be an earlier one already dismissed,
        // as in the test that calls this twice.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Error", textOf(dialog, android.support.v7.appcompat.R.id.alertTitle));
        dialog.dismiss();
        return textOf(dialog, android.R.id.message);
    }

    /** Taps a row, as laid out, and checks that it opens the article at that url under the base URL. */
    private static void assertRowOpensArticle(Activity activity, RecyclerView list, int row, String url) {
        // Lays the list out first so the row to tap exists as a child; the row index counts
        // children in layout order.
        headings(list);
        list.getChildAt(row).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(URL + "news/api/" + url, intent.getStringExtra(HomeData.EXTRA_NEWS));
        assertEquals(URL, intent.getStringExtra(HomeData.EXTRA_URL));
    }

    /** Lays the list out tall enough for every row and returns the rows' headings. */
    private static List<String> headings(RecyclerView list) {
        // An exact size of 480 by 40000 px leaves room for every row, so RecyclerView creates a
        // child for each item. That gives nine children on the home screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 40000);
        List<String> headings = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            headings.add(textOf(list.getChildAt(i), R.id.news_heading));
        }
        return headings;
    }

    private static String textOf(Object parent, int id) {
        // Dialog and View share no type that has findViewById, hence the cast either way; any
        // other argument throws ClassCastException.
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Offline is given as no active network info; online is a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static long networkDispatchers() {
        // Counts live threads of Volley's NetworkDispatcher class across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Volley and Picasso answer on the main looper from their own threads: let both clocks run. */
    private static void waitFor(BooleanSupplier condition) {
        // Each round runs 50 ms of main looper time, then sleeps 20 ms of real time for the worker
        // threads. So up to 500 rounds give 25 s of looper time and about 10 s of real waiting.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more, so a condition that is still false after the last round fails the
        // test.
        assertTrue(condition.getAsBoolean());
    }

    private static void assertMenu(Activity activity, String site, String developer) {
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("App Version: 1.0", menu.getItem(1).getTitle().toString());
        String[][] links = {{"about", site + "about"}, {"developer", developer}, {"privacy", site + "privacy"},
                {"app_update", "https://play.google.com/store/apps/details?id=com.pelrono.shroksnews"}};
        for (String[] link : links) {
            // Ids are looked up by name in the app's resources, so each link row can name its menu
            // item as a string.
            shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(link[0], "id", activity.getPackageName()));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getDataString());
        }
    }
}
