package de.lordenor.buchhai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import bookapi.BookApiStub;

/** What the app needs here around it: the book API stub, and the device id a real device has. */
final class StubbedApp {

    private static BookApiStub stub;

    static BookApiStub prepare() throws Exception {
        if (stub == null) {
            stub = BookApiStub.start();
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return stub;
    }

    static MainActivity startMain() throws Exception {
        prepare();
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Fills the search screen's fields and taps its search button. */
    static void search(MainActivity activity, String title, String keyword, String isbn, String author) {
        ((EditText) activity.findViewById(R.id.titel)).setText(title);
        ((EditText) activity.findViewById(R.id.stichwort)).setText(keyword);
        ((EditText) activity.findViewById(R.id.isbn)).setText(isbn);
        ((EditText) activity.findViewById(R.id.autor)).setText(author);
        activity.findViewById(R.id.search_button).performClick();
    }

    /** Searches from a new MainActivity and builds the price list that the search opens. */
    static ActivityController<PriceSortedList> priceListFor(String title, String author) throws Exception {
        MainActivity activity = startMain();
        search(activity, title, "", "", author);
        return Robolectric.buildActivity(PriceSortedList.class, nextStarted(activity));
    }

    /** Waits until the activity starts another one and gives that start's intent. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background tasks and the main looper work until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the background tasks queued so far have run. */
    static void drainBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    /** Lets the background tasks (cover downloads among them) finish and the screens catch up. */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            drainBackground();
            idle();
        }
    }
}
