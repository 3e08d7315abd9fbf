/*
 * Holds one book offer parsed from the API and carries it between activities as a Parcelable. The
 * public constructor stores the raw values and derives the display values from them: currency
 * symbol, condition name, country flag resource, and platform icon and logo resources. The private
 * Parcel constructor and writeToParcel must list the same fields in the same order and types,
 * including the derived ones and the bitmap, so a rebuilt object needs no recomputation. CREATOR
 * is what Android uses to call that constructor, for example when an Intent extra is read back.
 */
package de.lordenor.buchhai;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Objektklasse für Buchdaten
 */
class Book implements Parcelable {
    // Variablen
    String title, author, publisher, media, mediaFilter, format, description, asin, isbn, ean;
    /**
     * Year of publication; BookViewActivity treats 0 as unknown and hides its row.
     */
    int publicationDate;
    boolean firstEdition, dustJacket, signed;
    String deeplink, imageUrl;
    /**
     * Parsed amounts, where total includes shipping; any of them is null when its price text could
     * not be parsed.
     */
    BigDecimal price, shippingDe, total;
    String currency, currencySymbol;
    /**
     * Numeric condition code that the constructor maps to conditionName; values outside 1 to 11
     * leave conditionName null.
     */
    int condition;
    String sellerName, sellerCountry;
    String platform;
    String conditionName;
    /**
     * Resource IDs derived from sellerCountry and platform; each stays 0 when the code is not one
     * of the known values.
     */
    int sellerCountryFlag, providerIcon, providerLogo;
    /**
     * Cover image; the public constructor does not set it, so it is null until assigned elsewhere,
     * but it travels through the parcel with the other fields.
     */
    Bitmap image;

