/*
 * Binds a list of books to RecyclerView rows. onCreateViewHolder inflates an item_book row and
 * caches its five views in a BookViewHolder, onBindViewHolder fills them from the book at that
 * position, and a click on a row starts BookViewActivity with that book as the "book" extra. The
 * adapter stores the list it is given rather than a copy, so getItemCount and binding follow
 * whatever the caller adds, removes or reorders, as long as the caller notifies the adapter
 * afterwards.
 */
package de.lordenor.buchhai;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/*************************************************************************************************
 *  Adapter für die Buchlisten
 *  - zeigt die übergebene Liste an, die vom Aufrufer verändert wird
 *
 ************************************************************************************************/

public class PriceSortedRecyclerViewAdapter extends RecyclerView.Adapter<PriceSortedRecyclerViewAdapter.BookViewHolder> {

    /**
     * The caller's own list object; paging, sorting and filtering done by the caller show up here,
     * e.g. the count growing from 20 to 25 in PriceSortedListTest.
     */
    private List<Book> books;

    public PriceSortedRecyclerViewAdapter(Context context, List<Book> books) {

        this.books = books;

    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row gets the right layout params.
        return new BookViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book, parent, false));

    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {

        // Final so the click listener can capture it; the listener is replaced on each bind, so a
        // recycled row opens the book it shows now.
        final Book book = books.get(position);
        // image stays null until the cover has been downloaded
        holder.image.setImageBitmap(book.image);
        holder.title.setText(book.title);
        holder.author.setText(book.author);
        // Two decimals in the default locale, e.g. total 72 with symbol Fr. gives "72.00 Fr." (a
        // German locale gives "72,00 Fr.").
        holder.total.setText(String.format("%.2f %s", book.total, book.currencySymbol));
        holder.provider.setImageResource(book.providerIcon);

        // Detailansicht des Buches öffnen
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The row's own context: a retained portal fragment outlives the activity that
                // created this adapter.
                Intent intent = new Intent(v.getContext(), BookViewActivity.class);
                // Read back with getParcelableExtra("book") in the detail screen and in the tests.
                intent.putExtra("book", book);
                v.getContext().startActivity(intent);

            }
        });

    }

    @Override
    public int getItemCount() {

        return books.size();

    }

    /**
     * Looks up the row's views once per inflated row, so binding a recycled row needs no
     * findViewById.
     */
    static class BookViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title;
        TextView author;
        TextView total;
        ImageView provider;

        BookViewHolder(View itemView) {

            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.book_image);
            title = (TextView) itemView.findViewById(R.id.book_title);
            author = (TextView) itemView.findViewById(R.id.book_author);
            total = (TextView) itemView.findViewById(R.id.book_total);
            provider = (ImageView) itemView.findViewById(R.id.book_provider);

        }

    }

}
