/*
 * Shows search results grouped by portal in six tabs, each a PortalSortedListFragment holding the
 * list returned by one BookDownloader getter. The toolbar title shows the hit count of the
 * selected tab. Tab position links three places that must keep the same order: the addFrag calls
 * in setupViewPager, the icons in imageResId and the cases in onTabSelected. Both the toolbar's
 * navigation icon and the sort button just finish the activity.
 */
package de.lordenor.buchhai;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class PortalSortedList extends AppCompatActivity {

    private Button btnSort;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Indexed by tab position, so entry 0 is the icon for the first page added in setupViewPager.
     */
    private final int[] imageResId = {
            R.drawable.icon_amazon_black,
            R.drawable.icon_buchfreund,
            R.drawable.icon_booklooker,
            R.drawable.icon_abebooks,
            R.drawable.icon_zvab,
            R.drawable.icon_ebay
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_portal_sorted);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_portal);
        setSupportActionBar(toolbar);
        // The first tab is selected on start, so the title begins with the Amazon count.
        setToolbarTitle(BookDownloader.getSizeAmazon());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The translucent status flag is cleared only on KitKat and later, where the flag exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager_portal);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout_portal);
        // setupWithViewPager builds the tabs from the adapter's page titles, so icons can only be
        // set after this call.
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

        btnSort = (Button) findViewById(R.id.button_sort_portal);
        initializeListener();
    }

    private void setupTabIcons() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Expects no more tabs than icons; a seventh page with only six icons would throw
            // ArrayIndexOutOfBoundsException.
            tabLayout.getTabAt(i).setIcon(imageResId[i]);
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // All six fragments are created up front, each given its portal's list at construction.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new PortalSortedListFragment(BookDownloader.getAmazon()), "Amazon");
        adapter.addFrag(new PortalSortedListFragment(BookDownloader.getBuchfreund()), "Buchfreund");
        adapter.addFrag(new PortalSortedListFragment(BookDownloader.getBooklooker()), "Booklooker");
        adapter.addFrag(new PortalSortedListFragment(BookDownloader.getAbebooks()), "Abebooks");
        adapter.addFrag(new PortalSortedListFragment(BookDownloader.getZvab()), "ZVAB");
        adapter.addFrag(new PortalSortedListFragment(BookDownloader.getEbay()), "eBay");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFrag appends to both, so a position
     * means the same page in each.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * A count of 12 gives the title "Portalansicht (12 Treffer)"; nothing is set while the
     * activity has no support action bar.
     */
    private void setToolbarTitle(int size) {
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle("Portalansicht (" + size + " Treffer)");
        }
    }

    private void initializeListener() {
        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager to the tapped tab before updating the title.
                viewPager.setCurrentItem(tab.getPosition());

                // Positions follow the addFrag order; for example position 3 is Abebooks and shows
                // getSizeAbebooks. Positions outside 0 to 5 leave the title unchanged.
                switch (tab.getPosition()) {
                    case 0:
                        setToolbarTitle(BookDownloader.getSizeAmazon());
                        break;
                    case 1:
                        setToolbarTitle(BookDownloader.getSizeBuchfreund());
                        break;
                    case 2:
                        setToolbarTitle(BookDownloader.getSizeBooklooker());
                        break;
                    case 3:
                        setToolbarTitle(BookDownloader.getSizeAbebooks());
                        break;
                    case 4:
                        setToolbarTitle(BookDownloader.getSizeZvab());
                        break;
                    case 5:
                        setToolbarTitle(BookDownloader.getSizeEbay());
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
}
