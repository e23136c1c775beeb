/*
 * A text label whose three constructors each end by applying a bold TrueType font taken from the
 * app's assets.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewTradeGothicBold extends TextView {
    public CustomTextViewTradeGothicBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomTextViewTradeGothicBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTextViewTradeGothicBold(Context context) {
        super(context);
        init();
    }

    /**
     * Every constructor calls this once super has run, so the asset font takes precedence over XML
     * typeface settings; previews also load it, as no edit-mode check is made.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "TradeGothicBold.ttf");
        setTypeface(tf);
    }
}
