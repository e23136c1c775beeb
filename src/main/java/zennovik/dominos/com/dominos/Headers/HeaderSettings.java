/*
 * Sets up a header inside an existing activity: the constructor looks up the back button and title
 * view, gives the title its titling font and text, then makes the back button finish the activity.
 */
package zennovik.dominos.com.dominos.Headers;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gt.com.dominos.movil.R;

public class HeaderSettings extends Header {

    Activity context;
    String title;
    TextView activityTitle;
    ImageView backBtn;

    public HeaderSettings(Activity context, String title){
        super(context);
        this.context = context;
        this.title = title;
        // Must run first: changeFont and addClick use the views it looks up, and those views come
        // from the activity's current content view, so the layout has to be set before this header
        // is built.
        instantiating();
        changeFont();
        addClick();
    }

    private void instantiating(){
        backBtn = (ImageView) this.context.findViewById(R.id.backBtn);
        activityTitle = (TextView) this.context.findViewById(R.id.activityTitle);
    }

    /*
        METODO QUE AGREGA LOS CLICKS LISTENERS A LAS VISTAS
     */
    private void addClick(){
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.finish();
            }
        });
    }
    /*
        METODO QUE AGREGA LA FUENTE A LOS TITULOS DEL HEADER
     */
    private void changeFont(){
        Typeface titles = Typeface.createFromAsset(context.getAssets(), "big-noodle-titling.ttf");
        activityTitle.setTypeface(titles);
        activityTitle.setText(title);
    }
}
