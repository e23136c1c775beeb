/*
 * A text label whose three constructors each load a TrueType font from the app's assets and set it
 * as the typeface.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewTradeGothicLight extends TextView {
    public CustomTextViewTradeGothicLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomTextViewTradeGothicLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTextViewTradeGothicLight(Context context) {
        super(context);
        init();
    }

    /**
     * Called after super in each constructor so the font overrides XML typeface settings; it reads
     * the same asset file as the plain text-view variant, so both render identically.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "TradeGothic.ttf");
        setTypeface(tf);
    }
}
