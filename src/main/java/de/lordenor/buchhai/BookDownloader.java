package de.lordenor.buchhai;

import android.content.Context;
import android.net.Uri;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Klasse für die Organisation der Buchlisten
 */
class BookDownloader {
    // Download-Vars
    public static Context context;
    /**
     * Base host of the book API. ApiHandler.upload and the shop link in BookViewActivity use it too.
     */
    public final static String url = "https://dev.bookapi.example";
    private static String title, author, keyword, isbn;

    // Listen
    private static List<Book> allBooks, amazon, buchfreund, booklooker, abebooks, zvab, ebay;
    /**
     * The first entry is always "Alles", followed by the distinct media filters of the current
     * result in sorted order.
     */
    private static List<String> mediaFilter;

    // formatiert Preise
    private static DecimalFormat decimalFormat;

    /**
     * Starte Download aller Buchdaten
     * Bereite Buchdaten nach den einzelnen Quellen auf
     */
    public static void downloadAll(){
        // Baue URL
        String queryUrl = url +
                "/api/query?title=" + Uri.encode(BookDownloader.title) +
                "&author=" + Uri.encode(BookDownloader.author) +
                "&keyword=" + Uri.encode(BookDownloader.keyword) +
                "&isbn=" + Uri.encode(BookDownloader.isbn) +
                "&device=android&device_id=" + MainActivity.android_id;

        // initialisiere Listen
        allBooks = new ArrayList<>();
        // All lists are replaced by new ones on every download. References taken from the getters
        // earlier keep the old contents.
        amazon = new ArrayList<>();
        buchfreund = new ArrayList<>();
        booklooker = new ArrayList<>();
        abebooks = new ArrayList<>();
        zvab = new ArrayList<>();
        ebay = new ArrayList<>();
        final List<Book> recommendations = new ArrayList<>();
        // The set drops duplicate media filters before they are sorted.
        Set<String> hashset = new HashSet<>();
        mediaFilter = new ArrayList<>();
        mediaFilter.add("Alles");

        // download JSON-Daten
        String bookListString = ApiHandler.download(queryUrl);

        // Parse JSON-Daten
        String[][] bookListData = JSONParser.readJson(bookListString, "data");
        // Both keys are read from the same response.
        String[][] bookListRecommendations = JSONParser.readJson(bookListString, "recommendations");

        // Buchdaten erstellen
        if (bookListData != null) {
            for (String[] book : bookListData) {
                // Each row must have at least 24 fields, in the order buildBook reads them.
                allBooks.add(buildBook(book));
            }
        }

        // Medienfilter erstellen
        for (Book book : allBooks) {
            hashset.add(book.mediaFilter);
        }
        List<String> sortedFilter = new ArrayList<>(hashset);
        Collections.sort(sortedFilter);
        // For example, media filters "Taschenbuch", "Buch", "Buch" give ["Alles", "Buch",
        // "Taschenbuch"].
        mediaFilter.addAll(sortedFilter);

        // Prüfe auf Empfehlungen
        // Buchdaten erstellen und an MainActivity übergeben
        if (bookListRecommendations != null) {
            for (String[] book : bookListRecommendations) {
                recommendations.add(buildBook(book));
            }
            // Called only when the response has a recommendations key, otherwise MainActivity is
            // not updated here. Recommendations are not sorted and are not added to allBooks.
            MainActivity.setRecommendations(recommendations);
        }

        // Sortiere Liste nach Preis
        Collections.sort(allBooks, new Comparator<Book>() {
            @Override
            public int compare(Book o1, Book o2) {
                // Ascending by total including shipping; offers whose total could not be read come
                // last. Sorting runs before the split, so every platform list is cheapest first as
                // well.
                if (o1.total == null || o2.total == null) {
                    return (o1.total == null ? 1 : 0) - (o2.total == null ? 1 : 0);
                }
                return o1.total.compareTo(o2.total);
            }
        });

        // Baue Listen nach Quellen auf
        for (Book book : allBooks) {
            // Platforms outside the six cases stay only in allBooks.
            switch (book.platform) {
                case "Amazon":
                    amazon.add(book);
                    break;
                case "Buchfreund":
                    buchfreund.add(book);
                    break;
                case "Booklooker":
                    booklooker.add(book);
                    break;
                case "Abebooks":
                    abebooks.add(book);
                    break;
                case "ZVAB":
                    zvab.add(book);
                    break;
                case "eBay":
                    ebay.add(book);
                    break;
            }
        }
    }

