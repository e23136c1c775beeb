/*
 * Hosts three extras tabs (calzones, wings and ribs, and cheesy bread) in a ViewPager with a
 * SmartTabLayout strip above it. The pages are nested fragments created on demand by an inner
 * FragmentPagerAdapter. The tab titles and the page count come from one array whose order must
 * match the position switch in getItem. Tab fonts are applied after the strip is bound to the
 * pager.
 */
package zennovik.dominos.com.dominos.Menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import zennovik.dominos.com.dominos.CustomObjects.MenuCustomViewPagerAdapter;
import zennovik.dominos.com.dominos.Tools.TabFonts;

import gt.com.dominos.movil.R;

public class MenuExtrasFragment extends Fragment {
    Activity context;
    SmartTabLayout tabs;
    ViewPager pagerExtras;
    MenuCustomViewPagerAdapter adapter;

    public MenuExtrasFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.menu_extras_fragment, container, false);
        prepareViewPager(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set in onAttach and needed later by the font helpers.
        this.context = (Activity) context;
    }

    public static MenuExtrasFragment newInstance(String text) {
        MenuExtrasFragment fragment = new MenuExtrasFragment();
        return fragment;
    }

    private void prepareViewPager(View view){
        pagerExtras = (ViewPager) view.findViewById(R.id.pagerExtras);
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        pagerExtras.setAdapter(new PagerAdapter(getChildFragmentManager()));
        tabs = (SmartTabLayout) view. findViewById(R.id.tabs);
        // Bound after setAdapter, because the strip builds one tab per page using the adapter's
        // titles.
        tabs.setViewPager(pagerExtras);

        // Applied after setViewPager, once the tab views exist.
        TabFonts.changeTabsFonts(context, tabs);
        TabFonts.changeFontOnTabSelected(context, tabs);
    }

    private class PagerAdapter extends FragmentPagerAdapter {

        /**
         * The array length sets the page count (3), and its order must match the cases in getItem.
         */
        private String tabTitles[] = new String[]{"Don Calzzone", "Alitas y costillitas", "Cheesy bread"};

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
            MenuFragment fragment;
            switch (position){
                case 0: fragment = MenuExtrasCalzzoneFragment.newInstance(); break;
                case 1: fragment = MenuExtrasAlitasFragment.newInstance(); break;
                // Handles position 2; any other unmatched position would also get cheesy bread.
                default: fragment = MenuCheesyBreadFragment.newInstance(); break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
