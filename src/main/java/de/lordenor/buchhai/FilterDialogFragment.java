/*
 * Shows a dialog where the user picks a media type, four yes/no filters, a price range and sort
 * options, and passes the choices to the hosting activity once the apply button accepts the price
 * range. onCreateView prepares the price parser and inflates the layout. onViewCreated then looks
 * up the widgets, fills the spinner from BookDownloader.getMediaFilter() and wires the listeners.
 * The spinner listener keeps the chosen label in mediaFilter, and the apply handler reads it
 * later. The public setters prefill the widgets with earlier values and only work after
 * onViewCreated has assigned the fields.
 */
package de.lordenor.buchhai;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/*************************************************************************************************
 *  Klasse für das Filter-Fenster
 *  - übergibt Daten zurück an die Hauptklasse
 *
 ************************************************************************************************/

public class FilterDialogFragment extends DialogFragment {

    private Button applyButton;
    private Button dismissButton;
    private Spinner spinner;
    private CheckBox firstEdition;
    private CheckBox withImage;
    private CheckBox dustJacket;
    private CheckBox signed;
    private EditText priceFrom;
    private EditText priceTo;
    private RadioGroup radioGroupSort;
    private RadioGroup radioGroupOrder;
    /**
     * Label of the last spinner selection; it stays null until the spinner reports a selection.
     */
    private String mediaFilter;
    /**
     * Built in onCreateView and used by the apply handler to turn the text of both price fields
     * into BigDecimal values.
     */
    private DecimalFormat decimalFormat;
    private View view;

    // Spinner Adapter
    private ArrayAdapter<String> dataAdapter;

    public FilterDialogFragment() {
    }

    // Erzeugt den Dialog mit dem Titel "Filter"
    public static FilterDialogFragment newInstance() {

        // Stores the title in the arguments so that onViewCreated can read it back and show it as
        // the dialog title.
        FilterDialogFragment frag = new FilterDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", "Filter");
        frag.setArguments(args);
        return frag;

    }

