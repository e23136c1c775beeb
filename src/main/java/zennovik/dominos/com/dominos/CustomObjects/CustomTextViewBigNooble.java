/*
 * A text label whose three constructors each replace its typeface with a TrueType font loaded from
 * the app's assets.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewBigNooble extends TextView {
    public CustomTextViewBigNooble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomTextViewBigNooble(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTextViewBigNooble(Context context) {
        super(context);
        init();
    }

    /**
     * Runs after super in every constructor, so the font wins over any typeface given in XML;
     * there is no edit-mode check here, so the asset is also read in previews.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "big-noodle-titling.ttf");
        setTypeface(tf);
    }
}
