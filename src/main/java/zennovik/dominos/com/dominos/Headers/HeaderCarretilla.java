/*
 * Sets up the cart screen's top bar on top of Header's shared setup. It looks up the cancel-order
 * button and the title view, creates a progress dialog, and shows the title passed to the
 * constructor in the titling font.
 */
package zennovik.dominos.com.dominos.Headers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.widget.TextView;

import zennovik.dominos.com.dominos.Callbacks.SuccessCallback;
import zennovik.dominos.com.dominos.Services.CustomCallbackManager;

import gt.com.dominos.movil.R;

public class HeaderCarretilla extends Header {

    Activity context;
    String title;

    ProgressDialog progressDialog;

    TextView cancelOrderBtn;
    TextView activityTitle;

    CustomCallbackManager customCallbackManager;
    SuccessCallback successCallback;

    public HeaderCarretilla(Activity context, String title) {
        super(context);

        this.context = context;
        this.title = title;

        instantiating();
        changeFont();
        addCallbacks();
        addClick();
    }

    private void instantiating() {
        cancelOrderBtn = (TextView) context.findViewById(R.id.cancelOrderBtn);
        activityTitle = (TextView) context.findViewById(R.id.activityTitle);

        progressDialog = new ProgressDialog(context);
    }

    private void addCallbacks(){
    }

    private void addClick(){
    }

    /**
     * Needs activityTitle in the layout. It runs after Header's constructor has finished, so the
     * title text is set only once the shared header is wired.
     */
    private void changeFont(){
        Typeface titlingRegular = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");
        activityTitle.setTypeface(titlingRegular);
        activityTitle.setText(title);
    }
}
