/*
 * A text label that, however it is created, swaps its typeface for a TrueType font read from the
 * app's assets.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("ALL")
public class CustomTextViewRockwell extends TextView {
    public CustomTextViewRockwell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomTextViewRockwell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTextViewRockwell(Context context) {
        super(context);
        init();
    }

    /**
     * Called last in each constructor, after the superclass has applied XML attributes, so this
     * font overrides any typeface chosen there; the asset is read again for every instance.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "Rockwell.ttf");
        setTypeface(tf);
    }
}
