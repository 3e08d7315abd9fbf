package de.lordenor.buchhai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bookapi.BookApiStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsSearchInDrawerAndRegistersDeviceOnce() throws Exception {
        BookApiStub stub = StubbedApp.prepare();
        int before = stub.registrations.size();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.findViewById(R.id.drawerLayout) instanceof DrawerLayout);
        for (int id : new int[] {R.id.titel, R.id.stichwort, R.id.isbn, R.id.autor, R.id.search_button, R.id.barcode_button}) {
            assertNotNull(activity.findViewById(id));
        }
        StubbedApp.waitUntil(() -> activity.getPreferences(0).getBoolean("DeviceRegistration", false));
        assertEquals(before + 1, stub.registrations.size());
        assertEquals("a1b2c3d4e5f60718", stub.registrations.get(before).get("android_id"));

        Robolectric.setupActivity(MainActivity.class);
        StubbedApp.drainBackground();
        assertEquals(before + 1, stub.registrations.size());
    }
}
