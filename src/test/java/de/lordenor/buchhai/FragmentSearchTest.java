/*
 * Robolectric tests of MainActivity's search form, from typed criteria or a scanned barcode to the
 * started PriceSortedList. They cover the progress dialog during a search, the results collected
 * in BookDownloader, the history file written once per repeated search, the drawer's
 * recommendations submenu, the error toasts that stop a search before anything is started or
 * saved, and the camera permission and scan result path. Each test starts MainActivity through
 * StubbedApp, and the expected counts and titles depend on the search data it provides.
 */
package de.lordenor.buchhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.SubMenu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FragmentSearchTest {

    @Test
    public void searchOpensPriceListAndSavesHistoryLineOnce() throws Exception {
        MainActivity activity = StubbedApp.startMain();
        // The four strings fill title, keyword, ISBN and author in that order, the same order as
        // the fields of a history line.
        StubbedApp.search(activity, "Der Ölprinz", "", "", "Karl May");

        // Taken right after the search call, before the list has been started, so the progress
        // dialog must still be showing; once nextStarted returns the list's intent, the dialog
        // must be dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof BookProgressDialog && progress.isShowing());
        assertEquals(PriceSortedList.class.getName(), StubbedApp.nextStarted(activity).getComponent().getClassName());
        assertFalse(progress.isShowing());
        assertEquals(3, BookDownloader.getSizeAllBooks());

        // the same search again, from the keyboard's Done key
        ((EditText) activity.findViewById(R.id.autor)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        StubbedApp.nextStarted(activity);
        File history = new File(activity.getFilesDir(), "history.dat");
        // One line per search, fields joined by ';' with empty ones left blank, read as UTF-8 so
        // the 'Ö' comes back intact.
        assertEquals("Der Ölprinz;;;Karl May\n", new String(Files.readAllBytes(history.toPath()), StandardCharsets.UTF_8));

        // criteria with '&' reach the API whole
        StubbedApp.search(activity, "Max & Moritz", "", "", "");
        StubbedApp.nextStarted(activity);
        assertEquals(6, BookDownloader.getSizeAllBooks());
        // Every one of the six results carries the full title, which also shows that the three
        // earlier results were replaced rather than kept.
        assertTrue(BookDownloader.getAllBooks().stream().allMatch(b -> b.title.equals("Max & Moritz")));
    }

    @Test
    public void recommendationsFillDrawerSubmenuAndOpenDetail() throws Exception {
        MainActivity activity = StubbedApp.startMain();
        StubbedApp.search(activity, "Winnetou", "", "", "");
        StubbedApp.nextStarted(activity);

        // Item 4 of the drawer menu holds the recommendations submenu, filled with 5 entries after
        // this search.
        SubMenu recommendations = ((NavigationView) activity.findViewById(R.id.nvView)).getMenu().getItem(4).getSubMenu();
        assertEquals(5, recommendations.size());
        ((MenuBuilder) recommendations).performItemAction(recommendations.getItem(2), 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), detail.getComponent().getClassName());
        Book book = detail.getParcelableExtra("book");
        assertEquals(recommendations.getItem(2).getTitle(), book.title);
        assertFalse(book.title.startsWith("Winnetou"));
    }

    @Test
    public void searchErrorsToastAndStartNothing() throws Exception {
        MainActivity activity = StubbedApp.startMain();
        StubbedApp.search(activity, "", "", "", "");
        // Empty criteria are refused with a toast before any request starts.
        assertEquals("Bitte Suchparameter eingeben", ShadowToast.getTextOfLatestToast());

        StubbedApp.search(activity, "Gibt es nicht", "", "", "");
        // No hits is known only once the request returns, so the test waits for that toast.
        StubbedApp.waitUntil(() -> "Keine Treffer gefunden".equals(ShadowToast.getTextOfLatestToast()));

        // With airplane mode on, the search is refused with its own toast.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        StubbedApp.search(activity, "Faust", "", "", "");
        assertEquals("Flugmodus an", ShadowToast.getTextOfLatestToast());

        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // With airplane mode off but no active network, the connection toast is shown instead.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StubbedApp.search(activity, "Faust", "", "", "");
        assertEquals("Keine Verbindung", ShadowToast.getTextOfLatestToast());

        // After all background work and main-thread tasks have run, none of these searches started
        // a list or wrote a history file.
        StubbedApp.drainBackground();
        shadowOf(activity.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getFilesDir(), "history.dat").exists());
    }

    @Test
    public void scannedEanLandsInIsbnFieldAndIsSearched() throws Exception {
        MainActivity activity = StubbedApp.startMain();
        // Permission granted beforehand, so the button opens the scanner directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.barcode_button).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // The scan intent lists the barcode formats it accepts; EAN_13 must be among them.
        assertTrue(scan.getStringExtra("SCAN_FORMATS").contains("EAN_13"));

        // An OK result fills the ISBN field and starts the search by itself, without a button
        // press.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9783608952128"));
        assertEquals("9783608952128", ((EditText) activity.findViewById(R.id.isbn)).getText().toString());
        assertEquals(PriceSortedList.class.getName(), StubbedApp.nextStarted(activity).getComponent().getClassName());
        assertEquals("Der Herr der Ringe", BookDownloader.getAllBooks().get(0).title);
    }

    @Test
    public void scanWithoutPermissionAsksForItAndCancelledScanChangesNothing() throws Exception {
        MainActivity activity = StubbedApp.startMain();
        activity.findViewById(R.id.barcode_button).performClick();
        // Without the permission, the first tap only requests it; the request shows up as the one
        // started activity, and nothing follows it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the system says a rationale should be shown, a tap shows the explanation in a
        // snackbar.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.findViewById(R.id.barcode_button).performClick();
        StubbedApp.idle();
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.permission_camera_rationale), snackbar.getText().toString());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.barcode_button).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // A cancelled scan with no data leaves the ISBN field empty and opens no progress dialog.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("", ((EditText) activity.findViewById(R.id.isbn)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
