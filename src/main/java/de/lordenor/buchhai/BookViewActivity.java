/*
 * Shows the details of one book offer passed in the Intent extra "book" and lets the user open the
 * offer's shop page. onCreate fills one row per field and hides a row when its value is empty,
 * zero or false, so every String field it reads must be non-null. Prices are formatted with %.2f
 * in the device's default locale: a total of 12.5 with symbol "€" shows as "12,50 € inkl. Versand"
 * on a German device and "12.50 € inkl. Versand" on an English one. The shop button starts
 * WebActivity with a URL built from the base host, the offer's deeplink and the device parameters.
 */
package de.lordenor.buchhai;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BookViewActivity extends AppCompatActivity {
    private Button toShopButton;
    private Book book;
    /**
     * Built when the activity object is created, so it holds whatever MainActivity.android_id
     * contains at that moment; the leading '&' makes it further query parameters.
     */
    private String device = "&device=android&device_id=" + MainActivity.android_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_view);

        // Suche Toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.bookview_toolbar);
        // Installs the toolbar as the action bar before the navigation listener is set on it.
        setSupportActionBar(toolbar);

        // Backward-Navigation
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation closes this activity and returns to the one below it on the
                // stack.
                finish();
            }
        });

        // Übergebe Werte aus MainActivity
        // The key must match the one the sender used, since every line below dereferences book.
        book = getIntent().getParcelableExtra("book");

        // Buchdaten setzen
        ((TextView) findViewById(R.id.book_view_top_price)).setText(String.format("%.2f %s inkl. Versand", book.total, book.currencySymbol));
        // A row is set to GONE, so it takes no space, when its value is the empty string; the same
        // pattern repeats for the text fields below.
        if (book.title.equals("")) findViewById(R.id.book_view_row_title).setVisibility(View.GONE);
        else ((TextView) findViewById(R.id.book_view_title)).setText(book.title);
        if (book.author.equals("")) findViewById(R.id.book_view_row_author).setVisibility(View.GONE);
        else ((TextView) findViewById(R.id.book_view_author)).setText(book.author);
        if (book.publisher.equals("")) findViewById(R.id.book_view_row_publisher).setVisibility(View.GONE);
        else ((TextView) findViewById(R.id.book_view_publisher)).setText(book.publisher);
        if (book.publicationDate == 0) findViewById(R.id.book_view_row_publicationDate).setVisibility(View.GONE);
        else ((TextView) findViewById(R.id.book_view_publicationDate)).setText(String.valueOf(book.publicationDate));
        if (book.media.equals("")) findViewById(R.id.book_view_row_media).setVisibility(View.GONE);
        else ((TextView) findViewById(R.id.book_view_media)).setText(book.media);
        if (book.format.equals("")) findViewById(R.id.book_view_row_format).setVisibility(View.GONE);
        else ((TextView) findViewById(R.id.book_view_format)).setText(book.format);
        if (book.description.equals("")) findViewById(R.id.book_view_row_description).setVisibility(View.GONE);
        else ((TextView) findViewById(R.id.book_view_description)).setText(book.description);
        if (book.asin.equals("")) findViewById(R.id.book_view_row_asin).setVisibility(View.GONE);
        else ((TextView) findViewById(R.id.book_view_asin)).setText(book.asin);
        // ISBN and EAN share one row: with both present it shows "isbn / ean", with one present it
        // shows that one alone, and with neither the row is hidden.
        if (book.isbn.equals("") && book.ean.equals("")) findViewById(R.id.book_view_row_isbn_ean).setVisibility(View.GONE);
        else if (book.isbn.equals("")) ((TextView) findViewById(R.id.book_view_isbn_ean)).setText(book.ean);
        else if (book.ean.equals("")) ((TextView) findViewById(R.id.book_view_isbn_ean)).setText(book.isbn);
        else ((TextView) findViewById(R.id.book_view_isbn_ean)).setText(book.isbn + " / " + book.ean);
        // Each flag shows a check mark when true; a false flag hides the whole row instead of
        // leaving an empty mark.
        if (book.firstEdition) ((ImageView) findViewById(R.id.book_view_firstEdition)).setImageResource(R.mipmap.ic_check);
        else findViewById(R.id.book_view_row_firstEdition).setVisibility(View.GONE);
        if (book.dustJacket) ((ImageView) findViewById(R.id.book_view_dustJacket)).setImageResource(R.mipmap.ic_check);
        else findViewById(R.id.book_view_row_dustJacket).setVisibility(View.GONE);
        if (book.signed) ((ImageView) findViewById(R.id.book_view_signed)).setImageResource(R.mipmap.ic_check);
        else findViewById(R.id.book_view_row_signed).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.book_view_price)).setText(String.format("%.2f %s", book.price, book.currencySymbol));
        ((TextView) findViewById(R.id.book_view_shippingDe)).setText(String.format("%.2f %s", book.shippingDe, book.currencySymbol));
        ((TextView) findViewById(R.id.book_view_total)).setText(String.format("%.2f %s", book.total, book.currencySymbol));
        if (book.currency.equals("")) findViewById(R.id.book_view_row_currency).setVisibility(View.GONE);
        else ((TextView) findViewById(R.id.book_view_currency)).setText(book.currency);
        // Condition 0 hides the row; otherwise the name that Book derived from the code is shown.
        if (book.condition == 0) findViewById(R.id.book_view_row_condition).setVisibility(View.GONE);
        else ((TextView) findViewById(R.id.book_view_condition)).setText(String.valueOf(book.conditionName));
        if (book.sellerName.equals("")) findViewById(R.id.book_view_row_sellerName).setVisibility(View.GONE);
        else ((TextView) findViewById(R.id.book_view_sellerName)).setText(book.sellerName);
        // The country flag is drawn at the right end of the seller name; an empty country leaves
        // the name without one, and a flag ID of 0 draws nothing.
        if (!book.sellerCountry.equals("")) ((TextView) findViewById(R.id.book_view_sellerName)).setCompoundDrawablesWithIntrinsicBounds( 0, 0, book.sellerCountryFlag, 0);
        ((ImageView) findViewById(R.id.book_view_image)).setImageBitmap(book.image);
        ((ImageView) findViewById(R.id.book_view_provider)).setImageResource(book.providerLogo);

        // Zuordnen des Buttons
        // Listener zuweisen
        toShopButton = (Button) findViewById(R.id.toShop_button);
        // Called after toShopButton is found, because initializeListener dereferences it.
        initializeListener();
    }

    /**
     * Setzen des OnClickListeners
     */
    private void initializeListener(){
        toShopButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Beim Klicken wird der Browser mit der vordefinierten URL geöffnet
             * Dazu wird die Klasse WebActivity aufgerufen
             * @param v View
             */
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebActivity.class);
                // The deeplink is appended directly to the base host and the device suffix after
                // it, so the suffix's '&' parameters extend the deeplink's own query string.
                intent.putExtra("URL", BookDownloader.url + book.deeplink + device);
                // The platform name is passed under "Platform" next to the URL.
                intent.putExtra("Platform", book.platform);
                startActivity(intent);
            }
        });
    }
}
