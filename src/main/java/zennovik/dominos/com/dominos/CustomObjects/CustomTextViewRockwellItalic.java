/*
 * A text label that sets its typeface, from each of its three constructors, to an italic TrueType
 * font stored in the app's assets.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("ALL")
public class CustomTextViewRockwellItalic extends TextView {
    public CustomTextViewRockwellItalic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomTextViewRockwellItalic(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTextViewRockwellItalic(Context context) {
        super(context);
        init();
    }

    /**
     * Called after super in every constructor so this typeface overrides whatever XML attributes
     * chose; no edit-mode check is made, so previews load the asset as well.
     */
    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "RockwellItalic.ttf");
        setTypeface(tf);
    }
}
