/*
 * Hosts the app's five main sections as fragments in a tabbed ViewPager, with a custom
 * icon-and-text view for each tab. initView creates one instance of each fragment, and
 * PagerAdapter hands those back by position. It then builds the custom views on the tabs that
 * TabLayout creates from the adapter and recolours the tab labels whenever a page is selected. The
 * tabText array is shared between the tab setup and the page listener. Back navigation returns to
 * the first tab before leaving the activity.
 */
package hk.obvotix.grandproperty;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity {

    CoustomViewPager viewPager;
    TabLayout tabLayout;
    LinearLayout layout;
    ViewGroup.LayoutParams params;
    LayoutInflater layoutInflater;
    View tabView;

    ImageView tabIcon;
    /**
     * One label per tab, indexed by page position, so the page listener can recolour them.
     */
    TextView tabText[];

    PagerAdapter adapter;

    MainPage mainPage;
    PropSearcher propSearcher;
    TranSearcher tranSearcher;
    MortCalEx mortCalEx;
    More more;

    /**
     * Must match the length of both arrays in initView and the cases in PagerAdapter.getItem; all
     * of them hold 5 entries.
     */
    int tabtotal = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        layoutInflater = LayoutInflater.from(this);

        //Change StatusBar Color
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        initView();

    }

    public void initView() {
        // Each fragment is created once here, and the adapter returns these same instances rather
        // than new ones.
        mainPage = new MainPage();
        propSearcher = new PropSearcher();
        tranSearcher = new TranSearcher();
        mortCalEx = new MortCalEx();
        more = new More();

        final String[] tabTextString = {"主目錄", "樓盤搜尋", "最新成交", "按揭計算", "更多..."};
        final int[] tabPic = {R.drawable.ic_tab_hotlist, R.drawable.ic_tab_search, R.drawable.ic_tab_tran, R.drawable.ic_tab_mortcal, R.drawable.ic_tab_more};

        viewPager = findViewById(R.id.viewPager);
        // An offscreen limit equal to the tab count keeps every page attached, so switching tabs
        // does not recreate their views.
        viewPager.setOffscreenPageLimit(tabtotal);
        viewPager.disableScroll(true);

        adapter = new PagerAdapter(getSupportFragmentManager(), tabtotal);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the selected tab's label turns white; all the others use the unselected
                // colour.
                for (int i = 0; i < tabtotal; i++) {
                    if (position == i)
                        tabText[i].setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
                    else
                        tabText[i].setTextColor(ContextCompat.getColor(getBaseContext(), R.color.tabUnselected));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, so getTabAt(i) below exists for
        // every i below tabtotal.
        tabLayout.setupWithViewPager(viewPager);

        tabText = new TextView[tabtotal];

        for (int i = 0; i < tabtotal; i++) {
            // Inflated without a parent; setCustomView attaches it to the tab.
            tabView = layoutInflater.inflate(R.layout.custom_tab, null);

            tabIcon = tabView.findViewById(R.id.imageView);
            tabText[i] = tabView.findViewById(R.id.textView2);

            tabIcon.setImageResource(tabPic[i]);
            tabText[i].setText(tabTextString[i]);

            tabLayout.getTabAt(i).setCustomView(tabView);
        }

        // onPageSelected does not fire for the initial page, so the first tab's label is coloured
        // here.
        tabText[0].setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
    }

    /**
     * Serves the prebuilt fragments by position, with the page count fixed at construction.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        int mNumOfTabs;

        PagerAdapter(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            // Only positions 0 to 4 are requested because getCount returns tabtotal, so the null
            // default is not reached.
            switch (position) {
                case 0:
                    return mainPage;
                case 1:
                    return propSearcher;
                case 2:
                    return tranSearcher;
                case 3:
                    return mortCalEx;
                case 4:
                    return more;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits only from the first tab; from any other tab it jumps back to the first tab.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(0);
        }
    }


}
