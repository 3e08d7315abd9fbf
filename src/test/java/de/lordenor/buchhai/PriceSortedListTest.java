/*
 * Robolectric tests of the price list and of the portal list, both fed from BookDownloader's
 * results for a search. They cover paging 20 rows at a time as the list is scrolled, ascending
 * order by total, row text, cover downloads including ones that start late, the filter dialog's
 * price bounds, media type, flags, sort orders and error handling, and the per-shop tabs of the
 * portal view, also after recreation. Lists are built through StubbedApp for a title or an author;
 * expected rows are taken from BookDownloader's own lists, while counts such as 25 or 42 are fixed
 * by the search data.
 */
package de.lordenor.buchhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PriceSortedListTest {

    @Test
    public void listShowsCheapestFirstPagesByTwentyDownloadsCoversAndOpensDetail() throws Exception {
        ActivityController<PriceSortedList> controller = StubbedApp.priceListFor("", "Karl May").create();
        PriceSortedList list = controller.get();
        RecyclerView rv = list.findViewById(R.id.rv);
        // create() alone already loads the results: the title counts all 25 hits while the adapter
        // holds only the first page of 20.
        assertEquals("Preisansicht (25 Treffer)", list.getSupportActionBar().getTitle());
        assertEquals(20, rv.getAdapter().getItemCount());

        controller.start().resume().visible();
        // Row 19 is the last of the first page; reaching it loads the rest, 20 + 5 = 25.
        rv.scrollToPosition(19);
        StubbedApp.idle();
        assertEquals(25, rv.getAdapter().getItemCount());
        List<Book> books = BookDownloader.getAllBooks();
        for (int i = 1; i < books.size(); i++) {
            // Totals are BigDecimal, so order is checked with compareTo: cheapest first.
            assertTrue(books.get(i - 1).total.compareTo(books.get(i).total) <= 0);
        }
        rv.scrollToPosition(0);
        StubbedApp.settle();
        for (int i = 0; i < 3; i++) {
            TextView total = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.book_total);
            // The same format the adapter uses: two decimals, then the currency symbol.
            assertEquals(String.format("%.2f %s", books.get(i).total, books.get(i).currencySymbol), total.getText().toString());
        }
        // Covers arrive in the background; afterwards a book without an image URL holds the shared
        // default bitmap and a book with one holds a downloaded image.
        StubbedApp.waitUntil(() -> books.stream().allMatch(b -> b.image != null));
        for (Book book : books) {
            assertEquals(book.imageUrl.isEmpty(), book.image == ImageDownloader.defaultBitmap);
        }

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), detail.getComponent().getClassName());
        // assertSame holds because the recorded intent keeps the very Book object, so row 0 opened
        // the cheapest offer itself.
        assertSame(books.get(0), detail.getParcelableExtra("book"));
    }

    @Test
    public void coversOfEveryPageArriveWhenTheirDownloadsStartLate() throws Exception {
        ActivityController<PriceSortedList> controller = StubbedApp.priceListFor("", "Wilhelm Busch");
        List<Runnable> waiting = new ArrayList<>();
        // AsyncTasks are queued instead of run, so no cover download starts until the loop below.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        RecyclerView rv = controller.setup().get().findViewById(R.id.rv);
        rv.scrollToPosition(39);
        StubbedApp.idle();
        // All 42 offers are listed while every cover task is still waiting.
        assertEquals(42, rv.getAdapter().getItemCount());

        // An index loop re-reads the size each time, so tasks queued while earlier ones run are
        // run too, without a ConcurrentModificationException.
        for (int i = 0; i < waiting.size(); i++) {
            waiting.get(i).run();
        }
        assertTrue(BookDownloader.getAllBooks().stream().allMatch(b -> b.image != null));
    }

    /**
     * Taps the filter button, idles so the dialog fragment is shown, and finds it by its tag.
     */
    private static FilterDialogFragment openFilter(PriceSortedList list) {
        list.findViewById(R.id.button_filter_price).performClick();
        StubbedApp.idle();
        FilterDialogFragment dialog = (FilterDialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog_filter");
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * Fills the dialog as a user would: price bounds as text, the media spinner by index, then a
     * click on each given checkbox or radio id in order, then Apply. A click toggles, so a box
     * left checked by an earlier apply is unchecked again.
     */
    private static void apply(FilterDialogFragment dialog, String from, String to, int media, int... checked) {
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.valueFrom)).setText(from);
        ((EditText) view.findViewById(R.id.valueTo)).setText(to);
        ((Spinner) view.findViewById(R.id.spinner)).setSelection(media);
        // Idles so the spinner's selection has been handled before the clicks and Apply.
        StubbedApp.idle();
        for (int id : checked) {
            view.findViewById(id).performClick();
        }
        view.findViewById(R.id.btnApplyFilter).performClick();
        StubbedApp.idle();
    }

    private static String rowTitle(RecyclerView rv, int position) throws InterruptedException {
        // Settles first so the rows show the adapter's latest contents before they are read.
        StubbedApp.settle();
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.book_title)).getText().toString();
    }

    @Test
    public void filterDialogFiltersSortsAndOpensAgain() throws Exception {
        PriceSortedList list = StubbedApp.priceListFor("", "Karl May").setup().get();
        RecyclerView rv = list.findViewById(R.id.rv);
        List<Book> all = new ArrayList<>(BookDownloader.getAllBooks());

        FilterDialogFragment dialog = openFilter(list);
        Spinner spinner = dialog.getView().findViewById(R.id.spinner);
        // Four media choices; index 0 applies no media filter, index 3 keeps only Taschenbuch.
        assertEquals(4, spinner.getCount());
        assertEquals("Alles", spinner.getItemAtPosition(0));
        assertEquals("Taschenbuch", spinner.getItemAtPosition(3));
        // "20,5" uses a decimal comma and must be read as 20.5; the sort is by title, descending.
        apply(dialog, "10", "20,5", 3, R.id.radioSortTitle, R.id.radioOrderDescending);
        List<Book> expected = new ArrayList<>();
        for (Book b : all) {
            // Expected rows built independently: Taschenbuch only, total from 10 to 20.5, both
            // bounds included.
            if (b.mediaFilter.equals("Taschenbuch") && b.total.compareTo(BigDecimal.TEN) >= 0 && b.total.compareTo(new BigDecimal("20.5")) <= 0) {
                expected.add(b);
            }
        }
        expected.sort((l, r) -> r.title.compareTo(l.title));
        assertEquals("Preisansicht (" + expected.size() + " Treffer)", list.getSupportActionBar().getTitle());
        assertEquals(expected.size(), rv.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(expected.get(i).title, rowTitle(rv, i));
        }

        // Bounds and media reset to all; with image set, only offers with a non-empty image URL
        // remain.
        apply(openFilter(list), "", "", 0, R.id.checkBoxWithImage);
        assertEquals(all.stream().filter(b -> !b.imageUrl.isEmpty()).count(), rv.getAdapter().getItemCount());

        // the dialog keeps its last choices: "with image" is still checked and is unchecked here
        apply(openFilter(list), "", "", 0, R.id.checkBoxWithImage, R.id.checkBoxFirstEdition, R.id.checkBoxDustJacket, R.id.checkBoxSigned, R.id.radioSortAuthor);
        assertEquals("Preisansicht (1 Treffer)", list.getSupportActionBar().getTitle());
        assertEquals("Winnetou I", rowTitle(rv, 0));
    }

    @Test
    public void offerWithoutReadablePriceComesLastAndGoesWithAPriceBound() throws Exception {
        PriceSortedList list = StubbedApp.priceListFor("Der Schimmelreiter", "").setup().get();
        assertEquals(2, BookDownloader.getSizeAllBooks());
        // The second offer has no readable total and is listed after the priced one.
        assertNull(BookDownloader.getAllBooks().get(1).total);

        // Without bounds both offers count; a lower bound of 1 alone, or an upper bound of 10
        // alone, leaves one.
        apply(openFilter(list), "", "", 0);
        assertEquals("Preisansicht (2 Treffer)", list.getSupportActionBar().getTitle());
        apply(openFilter(list), "1", "", 0);
        assertEquals("Preisansicht (1 Treffer)", list.getSupportActionBar().getTitle());
        apply(openFilter(list), "", "10", 0);
        assertEquals("Preisansicht (1 Treffer)", list.getSupportActionBar().getTitle());
    }

    @Test
    public void filterDialogErrorsKeepDialogOrList() throws Exception {
        PriceSortedList list = StubbedApp.priceListFor("", "Wilhelm Busch").setup().get();
        RecyclerView rv = list.findViewById(R.id.rv);
        String firstRow = rowTitle(rv, 0);

        FilterDialogFragment dialog = openFilter(list);
        // From above To is rejected with a toast, and the dialog stays open.
        apply(dialog, "30", "10", 0);
        assertEquals("'Preis von' muss niedriger sein als 'Preis bis'", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());

        // Cancel dismisses the dialog and removes its fragment.
        dialog.getView().findViewById(R.id.btnCancelFilter).performClick();
        StubbedApp.idle();
        assertFalse(dialog.isAdded());

        // A filter that matches nothing keeps the previous list: title, count of 42 and first row
        // stay as before, and the filter can be opened again.
        apply(openFilter(list), "", "", 0, R.id.checkBoxFirstEdition);
        assertEquals("Keine Treffer mit dem Filter gefunden", ShadowToast.getTextOfLatestToast());
        assertEquals("Preisansicht (42 Treffer)", list.getSupportActionBar().getTitle());
        assertEquals(firstRow, rowTitle(rv, 0));
        assertNotNull(openFilter(list));
        // the list still pages on
        rv.scrollToPosition(39);
        StubbedApp.idle();
        // Paging still goes on after the empty result and reaches all 42 offers.
        assertEquals(42, rv.getAdapter().getItemCount());
    }

    @Test
    public void portalViewShowsEachShopInItsTabAndGoesBack() throws Exception {
        PriceSortedList list = StubbedApp.priceListFor("", "Karl May").setup().get();
        // This button in the price list starts the portal view with its own intent.
        list.findViewById(R.id.button_sort_price).performClick();
        ActivityController<PortalSortedList> controller = Robolectric.buildActivity(PortalSortedList.class, shadowOf(list).getNextStartedActivity()).setup();
        PortalSortedList portal = controller.get();
        StubbedApp.idle();

        TabLayout tabs = portal.findViewById(R.id.tabLayout_portal);
        String[] shops = {"Amazon", "Buchfreund", "Booklooker", "Abebooks", "ZVAB", "eBay"};
        // Six tabs in this fixed order, one per shop, each with an icon.
        assertEquals(6, tabs.getTabCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(shops[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        // The title count follows the selected tab, here the first tab's Amazon offers.
        assertEquals("Portalansicht (" + BookDownloader.getSizeAmazon() + " Treffer)", portal.getSupportActionBar().getTitle());

        tabs.getTabAt(3).select();
        StubbedApp.idle();
        ViewPager pager = portal.findViewById(R.id.viewPager_portal);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Portalansicht (" + BookDownloader.getSizeAbebooks() + " Treffer)", portal.getSupportActionBar().getTitle());
        // instantiateItem on a position that already exists returns the fragment already created,
        // so its list can be inspected.
        RecyclerView rv = ((PortalSortedListFragment) pager.getAdapter().instantiateItem(pager, 3)).getView().findViewById(R.id.rv);
        assertEquals(BookDownloader.getSizeAbebooks(), rv.getAdapter().getItemCount());
        for (Book book : BookDownloader.getAbebooks()) {
            assertEquals("Abebooks", book.platform);
        }
        assertEquals(BookDownloader.getAbebooks().get(0).title, rowTitle(rv, 0));

        // turning the device recreates the screen; the tab keeps its offers, and a row opens its detail
        portal = controller.recreate().get();
        pager = portal.findViewById(R.id.viewPager_portal);
        rv = ((PortalSortedListFragment) pager.getAdapter().instantiateItem(pager, 3)).getView().findViewById(R.id.rv);
        assertEquals(BookDownloader.getSizeAbebooks(), rv.getAdapter().getItemCount());
        assertEquals(BookDownloader.getAbebooks().get(0).title, rowTitle(rv, 0));
        // A row click after recreation must still start the detail screen, using the row's own
        // context.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(BookViewActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());

        portal.findViewById(R.id.button_sort_portal).performClick();
        // The portal button finishes this view, returning to the price list below it.
        assertTrue(portal.isFinishing());
    }
}
