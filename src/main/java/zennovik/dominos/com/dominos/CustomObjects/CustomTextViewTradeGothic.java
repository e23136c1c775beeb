/*
 * A text label whose three constructors each end by loading a TrueType font from the app's assets
 * and applying it as the typeface.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewTradeGothic extends TextView {
    public CustomTextViewTradeGothic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomTextViewTradeGothic(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTextViewTradeGothic(Context context) {
        super(context);
        init();
    }

    /**
     * Placed after super in every constructor so the asset font replaces any typeface from XML;
     * asset names are matched exactly, case included.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "TradeGothic.ttf");
        setTypeface(tf);
    }
}
