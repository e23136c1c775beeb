/*
 * A text label whose three constructors each set its typeface to an oblique TrueType font loaded
 * from the app's assets.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewTradeGothicOblique extends TextView {
    public CustomTextViewTradeGothicOblique(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomTextViewTradeGothicOblique(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTextViewTradeGothicOblique(Context context) {
        super(context);
        init();
    }

    /**
     * Executed after super in all three constructors, so this typeface replaces any set by XML
     * attributes; there is no edit-mode guard, so previews read the asset too.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "TradeGothicOblique.ttf");
        setTypeface(tf);
    }
}
