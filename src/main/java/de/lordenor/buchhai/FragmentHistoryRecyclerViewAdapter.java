/*
 * Turns each stored history line into a row showing title, keyword, ISBN and author, and runs that
 * search again when the row is tapped. onBindViewHolder splits the line and gives the row holder a
 * click callback. The holder reports its position to that callback, which splits the line at that
 * position again. The repeated search runs in an AsyncTask: it sets the static search state of
 * BookDownloader on the UI thread, downloads in the background, and then either opens
 * PriceSortedList or shows a no-hits message.
 */
package de.lordenor.buchhai;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/*************************************************************************************************
 *  Adapter für FragmentHistory
 *  - stellt alle Informationen für die Listendarstellung bereit
 *
 ************************************************************************************************/

public class FragmentHistoryRecyclerViewAdapter extends RecyclerView.Adapter<FragmentHistoryRecyclerViewAdapter.HistoryViewHolder> {

    private Context context;
    /**
     * Progress dialog shared by onPreExecute and onPostExecute of the running search.
     */
    private BookProgressDialog bpd;
    private List<String> searches; // Speicherung der zuletzt durchgeführten Suchanfragen innerhalb der History-Datei

    public FragmentHistoryRecyclerViewAdapter(Context context, List<String> searches) {

        this.context = context;
        this.searches = searches;

    }

    // Initialisierug einzelner Buttons mittels xml-Template
    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false));

    }

    // Festlegung der Texte für einzelne Listeneinträge - Split-Befehl teilt die Textzeile auf
    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, int position) {

        // The limit -1 keeps trailing empty fields. A line like "Faust;;;" therefore yields the
        // four entries "Faust", "", "", "". Without the limit the array would have one element,
        // and reading index 1 would throw.
        String[] search = searches.get(position).split(";", -1);
        holder.historyTitel.setText(search[0]);
        holder.historyStichwort.setText(search[1]);
        holder.historyIsbn.setText(search[2]);
        holder.historyAutor.setText(search[3]);

        // Listener, der eine neue Suchanfrage startet, wenn der Nutzer auf einen Listeneintrag klickt
        holder.setClickListener(new FragmentHistoryRecyclerViewAdapter.ItemClickListener() {

            @Override
            public void onClick(View view, int position) {

                // Reads the line at the position the holder reports when clicked, not the position
                // captured when the row was bound.
                final String[] clickedSearch = searches.get(position).split(";", -1);

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {

                        bpd = new BookProgressDialog(context);
                        bpd.show();

                        // The stored order is title;keyword;isbn;author, while setSearchFilter
                        // takes title, author, keyword and ISBN, hence the indexes 0, 3, 1, 2.
                        BookDownloader.setSearchFilter(clickedSearch[0], clickedSearch[3], clickedSearch[1], clickedSearch[2]);
                        // Set here on the UI thread, before doInBackground calls downloadAll.
                        BookDownloader.context = context;

                    }

                    @Override
                    protected Void doInBackground(Void... aVoid) {

                        BookDownloader.downloadAll();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {

                        bpd.dismiss();

                        // The hit count is read after the background step has finished, so it
                        // reflects the search that just ran.
                        if (BookDownloader.getSizeAllBooks() > 0) {

                            context.startActivity(new Intent(context, PriceSortedList.class));

                        } else {

                            Toast.makeText(context, "Keine Treffer gefunden", Toast.LENGTH_LONG).show();

                        }

                    }

                }.execute((Void[]) null);

            }

        });

    }

    // Anzahl der Einträge
    @Override
    public int getItemCount() {

        return searches.size();

    }

    // Alle Informationen für einen einzelnen Eintrag
    public static class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView historyTitel;
        TextView historyStichwort;
        TextView historyIsbn;
        TextView historyAutor;
        ItemClickListener clickListener;

        HistoryViewHolder(View itemView) {

            super(itemView);
            historyTitel = (TextView) itemView.findViewById(R.id.history_titel);
            historyStichwort = (TextView) itemView.findViewById(R.id.history_stichwort);
            historyIsbn = (TextView) itemView.findViewById(R.id.history_isbn);
            historyAutor = (TextView) itemView.findViewById(R.id.history_autor);
            itemView.setTag(itemView);
            itemView.setOnClickListener(this);

        }

        public void setClickListener(ItemClickListener itemClickListener) {

            this.clickListener = itemClickListener;

        }

        @Override
        public void onClick(View v) {

            // Passes the holder's current adapter position to the callback set in
            // onBindViewHolder.
            clickListener.onClick(v, getAdapterPosition());

        }

    }

    // Interface - meldet den Klick auf einen Listeneintrag mit seiner Position
    public interface ItemClickListener {

        public void onClick(View view, int position);

    }

}
