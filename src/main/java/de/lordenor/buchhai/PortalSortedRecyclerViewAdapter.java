package de.lordenor.buchhai;

import android.content.Context;

import java.util.List;

/**
 * Adapter für die Liste eines Portals; die Zeilen gleichen denen der Preisansicht
 */
public class PortalSortedRecyclerViewAdapter extends PriceSortedRecyclerViewAdapter {

    public PortalSortedRecyclerViewAdapter(Context context, List<Book> books) {
        super(context, books);
    }
}
