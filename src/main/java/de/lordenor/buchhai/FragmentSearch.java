/*
 * Runs a book search from four text fields or from a scanned barcode, and records each search that
 * finds books in history.dat. search checks that at least one field is filled, that airplane mode
 * is off and that a network is present, then runs BookDownloader in an AsyncTask. When books are
 * found, buildString forms the history line and checkHistory compares it with the stored lines.
 * saveSearch appends the line only if it is new, and then PriceSortedList is opened. The barcode
 * path checks the camera permission and starts the scanner through FragmentIntentIntegrator, so
 * the result returns to onActivityResult here, which fills the ISBN field and calls search.
 */
package de.lordenor.buchhai;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/*************************************************************************************************
 *  Klasse für das Stichwortsuche-Fenster
 *
 ************************************************************************************************/

public class FragmentSearch extends Fragment {

    private Button searchButton;
    private ImageButton barcodeButton;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the search task.
     */
    private BookProgressDialog bpd;
    private EditText etTitel;
    private EditText etStichwort;
    private EditText etIsbn;
    private EditText etAutor;
    /**
     * Anchor view for the snackbar that explains the camera permission.
     */
    private View layout;
    /**
     * History line of the last search with hits; buildString, checkHistory and saveSearch all use
     * it.
     */
    private StringBuilder builder;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_search, container, false);

        etTitel = (EditText) v.findViewById(R.id.titel);
        etStichwort = (EditText) v.findViewById(R.id.stichwort);
        etIsbn = (EditText) v.findViewById(R.id.isbn);
        etAutor = (EditText) v.findViewById(R.id.autor);

        searchButton = (Button) v.findViewById(R.id.search_button);
        barcodeButton = (ImageButton) v.findViewById(R.id.barcode_button);

        layout = v.findViewById(R.id.fragment_search_layout);

        initializeListener();

        return v;

    }

    // Starten einer neuen Suchanfrage
    private void search() {

        // Prüfung auf Suchparameter, Flugmodus und Internetverfügbarkeit
        if (etTitel.getText().toString().equals("") && etStichwort.getText().toString().equals("") && etIsbn.getText().toString().equals("") && etAutor.getText().toString().equals("")) {

            // Reached only when all four fields are empty; one filled field is enough to start a
            // search.
            Toast.makeText(getContext(), "Bitte Suchparameter eingeben", Toast.LENGTH_LONG).show();

        } else if (!isAirplaneModeOn() && isOnline()){

            // Reached only if airplane mode is off and a network is active. Because of the
            // short-circuit, isOnline is not called in airplane mode, so only one message appears.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {

                    bpd = new BookProgressDialog(getContext());
                    bpd.show();

                    // The argument order is title, author, keyword, ISBN, which differs from the
                    // field order of the history line.
                    BookDownloader.setSearchFilter(etTitel.getText().toString(), etAutor.getText().toString(), etStichwort.getText().toString(), etIsbn.getText().toString());
                    BookDownloader.context = getContext();

                }

                @Override
                protected Void doInBackground(Void... aVoid) {

                    // Runs on a worker thread; the setup in onPreExecute and the result handling
                    // in onPostExecute run on the UI thread.
                    BookDownloader.downloadAll();

                    return null;

                }

                @Override
                protected void onPostExecute(Void aVoid) {

                    bpd.dismiss();

                    if (BookDownloader.getSizeAllBooks() > 0) {

                        // Has to come before checkHistory and saveSearch, because both read
                        // builder; only searches with hits reach the history.
                        buildString();

                        if (!checkHistory()) {

                            saveSearch();

                        }

                        startActivity(new Intent(getActivity(), PriceSortedList.class));

                    } else {

                        Toast.makeText(getContext(), "Keine Treffer gefunden", Toast.LENGTH_LONG).show();

                    }

                }

            }.execute((Void[]) null);

        }

    }

    // History-Funktionen
    private void buildString() {

        // Uses the field texts as they are when the search finishes, in the order
        // title;keyword;isbn;author plus a newline; for example, title "Faust" with the other
        // fields empty gives "Faust;;;\n".
        builder = new StringBuilder("");

        builder.append(etTitel.getText().toString()).append(";").append(etStichwort.getText().toString()).append(";").append(etIsbn.getText().toString()).append(";").append(etAutor.getText().toString()).append("\n");

    }

    // Prüfung, ob Duplikat existiert
    private boolean checkHistory() {

        try {

            FileInputStream fis = getActivity().openFileInput("history.dat");
            BufferedReader bf = new BufferedReader(new InputStreamReader(fis));

            String line = bf.readLine();

            while (line != null) {

                // readLine drops the line break, so it is added back to match builder; a stored
                // "Faust;;;" becomes "Faust;;;\n" and equals the built line.
                line = line + "\n";

                if (line.equals(builder.toString())) {

                    // Returns true on the first matching line and false after the last.
                    bf.close();
                    return true;

                }

                line = bf.readLine();

            }
            bf.close();

        } catch (IOException e) {

            // A missing file means there are no earlier searches, so the method returns false and
            // saveSearch creates the file.
            Log.d("History", "No previous search history");

        }

        return false;
    }

    // Speicherung der Suchparameter in der History-Datei
    private void saveSearch() {

        try {

            // MODE_APPEND adds the new line after the existing ones and creates the file if it
            // does not exist.
            FileOutputStream fos = getActivity().openFileOutput("history.dat", Context.MODE_APPEND);
            fos.write(builder.toString().getBytes());
            fos.close();

        } catch (IOException e) {

            e.printStackTrace();

        }

    }

    // Barcode-Scanner-Funktionen
    private void scanISBN() {

        // Without camera permission, only the permission request is made and the scanner is not
        // started in this call.
        int rc = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);

        if (rc != PackageManager.PERMISSION_GRANTED) {

            requestCameraPermission();

        } else {

            FragmentIntentIntegrator integrator = new FragmentIntentIntegrator(this);
            integrator.setPrompt("Scannen Sie den EAN-Strichcode");
            integrator.setBeepEnabled(false);
            // Limits the scanner to product barcodes, the family that includes the EAN codes
            // printed on books.
            integrator.setDesiredBarcodeFormats(IntentIntegrator.PRODUCT_CODE_TYPES);
            integrator.initiateScan();

        }

    }

    /**
     * IntentIntegrator is built on the activity; this subclass sends startActivityForResult
     * through the fragment, so the scan result arrives in this fragment's onActivityResult.
     */
    public final class FragmentIntentIntegrator extends IntentIntegrator {

        private final Fragment fragment;

        public FragmentIntentIntegrator(Fragment fragment) {

            super(fragment.getActivity());
            this.fragment = fragment;

        }

        @Override
        protected void startActivityForResult(Intent intent, int code) {

            fragment.startActivityForResult(intent, code);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult gives null for request codes that did not come from the scanner, and
        // getContents is null when the scan was cancelled; in both cases nothing happens.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null && result.getContents() != null) {

            // Only the ISBN field is replaced; the other fields keep their text and are part of
            // the search as well.
            etIsbn.setText(result.getContents());
            search();

        }

    }

    private void requestCameraPermission() {

        // True when the user has refused before; the snackbar then stays until OK is tapped, and
        // only then is the permission requested again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {

            Snackbar.make(layout, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 0);

                }

            }).show();

        } else {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 0);

        }

    }

    // Check, ob Flugmodus aktiviert ist
    private boolean isAirplaneModeOn() {

        boolean isAirplaneModeOn;

        // Before API 17 the airplane flag is in Settings.System, and from API 17 on it is in
        // Settings.Global; a missing value counts as 0, meaning off.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

            isAirplaneModeOn = Settings.System.getInt(getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;

        }
        else {

            isAirplaneModeOn = Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        }

        if(isAirplaneModeOn) {

            // Shows its own message, so search adds none when this method returns true.
            Toast.makeText(getContext(), "Flugmodus an", Toast.LENGTH_LONG).show();

            return true;

        }

        return false;

    }

    // Check, ob Internetverbindung besteht
    public boolean isOnline() {

        boolean result = true;
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {

            result = false;

            Toast.makeText(getContext(), "Keine Verbindung", Toast.LENGTH_LONG).show();

        }

        return result;

    }

    // Listener
    private void initializeListener() {

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                search();

            }
        });

        etTitel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's done action starts a search; returning true marks it as
                // handled, while other actions get the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    search();
                    return true;

                }

                return false;

            }
        });

        etStichwort.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    search();
                    return true;

                }

                return false;

            }
        });

        etIsbn.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    search();
                    return true;

                }

                return false;

            }
        });

        etAutor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    search();
                    return true;

                }

                return false;

            }
        });

        barcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                scanISBN();

            }
        });

    }

}
