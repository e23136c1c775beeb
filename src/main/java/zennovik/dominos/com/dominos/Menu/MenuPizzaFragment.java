/*
 * Hosts the three pizza categories as tabs in a ViewPager linked to a SmartTabLayout. Each tab is
 * a child fragment that the inner adapter creates on demand. onAttach keeps the host Activity and
 * then calls addCallback. onCreateView finds the views and then wires the pager, the tab strip and
 * the tab fonts, in that order.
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
import android.widget.Button;

import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import zennovik.dominos.com.dominos.Callbacks.OkCallback;
import zennovik.dominos.com.dominos.Tools.TabFonts;

import gt.com.dominos.movil.R;

public class MenuPizzaFragment extends Fragment{


    /**
     * Set in onAttach; the cast requires the host to be an Activity.
     */
    Activity context;
    ViewPager pagerPizzas;
    SmartTabLayout tabLayout;
    Button btnLaQuieroYa;
    CirclePageIndicator circleIndicator;
    OkCallback okCallback;
    public MenuPizzaFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.menu_pizzas_fragment, container, false);
        instantiateViews(v);
        prepareViewPager();
        return v;
    }

    public static MenuPizzaFragment newInstance(){
        MenuPizzaFragment fragment = new MenuPizzaFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (Activity)context;
        // Runs after context is assigned, so an override can already use it. No view exists yet at
        // this point.
        addCallback();
    }

    /**
     * Public so that a subclass can hook into attach time.
     */
    public void addCallback(){ }

    private void instantiateViews(View v){
        pagerPizzas = (ViewPager)v.findViewById(R.id.pager);
        tabLayout = (SmartTabLayout) v.findViewById(R.id.tabs);
        btnLaQuieroYa = (Button) v.findViewById(R.id.btnSelect);
        circleIndicator = (CirclePageIndicator)v.findViewById(R.id.circleIndicator);
    }

    private void prepareViewPager(){
        // A new adapter is created each time the view is inflated. The child fragment manager is
        // used because the pages are nested inside this fragment.
        pagerPizzas.setAdapter(new PagerAdapter(getChildFragmentManager()));
        // The tab labels come from the adapter's getPageTitle, so the adapter must be set before
        // this call.
        tabLayout.setViewPager(pagerPizzas);
        // Font changes are applied after setViewPager, because that call creates the tab views the
        // fonts act on.
        TabFonts.changeSubLevelTabsFonts(getActivity(),tabLayout);
        // Registers a font change that follows whichever tab becomes selected.
        TabFonts.changeFontOnTabSelected(getActivity(),tabLayout);
    }

    /**
     * A FragmentPagerAdapter keeps the pages it creates in the child manager. getItem is called
     * only for positions that have no fragment there yet.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        /**
         * The length of this array sets the page count. Its order must match the getItem switch:
         * Especialidad at 0, Premium at 1, Un ingrediente at 2.
         */
        private String[] tabTitles = new String[] { "Especialidad", "Premium", "Un ingrediente" };
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            MenuFragment fragment;
            switch (position) {
                case 0:
                    fragment = MenuPizzaEspecialidadFragment.newInstance();
                    break;
                case 1:
                    fragment = MenuPizzaPremiumFragment.newInstance();
                    break;
                // Covers position 2. It would also catch any later position if a fourth title were
                // added without a matching case.
                default:
                    fragment = MenuPizzaUnIngredienteFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0 to 2 would throw ArrayIndexOutOfBoundsException. The pager asks
            // only for positions below getCount.
            return tabTitles[position];
        }
    }

}
