/*
 * Hosts the app's navigation drawer and a main frame that starts with FragmentSearch and is
 * swapped by drawer selections. On each creation it stores device details in static fields. If the
 * activity's preferences do not yet hold the "DeviceRegistration" flag, a background task sends
 * those details through ApiHandler.upload and sets the flag afterwards. The static activity and
 * navigationView references let the static setRecommendations fill the drawer's fifth top-level
 * item with up to five books from any thread, which requires onCreate to have run first.
 */
package de.lordenor.buchhai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * MainActivity der Anwendung.
 * Der Navigation Drawer wird hier geregelt sowie die erste Nutzung der App wird erkannt.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate; setRecommendations uses it to reach the UI thread and to start
     * BookViewActivity.
     */
    private static Activity activity;
    private DrawerLayout drawerLayout;
    /**
     * Static so setRecommendations can edit the drawer menu; assigned in initView.
     */
    private static NavigationView navigationView;
    /**
     * Kept for onPostCreate and onConfigurationChanged; the toggle registered as drawer listener
     * is a separate instance built in initDrawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    private Toolbar toolbar;

    //Device Identification
    public static String android_id;
    /**
     * These device details are refreshed on every onCreate but uploaded only while the
     * registration flag is unset.
     */
    public static String manufacturer;
    public static String model;
    // The Build.VERSION.CODENAME, Build.VERSION.INCREMENTAL, Build.VERSION.RELEASE, and Build.VERSION.SDK_INT fields represent the software version on the device.
    public static String version;
    public static String fingerprint;
    public static Date date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;

        //Get Device Details
        android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        // Joins four build values with slashes, for example codename REL, incremental 123, release
        // 7.0 and SDK 24 give REL/123/7.0/24.
        version = Build.VERSION.CODENAME + "/" + Build.VERSION.INCREMENTAL + "/" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT;
        fingerprint = Build.FINGERPRINT;
        // Time of this start of the activity, not of the first installation.
        date = Calendar.getInstance().getTime();

        // getPreferences is tied to this activity, so the flag lives in a file private to
        // MainActivity rather than in the app-wide default preferences.
        final SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        // The default false makes an absent key count as a first start.
        boolean registration = sharedPref.getBoolean("DeviceRegistration", false);

        if(!registration) {
            //First Start of Application
            AsyncTask registrationTask = new AsyncTask<Void, Void, Void> () {
                @Override
                protected Void doInBackground(Void ...params) {
                    ApiHandler.upload(android_id, manufacturer, model, version, fingerprint, date);
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the UI thread once doInBackground returns, without checking the
                    // upload's outcome; if the process ends before then, the flag stays unset and
                    // the next start uploads again.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("DeviceRegistration", true);
                    editor.apply();
                    Log.d("DeviceRegistration", "Done");
                }
            };
            //noinspection unchecked
            registrationTask.execute((Void[]) null);
        }

        // initView must run first, because initDrawer uses the drawerLayout, toolbar and
        // navigationView that it assigns.
        initView();
        initDrawer(navigationView);

        getSupportFragmentManager().beginTransaction().replace(R.id.frame_main, new FragmentSearch()).commit();
    }

    /**
     * Trägt die Buchempfehlungen aus der Sicherung in den NavigationDrawer ein
     */
    public static void setRecommendations(final List<Book> recommendations) {
        // Image loading and menu filling are independent: the menu needs only titles, so it is
        // built without waiting for this task, and the images are stored in the Book objects
        // later.
        AsyncTask loading = new AsyncTask<Void, Void, Void> () {
            @Override
            protected Void doInBackground(Void ...params) {
                // An empty imageUrl gets the shared default bitmap instead of a download.
                for (int i = 0; i < recommendations.size(); i++) {
                    if (!recommendations.get(i).imageUrl.equals("")) {
                        recommendations.get(i).image = ImageDownloader.download(recommendations.get(i).imageUrl);
                    } else {
                        recommendations.get(i).image = ImageDownloader.defaultBitmap;
                    }
                }
                return null;
            }
        };
        //noinspection unchecked
        loading.execute((Void[]) null);

        // Menu changes must happen on the UI thread, which lets this method be called from a
        // background thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                int counter = 0;
                // Index 4 is the fifth top-level drawer item, whose submenu holds the
                // recommendations; clearing it first makes repeated calls replace the entries
                // instead of appending to them.
                navigationView.getMenu().getItem(4).getSubMenu().clear();
                for (final Book recommendation : recommendations) {
                    // counter is raised after each add, so only the first five books in list order
                    // are shown.
                    if (counter == 5)
                        break;
                    // Each listener captures its own loop variable and passes that Book as the
                    // "book" extra; returning true consumes the click.
                    navigationView.getMenu().getItem(4).getSubMenu().add(recommendation.title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent intent = new Intent(activity, BookViewActivity.class);
                            intent.putExtra("book", recommendation);
                            activity.startActivity(intent);
                            return true;
                        }
                    });
                    counter++;
                }

            }
        });
    }

    /**
     * Initialisiert die View der Activity
     */
    private void initView() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.nvView);
        drawerToggle = setupDrawerToggle();
    }

    /**
     * Oeffnet den Navigation Drawer vor dem Beenden
     */
    @Override
    public void onBackPressed() {
        // Leaving takes two presses: the first opens the drawer with a hint, and a press while it
        // is open runs the default back handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            super.onBackPressed();
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
            Toast.makeText(this, "Zum Beenden erneut tippen", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Zeichnet das icon links in der Toolbar fuer den Navigation Drawer
     *
     * @return Passende ActionBarDrawerToggle Instanz
     */
    private ActionBarDrawerToggle setupDrawerToggle() {
        return new ActionBarDrawerToggle(this , drawerLayout, toolbar,  R.string.drawer_open, R.string.drawer_close);
    }

    /**
     * Initialisiert den Navigation Drawer und sorgt fuer die entsprechenden Aktivitaeten bzw. Fragments beim Drawer-nClick
     *
     * @param navigationView - Die NavigationView des aktuellen main Fragment
     */
    private void initDrawer(NavigationView navigationView) {
        // The parameter is the same view as the navigationView field, passed in by onCreate.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });

        // This anonymous toggle is the one attached as drawer listener; on opening it hides the
        // soft keyboard of whichever view has focus.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.drawer_open,R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

        };
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        // Aligns the toolbar icon with the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();
    }

    /**
     * Wechselt bei Klicken auf einen in dem Drawer definierten Button das entsprechende "Fenster" bzw. die entsprechende Activity
     *
     * @param menuItem - Menuitem, welcher selektiert wurde
     */
    private boolean selectDrawerItem(MenuItem menuItem) {
        // Toggle the selected item and close the drawer
        if (menuItem.isChecked()){
            // Flips the item's checked mark on each selection.
            menuItem.setChecked(false);
        } else {
            menuItem.setChecked(true);
        }
        drawerLayout.closeDrawers();

        // Home and history swap the fragment in frame_main; settings and info open separate
        // activities on top of this one.
        switch (menuItem.getItemId()) {
            case R.id.navigation_drawer_home:
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_main, new FragmentSearch()).commit();
                break;
            case R.id.navigation_drawer_history:
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_main, new FragmentHistory()).commit();
                break;
            case R.id.navigation_drawer_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.navigation_drawer_info:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            default:
                // Any other id shows an "Error" toast and returns false; that result goes unused,
                // because the listener in initDrawer always returns true.
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The toolbar's home button opens the drawer.
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

}
