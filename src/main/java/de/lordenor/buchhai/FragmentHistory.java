/*
 * Shows earlier searches as a list by reading the app-private file history.dat, one entry per
 * line, and handing the lines to FragmentHistoryRecyclerViewAdapter. onCreateView sets up the
 * RecyclerView first. It then loads the lines before it creates the adapter, because the adapter
 * keeps the list it is given.
 */
package de.lordenor.buchhai;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/*************************************************************************************************
 *  Klasse für die Anzeige des Suchverlaufs
 *
 ************************************************************************************************/

public class FragmentHistory extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Holds one raw line of history.dat per entry, in the form title;keyword;isbn;author that
     * FragmentSearch writes.
     */
    private List<String> searches;

    public FragmentHistory() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_recyclerview_layout, container, false);

        // View für RecyclerView mit fester Größe
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_history);
        // Changes to the content do not resize the RecyclerView itself, so it can skip
        // re-measuring when entries change.
        recyclerView.setHasFixedSize(true);

        // LayoutManager für die Verwaltung von einzelnen Views innerhalb von einem RecyclerView
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        // The order matters here: the adapter is created with the list that initializeData fills.
        initializeData();
        initializeAdapter();

        return v;
    }

    // Einbindung der History-Datei
    private void initializeData() {

        // A fresh list is made on each view creation, so entries are not doubled when the view is
        // rebuilt.
        searches = new ArrayList<>();

        try {

            FileInputStream fis = getActivity().openFileInput("history.dat");
            BufferedReader bf = new BufferedReader(new InputStreamReader(fis));

            String line = bf.readLine();

            while(line != null) {

                searches.add(line);
                line = bf.readLine();

            }
            bf.close();

        } catch (IOException e) {

            // A missing file also ends up here, which leaves the list empty so the adapter shows
            // no rows.
            Toast.makeText(getContext().getApplicationContext(), "Kein bisheriger Suchverlauf", Toast.LENGTH_SHORT).show();

        }

    }

    // Adapter wird angewendent - stellt alle Informationen für die Listendarstellung bereit
    private void initializeAdapter() {

        FragmentHistoryRecyclerViewAdapter adapter = new FragmentHistoryRecyclerViewAdapter(getContext(), searches);
        recyclerView.setAdapter(adapter);

    }

}