    // Instanziierung der Member
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Textsymbole für Preise
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Comma groups thousands and dot marks decimals, so the apply handler turns a typed comma
        // into a dot before parsing; for example "12,50" becomes "12.50" and parses to 12.50.
        dfs.setGroupingSeparator(',');
        dfs.setDecimalSeparator('.');
        String pattern = "#,##0.0#";
        decimalFormat = new DecimalFormat(pattern, dfs);
        // Makes parse return a BigDecimal, which the casts in the apply handler rely on.
        decimalFormat.setParseBigDecimal(true);
        return inflater.inflate(R.layout.dialog_filter, container);

    }

    // Funktionen zur Instanziierung der Buttons, Spinner und CheckBoxen
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        this.view = view;

        applyButton = (Button) view.findViewById(R.id.btnApplyFilter);
        dismissButton = (Button) view.findViewById(R.id.btnCancelFilter);

        spinner = (Spinner) view.findViewById(R.id.spinner);
        // The spinner entries come from the static list in BookDownloader; setMedia later looks up
        // positions in this same adapter.
        dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, BookDownloader.getMediaFilter());
        spinner.setAdapter(dataAdapter);

        withImage = (CheckBox) view.findViewById(R.id.checkBoxWithImage);
        firstEdition = (CheckBox) view.findViewById(R.id.checkBoxFirstEdition);
        dustJacket = (CheckBox) view.findViewById(R.id.checkBoxDustJacket);
        signed = (CheckBox) view.findViewById(R.id.checkBoxSigned);

        radioGroupSort = (RadioGroup) view.findViewById(R.id.radioGroupSort);
        radioGroupOrder = (RadioGroup) view.findViewById(R.id.radioGroupOrder);

        priceFrom = (EditText) view.findViewById(R.id.valueFrom);
        priceTo = (EditText) view.findViewById(R.id.valueTo);

        // Reads the title that newInstance put in, so the fragment has to be created through
        // newInstance for arguments to exist.
        String title = getArguments().getString("title");
        getDialog().setTitle(title);

        // Must run after all the lookups above, because the listeners use these fields.
        initializeListener();

    }

    // Listener für Buttongedregel und Spinnerauswahl
    private void initializeListener() {

        // Button für die Übernahme der Filter-Einstellungen
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Slot 0 holds the lower price and slot 1 the upper price.
                BigDecimal[] price = new BigDecimal[2];

                try {
                    // An empty or unparseable field throws ParseException, so the slot falls back
                    // to zero.
                    price[0] = (BigDecimal) decimalFormat.parse(priceFrom.getText().toString().replace(',', '.'));
                } catch (ParseException e) {
                    price[0] = BigDecimal.ZERO;
                }

                try {
                    price[1] = (BigDecimal) decimalFormat.parse(priceTo.getText().toString().replace(',', '.'));
                } catch (ParseException e) {
                    price[1] = BigDecimal.ZERO;
                }

                // Rejects the range only when the lower bound is larger than a non-zero upper
                // bound; compareTo returns 1 in that case. For example, 20 to 10 shows the message
                // and keeps the dialog open, while 20 to an empty field passes because the upper
                // bound is zero.
                if ((price[0].compareTo(price[1]) == 1) && price[1].compareTo(BigDecimal.ZERO) != 0) {
                    Toast.makeText(getContext(), "'Preis von' muss niedriger sein als 'Preis bis'", Toast.LENGTH_LONG).show();
                } else {

                    // The hosting activity has to implement FilterDialogFragmentListener,
                    // otherwise this cast throws.
                    FilterDialogFragmentListener listener = (FilterDialogFragmentListener) getActivity();

                    int checkedSortId = radioGroupSort.getCheckedRadioButtonId();
                    int checkedOrderId = radioGroupOrder.getCheckedRadioButtonId();

                    // Each radio group needs a checked button, because the text of that button is
                    // passed on as sort and order.
                    RadioButton sortButton = (RadioButton) view.findViewById(checkedSortId);
                    RadioButton orderButton = (RadioButton) view.findViewById(checkedOrderId);

                    listener.onFinishEditDialog(price, mediaFilter, withImage.isChecked(), firstEdition.isChecked(), dustJacket.isChecked(), signed.isChecked(), sortButton.getText().toString(), orderButton.getText().toString());

                    // Closes the dialog only after the listener has received the values; after a
                    // rejected range the dialog stays open.
                    dismiss();

                }

            }
        });

        // Button für das Schließen des Filters
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();

            }
        });

        // Listener für die Auswahl der Medien
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Keeps the label rather than the position, which is the form used by both the
                // listener and setMedia.
                mediaFilter = parent.getItemAtPosition(position).toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    // Interface - ermöglicht die Übergabe von Werten an den Hauptthread
    public interface FilterDialogFragmentListener {
        /**
         * prices is [from, to], where 0 stands for an empty or unparseable field. sort and order
         * carry the radio button labels.
         */
        void onFinishEditDialog(BigDecimal[] prices, String media, boolean withImage, boolean firstEdition, boolean dustJacket, boolean signed, String sort, String order);
    }

    // Funktion für die Festlegunge des Preis-Filters "Preis von"
    public void setPriceFrom(String oldFrom) {

        // Prefills the field; priceFrom is assigned in onViewCreated, so this call has to come
        // after that.
        priceFrom.setText(oldFrom);

    }

    // Funktion für die Festlegung des Preis-Filters "Preis bis"
    public void setPriceTo(String oldTo) {

        priceTo.setText(oldTo);

    }

    // Funktion für die Festlegung des Filters für die Medienart
    public void setMedia(String oldMedia) {

        // Looks up the given label in the same list that fills the spinner and selects that entry.
        int spinnerPosition = dataAdapter.getPosition(oldMedia);
        spinner.setSelection(spinnerPosition);

    }

    // Festlegung der CheckBoxen
    public void setCheckBox(boolean oldWithImage, boolean oldFirstEdition, boolean oldDustJacket, boolean oldSigned) {

        // The flags are given in the order image, first edition, dust jacket, signed, which is the
        // same order that onFinishEditDialog uses.
        withImage.setChecked(oldWithImage);
        firstEdition.setChecked(oldFirstEdition);
        dustJacket.setChecked(oldDustJacket);
        signed.setChecked(oldSigned);

    }

}
