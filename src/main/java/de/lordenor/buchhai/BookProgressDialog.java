package de.lordenor.buchhai;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Modaler Dialog, der während einer Suchanfrage angezeigt wird
 */
class BookProgressDialog extends ProgressDialog {

    BookProgressDialog(Context context) {
        super(context);
        setMessage("Suche läuft...");
        setIndeterminate(true);
        setCancelable(false);
    }
}
