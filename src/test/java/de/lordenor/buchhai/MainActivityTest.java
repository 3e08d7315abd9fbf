/*
 * Robolectric tests of MainActivity's frame: one-time device registration on the first start, the
 * navigation drawer opened from the toolbar and by the back key, the search history screen, and
 * the drawer entries for settings and info. Each test drives the UI as a user would, through menu
 * actions, clicks and the back key, then checks what was started, shown or stored. The helpers let
 * the main looper run after each action, so posted work and fragment changes finish before the
 * assertions.
 */
package de.lordenor.buchhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import bookapi.BookApiStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsSearchInDrawerAndRegistersDeviceOnce() throws Exception {
        BookApiStub stub = StubbedApp.prepare();
        // Counts from the stub's current size, so only registrations made during this test are
        // compared.
        int before = stub.registrations.size();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.findViewById(R.id.drawerLayout) instanceof DrawerLayout);
        for (int id : new int[] {R.id.titel, R.id.stichwort, R.id.isbn, R.id.autor, R.id.search_button, R.id.barcode_button}) {
            assertNotNull(activity.findViewById(id));
        }
        // Registration runs in the background; the "DeviceRegistration" activity preference turns
        // true once it is done, and the test waits for that.
        StubbedApp.waitUntil(() -> activity.getPreferences(0).getBoolean("DeviceRegistration", false));
        assertEquals(before + 1, stub.registrations.size());
        // The registration carries the device's android_id.
        assertEquals("a1b2c3d4e5f60718", stub.registrations.get(before).get("android_id"));

        // A second start sees the stored flag and registers nothing more, so the count stays at
        // before + 1.
        Robolectric.setupActivity(MainActivity.class);
        StubbedApp.drainBackground();
        assertEquals(before + 1, stub.registrations.size());
    }

    /**
     * Fires a drawer entry the way NavigationView does on a tap, then idles so the resulting
     * screen switch or started activity completes.
     */
    private static void selectDrawerItem(MainActivity activity, int id) {
        NavigationView navigation = activity.findViewById(R.id.nvView);
        ((MenuBuilder) navigation.getMenu()).performItemAction(navigation.getMenu().findItem(id), 0);
        StubbedApp.idle();
    }

    /**
     * Clicks each ImageButton child of the toolbar, which is how the navigation icon is reached
     * here.
     */
    private static void tapToolbarNavigation(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        StubbedApp.idle();
    }

    /** Runs the frames that move the drawer; each draw pass calls computeScroll. */
    private static void runDrawerFrames(DrawerLayout drawer) {
        // 60 frames of 16 ms, close to one second, for the drawer's open or close animation to
        // finish.
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll();
            shadowOf(drawer.getContext().getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void drawerOpensFromToolbarAndBackOpensItBeforeLeaving() throws Exception {
        MainActivity activity = StubbedApp.startMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        tapToolbarNavigation(activity.findViewById(R.id.toolbar));
        runDrawerFrames(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        drawer.closeDrawers();
        runDrawerFrames(drawer);
        // With the drawer closed, the first back press opens it and shows a hint toast instead of
        // leaving; only the second press finishes the activity.
        activity.onBackPressed();
        runDrawerFrames(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Zum Beenden erneut tippen", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyListsSavedSearchesAndRunsThemAgain() throws Exception {
        MainActivity activity = StubbedApp.startMain();
        selectDrawerItem(activity, R.id.navigation_drawer_history);
        // Without a history.dat file, the history entry only shows this toast.
        assertEquals("Kein bisheriger Suchverlauf", ShadowToast.getTextOfLatestToast());

        // Three saved searches in title;keyword;ISBN;author form, written to the same private file
        // a search saves to.
        try (FileOutputStream history = activity.openFileOutput("history.dat", 0)) {
            history.write("Winnetou;;;\n;Silbersee;;Karl May\nGibt es nicht;;;\n".getBytes(StandardCharsets.UTF_8));
        }
        selectDrawerItem(activity, R.id.navigation_drawer_history);
        RecyclerView rv = activity.findViewById(R.id.rv_history);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Row 1 shows the second line of the file, so rows keep the file's order.
        assertEquals("Silbersee", ((TextView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.history_stichwort)).getText().toString());
        assertEquals("Karl May", ((TextView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.history_autor)).getText().toString());

        // Tapping a row runs its criteria again: keyword Silbersee with author Karl May puts Der
        // Schatz im Silbersee first.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(PriceSortedList.class.getName(), StubbedApp.nextStarted(activity).getComponent().getClassName());
        assertEquals("Der Schatz im Silbersee", BookDownloader.getAllBooks().get(0).title);

        // A saved search that finds nothing gives the no-hits toast and starts no list.
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        StubbedApp.waitUntil(() -> "Keine Treffer gefunden".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        selectDrawerItem(activity, R.id.navigation_drawer_home);
        // Home swaps the history list back out for the search form.
        assertTrue(activity.findViewById(R.id.titel) != null && activity.findViewById(R.id.rv_history) == null);
    }

    @Test
    public void settingsCheckBoxStopsCoverDownloads() throws Exception {
        MainActivity activity = StubbedApp.startMain();
        selectDrawerItem(activity, R.id.navigation_drawer_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // The box starts unchecked, so one tap stores true.
        screen.findViewById(R.id.settings_download_images).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("downloadImages", false));

        // A new list loaded while the setting is on: the first book has a cover URL, yet its image
        // is the shared default bitmap, so no cover was downloaded.
        StubbedApp.priceListFor("Der Herr der Ringe", "").setup();
        StubbedApp.drainBackground();
        Book book = BookDownloader.getAllBooks().get(0);
        assertFalse(book.imageUrl.isEmpty());
        assertSame(ImageDownloader.defaultBitmap, book.image);
    }

    @Test
    public void infoOpensAboutScreenWhichGoesBack() throws Exception {
        MainActivity activity = StubbedApp.startMain();
        selectDrawerItem(activity, R.id.navigation_drawer_info);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(about.getString(R.string.about_text), ((TextView) about.findViewById(R.id.about_text)).getText().toString());
        // The About toolbar's navigation icon finishes that screen.
        tapToolbarNavigation(about.findViewById(R.id.about_toolbar));
        assertTrue(about.isFinishing());
    }
}