    /**
     * Methode für das Zusammensetzen der Buchinformationen
     * @param bookString Buchinformationen im String-Array
     * @return Buch-Objekt
     */
    private static Book buildBook (String[] bookString){
        // Field positions are fixed: 0 to 15 are text, year and flags, 16 to 18 are amounts, 19 to
        // 23 are currency, condition, seller name, country and platform.
        BigDecimal price = null;
        BigDecimal shippingDe = null;
        BigDecimal total = null;

        // formatiere Preise
        try {
            // Requires setSearchFilter to have run, since decimalFormat is created there.
            // setParseBigDecimal makes parse return BigDecimal, so "1,234.50" becomes 1234.50. If
            // one parse fails, that amount and those after it stay null.
            price = (BigDecimal) decimalFormat.parse(bookString[16]);
            shippingDe = (BigDecimal) decimalFormat.parse(bookString[17]);
            total = (BigDecimal) decimalFormat.parse(bookString[18]);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        // A non-numeric year or condition throws NumberFormatException out of downloadAll.
        // Backslashes are stripped from both URLs, so "\/buy\/1" becomes "/buy/1".
        return new Book(
                bookString[0],                              // String title
                bookString[1],                              // String author
                bookString[2],                              // String publisher
                Integer.parseInt(bookString[3]),     // int publicationDate
                bookString[4],                              // String media
                bookString[5],                              // String mediaFilter
                bookString[6],                              // String format
                bookString[7],                              // String description
                bookString[8],                              // String asin
                bookString[9],                              // String isbn
                bookString[10],                              // String ean
                Boolean.parseBoolean(bookString[11]),       // boolean firstEdition
                Boolean.parseBoolean(bookString[12]),       // boolean dustJacket
                Boolean.parseBoolean(bookString[13]),       // boolean signed
                bookString[14].replaceAll("\\\\",""),       // String deeplink
                bookString[15].replaceAll("\\\\",""),       // String imageUrl
                price,                                  // BigDecimal price
                shippingDe,                             // BigDecimal shippingDe
                total,                                  // BigDecimal total
                bookString[19],                              // String currency
                Integer.parseInt(bookString[20]),  // int condition
                bookString[21],                              // String sellerName
                bookString[22],                              // String sellerCountry
                bookString[23]                              // String platform
        );
    }

    /**
     * Methode für das Setzen der Suchkriterien
     * @param title Titel
     * @param author Autor
     * @param keyword Stichwort
     * @param isbn ISBN/EAN
     */
    public static void setSearchFilter(String title, String author, String keyword, String isbn){
        // Fixed symbols make parsing independent of the device locale: ',' groups thousands and
        // '.' marks decimals.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setGroupingSeparator(',');
        decimalFormatSymbols.setDecimalSeparator('.');

        decimalFormat = new DecimalFormat("#,##0.0#", decimalFormatSymbols);
        decimalFormat.setParseBigDecimal(true);

        // The criteria are URL-encoded when downloadAll inserts them into the query URL.
        BookDownloader.title = title;
        BookDownloader.author = author;
        BookDownloader.keyword = keyword;
        BookDownloader.isbn = isbn;
    }

    /**
     * Getter aller Buchdaten.
     * @return Liste aller Bücher
     */
    public static List<Book> getAllBooks() { return allBooks; }

    /**
     * Getter Bücher aus Amazon.
     * @return Liste aller Bücher aus Amazon
     */
    public static List<Book> getAmazon() { return amazon; }

    /**
     * Getter Bücher aus Buchfreund.
     * @return Liste aller der Bücher aus Buchfreund
     */
    public static List<Book> getBuchfreund() { return buchfreund; }

    /**
     * Getter Bücher aus Booklooker.
     * @return Liste aller Bücher aus Booklooker
     */
    public static List<Book> getBooklooker() { return booklooker; }

    /**
     * Getter Bücher aus Abebooks.
     * @return Liste der Bücher aus Abebooks
     */
    public static List<Book> getAbebooks() { return abebooks; }

    /**
     * Getter Bücher aus ZVAB.
     * @return Liste aller Bücher aus ZVAB
     */
    public static List<Book> getZvab() { return zvab; }

    /**
     * Getter Bücher aus eBay.
     * @return Liste aller Bücher aus eBay
     */
    public static List<Book> getEbay() { return ebay; }

    /**
     * Getter für die Anzahl aller Bücher.
     * @return Anzahl aller Bücher
     */
    public static int getSizeAllBooks(){
        // The lists are created in downloadAll, so the size getters throw NullPointerException
        // before the first download.
        return allBooks.size();
    }

    /**
     * Getter für die Anzahl Bücher aus Amazon
     * @return Anzahl Bücher aus Amazon
     */
    public static int getSizeAmazon(){
        return amazon.size();
    }

    /**
     * Getter für die Anzahl Bücher aus Buchfreund
     * @return Anzahl Bücher aus Buchfreund
     */
    public static int getSizeBuchfreund(){ return buchfreund.size(); }

    /**
     * Getter für die Anzahl Bücher aus Booklooker
     * @return Anzahl Bücher aus Booklooker
     */
    public static int getSizeBooklooker(){ return booklooker.size(); }

    /**
     * Getter für die Anzahl Bücher aus Abebooks
     * @return Anzahl Bücher aus Abebooks
     */
    public static int getSizeAbebooks(){ return abebooks.size(); }

    /**
     * Getter für die Anzahl Bücher aus ZVAB
     * @return Anzahl Bücher aus ZVAB
     */
    public static int getSizeZvab(){ return zvab.size(); }

    /**
     * Getter für die Anzahl Bücher aus eBay
     * @return Anzahl Bücher aus eBay
     */
    public static int getSizeEbay(){ return ebay.size(); }

    /**
     * Getter für alle Filterkriterien für die erhaltenen Bücher
     * @return Liste aller Medien-Filter
     */
    public static List<String> getMediaFilter() { return mediaFilter; }
}
