/*
 * A text label whose three constructors each end by applying a TrueType font loaded from the app's
 * assets as its typeface.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewTradeGothicBoldTwo extends TextView {
    public CustomTextViewTradeGothicBoldTwo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomTextViewTradeGothicBoldTwo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTextViewTradeGothicBoldTwo(Context context) {
        super(context);
        init();
    }

    /**
     * Runs at the end of each constructor, after XML attributes are applied, so this font
     * overrides them; the asset name must match a file in the assets folder exactly.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "TradeGothicBoldTwo.ttf");
        setTypeface(tf);
    }
}
