/*
 * Shows the login screen: a pager with two fragments, login and registration, tied to a tab strip
 * whose labels get custom fonts and a highlight that follows the selected page. onCreate gives the
 * pager its adapter before binding the tab strip to the pager, and only then restyles the tabs,
 * because the styling steps walk the tab strip's child views. A separate explore link skips login
 * by saving a null token and opening the menu.
 */
package zennovik.dominos.com.dominos.LoginYRegistro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Menu.Menu;
import zennovik.dominos.com.dominos.Tools.StringCollection;

import gt.com.dominos.movil.R;

public class Login extends FragmentActivity {

    /**
     * Position 0 yields the login fragment and every other position the registration fragment;
     * getCount returns 2, so only positions 0 and 1 are requested, which matches the length of
     * tabTitles that getPageTitle indexes.
     */
    private class PageAdapter extends FragmentPagerAdapter{

        private String[] tabTitles = {"Inicia sesión", "Crea una cuenta"};

        public PageAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position){
                case 0:
                    fragment = LoginLoginFragmentNew.newInstance();
                    break;
                default:
                    fragment = LoginRegisterFragment.newInstance();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    TextView bannerText, forgotPassword, explore;
    SmartTabLayout loginTabs;
    ViewPager loginViewPager;
    Activity context;
    SharedPreferences.Editor editor;

    /**
     * Index of the tab currently highlighted; it starts at 0 to match the first tab highlighted in
     * onTabSelected, and onPageSelected turns that tab back to regular before moving on.
     */
    int previousIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DominosApplication dominosApplication = (DominosApplication) getApplication();
        dominosApplication.startTracking();

        setContentView(R.layout.login);
        instantiating();
        prepareViewPager();
        prepareTabLayout();
        changeFontTypeBanner();
        changeTabsFonts();
        onTabSelected();
        addClicksListeners();
    }

    private void instantiating() {
        context = this;
        loginViewPager = (ViewPager) findViewById(R.id.loginViewPager);
        loginTabs = (SmartTabLayout) findViewById(R.id.loginTabs);
        bannerText = (TextView) findViewById(R.id.bannerText);
        explore = (TextView) findViewById(R.id.explore);
        forgotPassword = (TextView) findViewById(R.id.forgotPassword);
    }

    /**
     * THIS METHOD CHANGES THE FONT ON THE BANNER TEXT
     */
    private void changeFontTypeBanner(){
        // The font file must exist in assets, or createFromAsset fails.
        Typeface font = Typeface.createFromAsset(getAssets(), "big-noodle-titling.ttf");
        bannerText.setTypeface(font);
    }

    private void addClicksListeners(){
        explore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes the null token synchronously, so it is stored before Menu starts;
                // finish then drops this screen from the back stack.
                SharedPreferences preferences = context.getSharedPreferences(StringCollection.PREFERENCES, Context.MODE_PRIVATE);
                editor = preferences.edit();
                editor.putString("token", null );
                editor.commit();

                Intent menu = new Intent(context, Menu.class);
                startActivity(menu);
                finish();
            }
        });
    }

    /**
     * THIS METHOD PREPARES THE VIEWPAGER
     */
    private void prepareViewPager(){
        loginViewPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
    }

    /**
     * THIS METHOD PREPARES THE TAB LAYOUT
     */
    private void prepareTabLayout(){
        loginTabs.setViewPager(loginViewPager);
    }

    /**
     * THIS METHOD CHANGES THE FONTS ON THE TAB LAYOUT TABS
     */
    private void changeTabsFonts(){
        Typeface font = Typeface.createFromAsset(getAssets(), "TradeGothicBold.ttf");
        // The tab strip's first child holds one view per page, and each is cast to TextView; a tab
        // that is not a TextView would throw ClassCastException here.
        ViewGroup viewGroup = (ViewGroup) loginTabs.getChildAt(0);
        int tabsCount = viewGroup.getChildCount();
        for (int i = 0; i < tabsCount; i++) {
            TextView textTab;
            textTab = (TextView) viewGroup.getChildAt(i);
            textTab.setTypeface(font);
        }
    }

    /*
        METODO QUE RECONOCE LA VISTA SELECCIONADA PARA LUEGO PONER EN
        NEGRILLA SU TEXTO Y CAMBIARLE LA TIPOGRAFIA
     */
    private void onTabSelected(){
        // Check which tab is selected
        final ViewGroup viewGroup = (ViewGroup) loginTabs.getChildAt(0);
        final Typeface bold = Typeface.createFromAsset(getAssets(), "TradeGothicBold.ttf");
        final Typeface regular = Typeface.createFromAsset(getAssets(), "TradeGothic.ttf");
        // Tab 0 is highlighted up front to match previousIndex, which starts at 0.
        TextView selected = (TextView) viewGroup.getChildAt(0);
        selected.setTextColor(ContextCompat.getColor(context, R.color.azulDominos));
        selected.setTypeface(bold);

        loginTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: moving from login to register gives position 1; child 1 turns bold and
                // blue, child 0 (previousIndex) turns regular and grey, and previousIndex becomes
                // 1 for the next change.
                TextView selected = (TextView) viewGroup.getChildAt(position);
                selected.setTypeface(bold);
                selected.setTextColor(ContextCompat.getColor(context, R.color.azulDominos));
                TextView oldTab = (TextView) viewGroup.getChildAt(previousIndex);
                oldTab.setTypeface(regular);
                oldTab.setTextColor(ContextCompat.getColor(context, R.color.grishints));
                previousIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


}
