/*
 * Displays one portal's books in a RecyclerView, adding them in pages of visibleThreshold entries
 * as the user scrolls. initializeData copies the next page from books into booksTwenty, the list
 * the adapter shows. It then starts background tasks that fetch absent cover images and post
 * runnable to refresh the view after each one. The scroll listener calls initializeData again near
 * the end of the list, with loading and previousTotal allowing one call per growth of the list.
 * The instance is retained, so books, booksTwenty and the counters carry over when the activity is
 * recreated.
 */
package de.lordenor.buchhai;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class PortalSortedListFragment extends Fragment {

    private LinearLayoutManager llm;
    private RecyclerView rv;
    private PortalSortedRecyclerViewAdapter adapter;
    /**
     * Shared by all cover tasks to refresh the adapter on the UI thread, since background threads
     * may not touch the view.
     */
    private Runnable runnable;
    /**
     * Captured in onCreate; the cover tasks post through it because they run off the UI thread.
     */
    private Activity activity;

    /**
     * Serves both as the page size and as how close to the end, in items, the scroll listener
     * starts the next load.
     */
    private final int visibleThreshold = 20;
    private List<Book> books;
    /**
     * Accumulates every page loaded so far, not just twenty books. The adapter holds this same
     * list object, so adding to it and notifying is enough to show new rows.
     */
    private List<Book> booksTwenty;
    /**
     * Starts true so the first scroll event only records the current item count in previousTotal.
     */
    private boolean loading = true;
    private int previousTotal = 0;
    private int visibleItemCount, firstVisibleItem, totalItemCount;
    private boolean coverTaskFinished = false;
    /**
     * Index in books of the next book to copy; it only grows, so each book is added once.
     */
    private int itemCounter = 0;
    /**
     * Written by initializeData and read again after its copy loop.
     */
    private int pageEnd;

    /**
     * The framework needs a public no-arg constructor to create fragments; this one sets no list.
     */
    public PortalSortedListFragment() {
    }

    /**
     * The fragment is retained (see onCreate), so it keeps books when its activity is recreated,
     * for example after a rotation.
     */
    public PortalSortedListFragment(List<Book> books) {
        this.books = books;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        booksTwenty = new ArrayList<Book>();
        adapter = new PortalSortedRecyclerViewAdapter(getContext(), booksTwenty);
        runnable = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        };
        // Stored here for the background tasks, which cannot call getActivity safely off the UI
        // thread.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false); // Inflate the layout

        llm = new LinearLayoutManager(getActivity());
        rv = (RecyclerView) view.findViewById(R.id.rv);
        rv.setLayoutManager(llm);
        // The RecyclerView's own size does not depend on its contents, which lets layout skip
        // remeasuring when rows change.
        rv.setHasFixedSize(true);

        // The first page is copied before the adapter is attached, so the list is filled when it
        // first draws.
        initializeListener();
        initializeData();
        rv.setAdapter(adapter);

        return view;
    }


    private void initializeData() {
        // pageEnd is the exclusive end of this page. With itemCounter at 20 it becomes 40, copying
        // books 20 to 39, or fewer if books is shorter.
        pageEnd = itemCounter + visibleThreshold;
        // Stops at whichever comes first, the end of books or pageEnd: with 45 books and
        // itemCounter at 40, it copies books 40 to 44.
        for (;itemCounter < books.size() && itemCounter < pageEnd; itemCounter++) {
            booksTwenty.add(books.get(itemCounter));

            // Until a task finishes and sets coverTaskFinished, one task is started per copied
            // book. Each scans a copy of the first visibleThreshold entries, taken here on the UI
            // thread, which goes on changing booksTwenty, and skips books that already have an
            // image.
            // Images are fetched only while "downloadImages" is false.
            if (!coverTaskFinished && !PreferenceManager.getDefaultSharedPreferences(BookDownloader.context).getBoolean("downloadImages", false)) {
                final List<Book> firstPage = new ArrayList<>(booksTwenty.subList(0, Math.min(visibleThreshold, booksTwenty.size())));
                AsyncTask task = new AsyncTask<Void, Void, Void> () {
                    @Override
                    protected Void doInBackground(Void ...params) {
                        // Works on the copy, so adds to booksTwenty on the UI thread do not
                        // disturb this loop; the Book objects themselves are shared.
                        for (int i = 0; i < firstPage.size(); i++) {
                            if (firstPage.get(i).image == null) {
                                if (!firstPage.get(i).imageUrl.equals("")) {
                                    firstPage.get(i).image = ImageDownloader.download(firstPage.get(i).imageUrl);
                                } else {
                                    firstPage.get(i).image = ImageDownloader.defaultBitmap;
                                }
                                // Each fetched image triggers a full refresh, so covers appear one
                                // by one.
                                activity.runOnUiThread(runnable);
                            }
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        adapter.notifyDataSetChanged();
                        // Set on the UI thread, where the copy loop also reads it.
                        coverTaskFinished = true;
                    }
                };
                //noinspection unchecked
                task.execute((Void[]) null);
            }
        }

        // Runs on every call, whatever coverTaskFinished holds.
        if (!PreferenceManager.getDefaultSharedPreferences(BookDownloader.context).getBoolean("downloadImages", false)) {
            // This covers only the page just added, copied here. For example, pageEnd 40 scans
            // indices 20 to 39.
            final List<Book> page = new ArrayList<>(booksTwenty.subList(pageEnd - visibleThreshold, booksTwenty.size()));
            AsyncTask task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (int i = 0; i < page.size(); i++) {
                        if (page.get(i).image == null) {
                            if (!page.get(i).imageUrl.equals("")) {
                                page.get(i).image = ImageDownloader.download(page.get(i).imageUrl);
                            } else {
                                page.get(i).image = ImageDownloader.defaultBitmap;
                            }
                            activity.runOnUiThread(runnable);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    adapter.notifyDataSetChanged();
                    coverTaskFinished = true;
                }
            };
            //noinspection unchecked
            task.execute((Void[]) null);
        } else {
            //TODO Set other default Image
            for (Book imageBook : booksTwenty)
                imageBook.image = ImageDownloader.defaultBitmap;
        }
    }

    private void initializeListener() {
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Counts the rows currently attached, roughly those on screen.
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = llm.getItemCount();
                firstVisibleItem = llm.findFirstVisibleItemPosition();

                // After a load, further loads wait until the item count has grown past
                // previousTotal.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Example: after the first page, 20 items with 8 visible and the first at 0 give
                // 12 <= 20, so the second page loads on the first scroll; with 40 items it waits
                // until the first visible index reaches 12.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    // End has been reached
                    Log.i("RecyclerView", "End reached, loading next " + visibleThreshold + " items");
                    Log.i("RecyclerView", "TotalItemCount: " + totalItemCount);

                    initializeData();
                    // Notified right away so the new rows count in the next scroll check.
                    adapter.notifyDataSetChanged();

                    // Blocks further loads until the grown item count is seen.
                    loading = true;
                }
            }
        });
    }

}