    /**
     * Konstruktor
     * @param title Titel
     * @param author Autor
     * @param publisher Verlag
     * @param publicationDate Erscheinungsjahr
     * @param media Medium
     * @param mediaFilter Medium-Filter
     * @param format Format
     * @param description Beschreibung
     * @param asin Amazon Standard Identification Number
     * @param isbn International Standard Book Number
     * @param ean International Article Number
     * @param firstEdition Erstauflage
     * @param dustJacket Mit Schutzumschlag
     * @param signed Signiert
     * @param deeplink Deep Link
     * @param imageUrl URL zum Cover
     * @param price Preis
     * @param shippingDe Versandkosten
     * @param total Gesamtkosten
     * @param currency Währung
     * @param condition Zustand
     * @param sellerName Verkäufer
     * @param sellerCountry Land des Verkäufers
     * @param platform Name der Quelle
     */
    Book(String title, String author, String publisher, int publicationDate, String media, String mediaFilter, String format, String description, String asin, String isbn, String ean, boolean firstEdition, boolean dustJacket, boolean signed, String deeplink, String imageUrl, BigDecimal price, BigDecimal shippingDe, BigDecimal total, String currency, int condition, String sellerName, String sellerCountry, String platform) {
        this.title = title;
        this.author = author;
        this.publisher = publisher;
        this.publicationDate = publicationDate;
        this.media = media;
        this.mediaFilter = mediaFilter;
        this.format = format;
        this.description = description;
        this.asin = asin;
        this.isbn = isbn;
        this.ean = ean;
        this.firstEdition = firstEdition;
        this.dustJacket = dustJacket;
        this.signed = signed;
        this.deeplink = deeplink;
        this.imageUrl = imageUrl;
        this.price = price;
        this.shippingDe = shippingDe;
        this.total = total;
        this.currency = currency;
        this.condition = condition;
        this.sellerName = sellerName;
        this.sellerCountry = sellerCountry;
        this.platform = platform;

        // Switching on a String throws NullPointerException when the value is null, so currency,
        // sellerCountry and platform must be non-null. Unknown currencies fall back to the euro
        // sign, e.g. "JPY" gives "€".
        switch (currency) {
            case "EUR":
                currencySymbol = "€";
                break;
            case "USD":
                currencySymbol = "$";
                break;
            case "GBP":
                currencySymbol = "£";
                break;
            case "CHF":
                currencySymbol = "Fr.";
                break;
            default:
                currencySymbol = "€";
                break;
        }

        // Codes 1 to 4 are used copies, 5 to 8 collector's items, 9 and 10 refurbished and 11 new;
        // e.g. 3 gives "gebraucht; gut". Any other code, such as 0, has no case and leaves
        // conditionName null.
        switch (condition) {
            case 11:
                conditionName = "Neu";
                break;
            case 10:
                conditionName = "Refurbished";
                break;
            case 9:
                conditionName = "gebraucht; Refurbished";
                break;
            case 8:
                conditionName = "Sammlerstück; mittelmäßig";
                break;
            case 7:
                conditionName = "Sammlerstück; gut";
                break;
            case 6:
                conditionName = "Sammlerstück; sehr gut";
                break;
            case 5:
                conditionName = "Sammlerstück; wie neu";
                break;
            case 4:
                conditionName = "gebraucht; mittelmäßig";
                break;
            case 3:
                conditionName = "gebraucht; gut";
                break;
            case 2:
                conditionName = "gebraucht; sehr gut";
                break;
            case 1:
                conditionName = "gebraucht; wie neu";
                break;
        }

        // Only these four countries have a flag; any other code leaves sellerCountryFlag at 0,
        // which draws nothing where the ID is used as a compound drawable.
        switch (sellerCountry) {
            case "DE":
                sellerCountryFlag = R.mipmap.ic_germany;
                break;
            case "AT":
                sellerCountryFlag = R.mipmap.ic_austria;
                break;
            case "CH":
                sellerCountryFlag = R.mipmap.ic_switzerland;
                break;
            case "US":
                sellerCountryFlag = R.mipmap.ic_unitedstates;
                break;
        }

        // Platform names must match exactly, including case; BookDownloader uses the same six
        // strings to sort offers into its per-platform lists.
        switch (platform) {
            case "Amazon":
                providerIcon = R.drawable.icon_amazon;
                providerLogo = R.drawable.amazon;
                break;
            case "Buchfreund":
                providerIcon = R.drawable.icon_buchfreund;
                providerLogo = R.drawable.buchfreund;
                break;
            case "Booklooker":
                providerIcon = R.drawable.icon_booklooker;
                providerLogo = R.drawable.booklooker;
                break;
            case "Abebooks":
                providerIcon = R.drawable.icon_abebooks;
                providerLogo = R.drawable.abebooks;
                break;
            case "ZVAB":
                providerIcon = R.drawable.icon_zvab;
                providerLogo = R.drawable.zvab;
                break;
            case "eBay":
                providerIcon = R.drawable.icon_ebay;
                providerLogo = R.drawable.ebay;
                break;
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one of the two without the other
     * shifts every later field to the wrong value.
     */
    private Book(Parcel in) {
        title = in.readString();
        author = in.readString();
        publisher = in.readString();
        publicationDate = in.readInt();
        media = in.readString();
        mediaFilter = in.readString();
        format = in.readString();
        description = in.readString();
        asin = in.readString();
        isbn = in.readString();
        ean = in.readString();
        // Booleans are stored as single bytes, 1 for true and 0 for false.
        firstEdition = in.readByte() != 0;
        dustJacket = in.readByte() != 0;
        signed = in.readByte() != 0;
        deeplink = in.readString();
        imageUrl = in.readString();
        // Parcel has no typed method for BigDecimal, so it goes through readValue and writeValue,
        // which also carry null.
        price = (BigDecimal) in.readValue(Book.class.getClassLoader());
        shippingDe = (BigDecimal) in.readValue(Book.class.getClassLoader());
        total = (BigDecimal) in.readValue(Book.class.getClassLoader());
        currency = in.readString();
        condition = in.readInt();
        sellerName = in.readString();
        sellerCountry = in.readString();
        platform = in.readString();
        // Derived values are read back instead of recomputed, so the constructor's switches do not
        // run again for a rebuilt object.
        conditionName = in.readString();
        currencySymbol = in.readString();
        sellerCountryFlag = in.readInt();
        providerIcon = in.readInt();
        providerLogo = in.readInt();
        // The bitmap goes through readValue and writeValue as well, which also carry null when no
        // image was set.
        image = (Bitmap)in.readValue(Book.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(publisher);
        dest.writeInt(publicationDate);
        dest.writeString(media);
        dest.writeString(mediaFilter);
        dest.writeString(format);
        dest.writeString(description);
        dest.writeString(asin);
        dest.writeString(isbn);
        dest.writeString(ean);
        dest.writeByte((byte)(firstEdition ? 1 : 0));
        dest.writeByte((byte)(dustJacket ? 1 : 0));
        dest.writeByte((byte)(signed ? 1 : 0));
        dest.writeString(deeplink);
        dest.writeString(imageUrl);
        dest.writeValue(price);
        dest.writeValue(shippingDe);
        dest.writeValue(total);
        dest.writeString(currency);
        dest.writeInt(condition);
        dest.writeString(sellerName);
        dest.writeString(sellerCountry);
        dest.writeString(platform);
        dest.writeString(conditionName);
        dest.writeString(currencySymbol);
        dest.writeInt(sellerCountryFlag);
        dest.writeInt(providerIcon);
        dest.writeInt(providerLogo);
        // Last field written, matching the last field read in the Parcel constructor.
        dest.writeValue(image);
    }

    /**
     * Android looks up this static field by name to rebuild Book objects, e.g. in
     * getParcelableExtra, so it must keep its name.
     */
    @SuppressWarnings("unused")
    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            // Used for typed arrays of Book; every slot starts as null.
            return new Book[size];
        }
    };
}
