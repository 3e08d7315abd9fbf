/*
 * Robolectric tests of the offer detail screen, reached the way a user gets there: a title search
 * opens the price list, its first row is tapped, and the intent that tap started is used to build
 * BookViewActivity. One test checks the shown fields, formatted prices, provider and country
 * icons, and that the shop button opens WebActivity with the offer's URL; the other checks that
 * empty fields and false flags hide their rows.
 */
package de.lordenor.buchhai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class BookViewActivityTest {

    /** Searches, opens the price list and taps its first row. */
    private static BookViewActivity openFirstOffer(String title) throws Exception {
        // The price list for a title search through StubbedApp, so which offer lands in row 0
        // depends on the title passed in.
        PriceSortedList list = StubbedApp.priceListFor(title, "").setup().get();
        StubbedApp.settle();
        ((RecyclerView) list.findViewById(R.id.rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Replays the recorded start intent, so the detail screen gets exactly the extras the row
        // click put in.
        return Robolectric.buildActivity(BookViewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static String text(BookViewActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsOfferAndShopButtonOpensItsPage() throws Exception {
        BookViewActivity detail = openFirstOffer("Der Herr der Ringe");
        assertEquals("Der Herr der Ringe", text(detail, R.id.book_view_title));
        assertEquals("J. R. R. Tolkien", text(detail, R.id.book_view_author));
        assertEquals("1969", text(detail, R.id.book_view_publicationDate));
        assertEquals("978-3-608-95212-8 / 9783608952128", text(detail, R.id.book_view_isbn_ean));
        assertEquals("Refurbished", text(detail, R.id.book_view_condition));
        // Expected strings use String.format like the screen, so the decimal separator matches the
        // locale; price 65.00 plus shipping 7.00 gives the 72.00 top price.
        assertEquals(String.format("%.2f Fr.", new BigDecimal("65.00")), text(detail, R.id.book_view_price));
        assertEquals(String.format("%.2f Fr.", new BigDecimal("7.00")), text(detail, R.id.book_view_shippingDe));
        assertEquals(String.format("%.2f Fr. inkl. Versand", new BigDecimal("72.00")), text(detail, R.id.book_view_top_price));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.book_view_row_signed).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.book_view_row_asin).getVisibility());
        // getCreatedFromResId tells which resource a drawable came from, since drawables cannot be
        // compared by content.
        assertEquals(R.drawable.buchfreund, shadowOf(((ImageView) detail.findViewById(R.id.book_view_provider)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_switzerland, shadowOf(((TextView) detail.findViewById(R.id.book_view_sellerName)).getCompoundDrawables()[2]).getCreatedFromResId());

        detail.findViewById(R.id.toShop_button).performClick();
        Intent shop = shadowOf(detail).getNextStartedActivity();
        // Expected shop URL: a fixed base address, the book's deeplink, then device and device_id
        // parameters; the id is the same one the device registration in MainActivityTest sends.
        String url = "https://dev.bookapi.example" + ((Book) detail.getIntent().getParcelableExtra("book")).deeplink + "&device=android&device_id=a1b2c3d4e5f60718";
        assertEquals(url, shop.getStringExtra("URL"));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shop).setup().get();
        assertEquals("Buchfreund", web.getSupportActionBar().getTitle());
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void detailHidesEmptyFieldsAndFalseFlags() throws Exception {
        BookViewActivity detail = openFirstOffer("Emil");
        assertEquals("E-Book", text(detail, R.id.book_view_media));
        for (int row : new int[] {R.id.book_view_row_publisher, R.id.book_view_row_publicationDate, R.id.book_view_row_format,
                R.id.book_view_row_description, R.id.book_view_row_isbn_ean, R.id.book_view_row_firstEdition,
                R.id.book_view_row_dustJacket, R.id.book_view_row_signed, R.id.book_view_row_condition, R.id.book_view_row_sellerName}) {
            assertEquals(View.GONE, detail.findViewById(row).getVisibility());
        }
        // The currency row stays visible even for an offer whose other optional rows are all
        // hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.book_view_row_currency).getVisibility());
    }
}
