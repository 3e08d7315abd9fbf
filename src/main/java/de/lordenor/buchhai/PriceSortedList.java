/*
 * Shows the downloaded book list in a RecyclerView that grows by 20 entries at a time as the user
 * scrolls, and lets a filter dialog narrow, sort and reorder it. onCreate takes the full list from
 * BookDownloader, keeps an untouched copy for filtering, and gives the adapter booksTwenty, which
 * holds the part of books shown so far. initializeData copies the next batch from books into
 * booksTwenty. Unless the downloadImages preference is set, it also fetches covers on background
 * tasks that refresh the adapter on the UI thread. The scroll listener calls initializeData near
 * the end of the list, and onFinishEditDialog rebuilds books from the copy, resets the paging
 * counters and calls it again.
 */
package de.lordenor.buchhai;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PriceSortedList extends AppCompatActivity implements FilterDialogFragment.FilterDialogFragmentListener {

    // Booklist, die dargestellt wird
    private List<Book> books;
    /**
     * Books handed to the adapter; it grows by up to 20 per batch and is only cleared and
     * refilled, never reassigned, so the adapter always holds this same list object.
     */
    private List<Book> booksTwenty;

    // Backupliste für Filter
    private List<Book> booksFilterBackup;
    private Button btnSort;
    private Button btnFilter;
    private FilterDialogFragment filterDialog;
    private RecyclerView recyclerView;
    private PriceSortedRecyclerViewAdapter adapter;
    private int totalItemCount;
    private int visibleItemCount;
    private int firstVisibleItem;
    /**
     * Adapter item count seen when the last batch arrived; a batch counts as arrived once the
     * count rises above this value.
     */
    private int previousTotal = 0;
    /**
     * True from a load until the item count rises; while true no further batch is requested, so
     * several scroll events cannot load twice.
     */
    private boolean loading = true;
    /**
     * Batch size, and also how many rows from the end the next batch is requested.
     */
    private final int visibleThreshold = 20;
    /**
     * Index in books of the next book to copy into booksTwenty; a filter that matches books sets
     * it back to 0.
     */
    private int itemCounter = 0;
    /**
     * Set by the first cover task to finish; until then each book added in initializeData also
     * starts a task over the first 20 entries.
     */
    private boolean coverTaskFinished = false;
    private LinearLayoutManager llm;
    /**
     * Exclusive end index of the current batch, so pageEnd minus visibleThreshold is the index
     * where the batch starts.
     */
    private int pageEnd;
    private Runnable runnable;

    /**
     * Values of the last filter that matched books, written back into the dialog when a new filter
     * matches nothing; oldFrom and oldTo stay null until a filter matches.
     */
    private BigDecimal oldFrom;
    private BigDecimal oldTo;
    /**
     * 'Alles' is the media value that applies no media filter.
     */
    private String oldMedia = "Alles";
    private boolean oldWithImage;
    private boolean oldFirstEdition;
    private boolean oldDustJacket;
    private boolean oldSigned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_price_sorted);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_price);
        setSupportActionBar(toolbar);
        // Starts with the count of all downloaded books; a filter that matches books replaces it
        // with the filtered count.
        setToolbarTitle(BookDownloader.getSizeAllBooks());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Transparente Statusleiste deaktivieren
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_TRANSLUCENT_STATUS exists only from KitKat onwards, hence the version check.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        btnSort = (Button) findViewById(R.id.button_sort_price);
        btnFilter = (Button) findViewById(R.id.button_filter_price);

        llm = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);

        // books is the list that gets paged and filtered; every filter starts again from the
        // backup copy, so a looser filter can bring back books that a stricter one removed.
        books = BookDownloader.getAllBooks();
        booksFilterBackup = new ArrayList<>(books);
        booksTwenty = new ArrayList<>();

        // Listener setzen zum Filtern, Sortieren
        initializeListener();

        // Fills booksTwenty with the first 20 books before the adapter is built, so the first
        // layout already has rows.
        initializeData();
        adapter = new PriceSortedRecyclerViewAdapter(this, booksTwenty);
        recyclerView.setAdapter(adapter);

        // Shared by all cover tasks; each notifyDataSetChanged redraws every row with whatever
        // images are set so far.
        runnable = new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        };
    }

    // Hinzufügen der Daten der Adapter Klasse
    private void initializeData() {
        // Anzahl der Bücher, die initial und im nächsten Scroll-Prozess dazugeladen werden (hier: 20)
        pageEnd = itemCounter + visibleThreshold;
        // Copies the next batch of up to 20 books, starting where the last batch stopped. With
        // itemCounter at 20, pageEnd is 40 and indices 20 to 39 are copied; near the end of books,
        // fewer are copied.
        for (; itemCounter < books.size() && itemCounter < pageEnd; itemCounter++) {
            // Hinzufügen des Buches in der Book Liste, die an den Adapter übergeben wird
            booksTwenty.add(books.get(itemCounter));

            // Bilder nur herunterladen, wenn die Einstellung "downloadImages" nicht gesetzt ist
            if (!coverTaskFinished && !PreferenceManager.getDefaultSharedPreferences(BookDownloader.context).getBoolean("downloadImages", false)) {
                // Hintergrundthread, der das Bild herunterlädt. It scans a copy of the first 20
                // entries, taken here on the UI thread, which goes on changing booksTwenty.
                final List<Book> firstBatch = new ArrayList<>(booksTwenty.subList(0, Math.min(visibleThreshold, booksTwenty.size())));
                // Images are stored in the Book objects themselves, which booksTwenty holds too,
                // so the adapter shows them on its next redraw.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // coverTaskFinished becomes true when one of these tasks finishes, so later
                        // batches no longer start this task.
                        for (int i = 0; i < firstBatch.size(); i++) {
                            // Books that already have an image from an earlier task or batch are
                            // skipped and cause no redraw.
                            if (firstBatch.get(i).image == null) {
                                if (!firstBatch.get(i).imageUrl.equals("")) {
                                    firstBatch.get(i).image = ImageDownloader.download(firstBatch.get(i).imageUrl);
                                } else {
                                    // Konstantes Bitmap-Bild, falls keine Bild-URL vorhanden ist
                                    firstBatch.get(i).image = ImageDownloader.defaultBitmap;
                                }
                                // Adapter im UI-Thread aktualisieren
                                PriceSortedList.this.runOnUiThread(runnable);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        adapter.notifyDataSetChanged();
                        coverTaskFinished = true;
                    }
                };
                // execute runs doInBackground off the UI thread and then onPostExecute on it,
                // which refreshes the adapter once more.
                task.execute((Void[]) null);
            }
        }

        // Bilder nur herunterladen, wenn die Einstellung "downloadImages" nicht gesetzt ist
        if (!PreferenceManager.getDefaultSharedPreferences(BookDownloader.context).getBoolean("downloadImages", false)) {
            // Hintergrundthread, der das Bild herunterlädt. It covers only the batch just added,
            // copied here: with pageEnd at 40, that is indices 20 to 39.
            final List<Book> batch = new ArrayList<>(booksTwenty.subList(pageEnd - visibleThreshold, booksTwenty.size()));
            // After a filter, itemCounter restarts at 0 and pageEnd at 20, so the batch starts at
            // index 0 again; once books is used up, the start equals the size and the batch is
            // empty.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (int i = 0; i < batch.size(); i++) {
                        if (batch.get(i).image == null) {
                            if (!batch.get(i).imageUrl.equals("")) {
                                batch.get(i).image = ImageDownloader.download(batch.get(i).imageUrl);
                            } else {
                                // Konstantes Bitmap-Bild, falls keine Bild-URL vorhanden ist
                                batch.get(i).image = ImageDownloader.defaultBitmap;
                            }
                            // Adapter im UI-Thread aktualisieren
                            PriceSortedList.this.runOnUiThread(runnable);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // initiale Bilder zeichenen
                    adapter.notifyDataSetChanged();
                    // Any finishing batch task sets this flag too, which stops the first-batch
                    // task in the loop above from being started again.
                    coverTaskFinished = true;
                }
            };
            task.execute((Void[]) null);
        } else {
            // With downloads turned off, every shown book, including those from earlier batches,
            // gets the default bitmap in place of any cover it had.
            for (Book imageBook : booksTwenty) {
                imageBook.image = ImageDownloader.defaultBitmap;
            }
        }
    }

    /**
     * Shows the hit count in the title, for example 57 gives 'Preisansicht (57 Treffer)'; nothing
     * is shown if no action bar is set.
     */
    private void setToolbarTitle(int count) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Preisansicht (" + count + " Treffer)");
        }
    }

    /**
     * Needs btnSort, btnFilter and recyclerView to be found first, which is why onCreate calls it
     * only after findViewById.
     */
    private void initializeListener() {
        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the other list on top of this one; this activity is not finished.
                startActivity(new Intent(PriceSortedList.this, PortalSortedList.class));
            }
        });

        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                // One dialog instance is kept and reused, so its fields keep the previous entries
                // and onFinishEditDialog can write old values back into it.
                if (filterDialog == null) {
                    filterDialog = FilterDialogFragment.newInstance();
                }
                filterDialog.show(fm, "dialog_filter");
            }
        });

        // Listener, der überprüft, ob 20 Bücher nachgeladen werden sollen
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = llm.getItemCount();
                firstVisibleItem = llm.findFirstVisibleItemPosition();

                if (loading) {
                    // The count rising above the last seen total means the previous batch has
                    // arrived. When books is used up, the count stops rising, loading stays true
                    // and no more batches are requested.
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Loads when at most 20 rows remain past the visible ones. Example: with 40 items,
                // 8 visible and the first visible at 12, 40 - 8 = 32 <= 12 + 20, so the next batch
                // loads.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    // End has been reached
                    Log.i("RecyclerView", "End reached, loading next 20 items");
                    Log.i("RecyclerView", "TotalItemCount: " + totalItemCount);
                    initializeData();
                    adapter.notifyDataSetChanged();
                    // Blocks further loads until a later scroll sees a larger item count.
                    loading = true;
                }
            }
        });
    }

    /**
     * Called from the filter dialog; price[0] is the lower and price[1] the upper bound. Each call
     * filters a fresh copy of the full list, so filters do not stack on each other.
     */
    @Override
    public void onFinishEditDialog(BigDecimal[] price, String mediaFilter, boolean withImage, boolean firstEdition, final boolean dustJacket, boolean signed, String sort, String order) {
        // Kept so the current list can be put back if the new filter matches nothing.
        List<Book> shownBooks = books;
        books = new ArrayList<>(booksFilterBackup);
        // Removing at i shifts the next book into position i, so i is decremented to test that
        // book as well; every removal loop below uses the same pattern.
        for (int i = 0; i < books.size(); i++) {
            if (withImage) {
                if (books.get(i).imageUrl.equals("")) {
                    books.remove(i);
                    i--;
                }
            }
        }

        for (int i = 0; i < books.size(); i++) {
            if (firstEdition) {
                if (books.get(i).firstEdition == false) {
                    books.remove(i);
                    i--;
                }
            }
        }

        for (int i = 0; i < books.size(); i++) {
            if (dustJacket) {
                if (books.get(i).dustJacket == false) {
                    books.remove(i);
                    i--;
                }
            }
        }

        for (int i = 0; i < books.size(); i++) {
            if (signed) {
                if (books.get(i).signed == false) {
                    books.remove(i);
                    i--;
                }
            }
        }

        // A null or 'Alles' value keeps every medium; otherwise only books whose mediaFilter
        // equals it exactly remain.
        if (mediaFilter != null && !mediaFilter.equals("Alles")) {
            for (int i = 0; i < books.size(); i++) {
                if (!books.get(i).mediaFilter.equals(mediaFilter)) {
                    books.remove(i);
                    i--;
                }
            }
        }

        // An upper bound of zero means no upper limit. compareTo ignores scale, so 0 and 0.00
        // count as equal. Both bounds are inclusive: only prices strictly below or strictly above
        // are removed. A total that could not be read is removed whenever a bound is set.
        if (price[1].compareTo(BigDecimal.ZERO) == 0) {
            for (int i = 0; i < books.size(); i++) {
                // Example with lower bound 10 and no upper bound: 9.99 is removed while 10.00 and
                // 500 stay; a book with no total stays only when the lower bound is zero too.
                if (books.get(i).total == null ? price[0].signum() != 0 : books.get(i).total.compareTo(price[0]) == -1) {
                    books.remove(i);
                    i--;
                }
            }
        } else {
            for (int i = 0; i < books.size(); i++) {
                // Example with bounds 10 and 20: 9.99 and 20.01 are removed while 10 and 20.00
                // stay; books with no total are always removed in this branch.
                if (books.get(i).total == null || books.get(i).total.compareTo(price[0]) == -1) {
                    books.remove(i);
                    i--;
                } else if (books.get(i).total.compareTo(price[1]) == 1) {
                    books.remove(i);
                    i--;
                }
            }
        }

        // An empty result leaves the shown list and the paging state as they were, and puts the
        // dialog back to the last filter that matched.
        if (books.size() == 0) {
            books = shownBooks;
            Toast.makeText(this, "Keine Treffer mit dem Filter gefunden", Toast.LENGTH_LONG).show();
            // Restore values
            if (oldFrom != null) {
                if (oldFrom.compareTo(BigDecimal.ZERO) != 0) {
                    // The dialog uses a decimal comma, so 12.50 is shown as '12,50'; a zero bound
                    // is shown as an empty field.
                    filterDialog.setPriceFrom(oldFrom.toString().replace('.', ','));
                } else {
                    filterDialog.setPriceFrom("");
                }
            } else {
                filterDialog.setPriceFrom("");
            }
            if (oldTo != null) {
                if (oldTo.compareTo(BigDecimal.ZERO) != 0) {
                    filterDialog.setPriceTo(oldTo.toString().replace('.', ','));
                } else {
                    filterDialog.setPriceTo("");
                }
            } else {
                filterDialog.setPriceTo("");
            }
            filterDialog.setMedia(oldMedia);
            filterDialog.setCheckBox(oldWithImage, oldFirstEdition, oldDustJacket, oldSigned);
        } else {
            // Paging restarts from the top: the next initializeData copies books 0 to 19 into the
            // cleared booksTwenty.
            itemCounter = 0;
            previousTotal = 0;
            booksTwenty.clear();
            // Save old values
            oldFrom = price[0];
            oldTo = price[1];
            oldMedia = mediaFilter;
            oldWithImage = withImage;
            oldFirstEdition = firstEdition;
            oldDustJacket = dustJacket;
            oldSigned = signed;
            // Titel and Autor sort case-insensitively; any other value keeps the order the books
            // had in the full list.
            switch (sort) {
                case "Titel":
                    Collections.sort(books, new Comparator<Book>() {
                        @Override
                        public int compare(Book lhs, Book rhs) {
                            return lhs.title.toLowerCase().compareTo(rhs.title.toLowerCase());
                        }
                    });
                    break;
                case "Autor":
                    Collections.sort(books, new Comparator<Book>() {
                        @Override
                        public int compare(Book lhs, Book rhs) {
                            return lhs.author.toLowerCase().compareTo(rhs.author.toLowerCase());
                        }
                    });
                    break;
            }
            // Absteigend reverses whichever order was chosen, including the unsorted one.
            if (order.equals("Absteigend")) {
                Collections.reverse(books);
            }
            setToolbarTitle(books.size());
            initializeData();
            adapter.notifyDataSetChanged();
        }
    }
}
