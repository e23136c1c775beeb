/*
 * A text input field that draws its text in a TrueType font read from the app's assets, skipping
 * that step in layout-editor previews, and that gives up focus when the Back key reaches it before
 * the soft keyboard sees it.
 */
package zennovik.dominos.com.dominos.CustomObjects;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditTextBigNoodle extends EditText {
    public CustomEditTextBigNoodle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomEditTextBigNoodle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomEditTextBigNoodle(Context context) {
        super(context);
        init();
    }

    /**
     * Every constructor calls this after super, so the font replaces any typeface set through XML
     * attributes; isInEditMode is true only in design-time previews, where asset loading is
     * skipped.
     */
    private void init() {
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "big-noodle-titling.ttf");
            setTypeface(tf);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Focus is cleared, but the event still goes on to super, so the keyboard handles Back as
        // usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
