/*
 * Applies custom fonts to the tab strip of a SmartTabLayout by walking the tab views inside its
 * first child and setting a Typeface on each. Both static font methods style every tab the same
 * way. changeFontOnTabSelected instead marks the first tab bold and blue, then installs a page
 * listener that moves that style to each newly selected tab and resets the one before it. The
 * listener closes over a one-element array that remembers the last selected index. All methods
 * load fonts from the app's assets on every call.
 */
package zennovik.dominos.com.dominos.Tools;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import gt.com.dominos.movil.R;

public class TabFonts {

    private SmartTabLayout tabs;
    private Activity context;

    int previousIndex = 0;

    public TabFonts() {

        this.tabs = tabs;
        this.context = context;
    }

    public static void changeTabsFonts(Activity context,SmartTabLayout tabs){

        // createFromAsset throws a RuntimeException when the asset is missing, so the font file
        // must exist under assets.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "TradeGothic.ttf");
        // The first child of the tab layout holds one view per tab. The cast below assumes every
        // tab view is a TextView and fails otherwise.
        ViewGroup viewGroup = (ViewGroup) tabs.getChildAt(0);
        int tabCount = viewGroup.getChildCount();

        for (int j = 0; j < tabCount; j++) {
            TextView textTab = (TextView) viewGroup.getChildAt(j);
            textTab.setTypeface(typeface);
        }

    }

    public static void changeSubLevelTabsFonts(Activity context, SmartTabLayout tabs){

        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "TradeGothicBold.ttf");
        ViewGroup viewGroup = (ViewGroup) tabs.getChildAt(0);
        int tabCount = viewGroup.getChildCount();

        for (int j = 0; j < tabCount; j++) {
            TextView textTab = (TextView) viewGroup.getChildAt(j);
            textTab.setTypeface(typeFace);
        }
    }

    public static void changeFontOnTabSelected(final Activity context, final SmartTabLayout tabs){

        // A one-element array gives the anonymous listener a mutable index, since it can capture
        // only effectively final locals.
        final int[] previousIndex = {0};

        final ViewGroup viewGroup = (ViewGroup) tabs.getChildAt(0);
        final Typeface typeFaceBold = Typeface.createFromAsset(context.getAssets(), "TradeGothicBold.ttf");
        final Typeface typeFaceRegular = Typeface.createFromAsset(context.getAssets(), "TradeGothic.ttf");

        // The listener fires only on later changes, so the initial tab is styled here. This
        // assumes page 0 is selected at setup.
        TextView initialTab = (TextView) viewGroup.getChildAt(0);
        initialTab.setTypeface(typeFaceBold);
        initialTab.setTextColor(ContextCompat.getColor(context, R.color.azulDominos));

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moving from tab 0 to tab 2 makes tab 2 bold and blue and tab 0 regular and grey,
                // then stores 2 as the previous index.
                TextView tabSelected = (TextView) viewGroup.getChildAt(position);
                tabSelected.setTextColor(ContextCompat.getColor(context, R.color.azulDominos));
                tabSelected.setTypeface(typeFaceBold);

                TextView previousTab = (TextView) viewGroup.getChildAt(previousIndex[0]);
                previousTab.setTypeface(typeFaceRegular);
                previousTab.setTextColor(ContextCompat.getColor(context, R.color.grishints));

                previousIndex[0] = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

}
