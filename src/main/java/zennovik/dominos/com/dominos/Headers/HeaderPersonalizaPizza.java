/*
 * Adds a back button to Header's shared setup; pressing it finishes the activity. The layout must
 * contain backBtn, because its listener is attached without a null check.
 */
package zennovik.dominos.com.dominos.Headers;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import gt.com.dominos.movil.R;

public class HeaderPersonalizaPizza extends Header{
    Activity context;
    ImageView backBtn;

    public HeaderPersonalizaPizza(Activity context) {
        super(context);
        this.context = context;
        instantiating();
        addClicks();
    }

    private void instantiating(){
        backBtn = (ImageView) context.findViewById(R.id.backBtn);
    }

    private void addClicks(){

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.finish();
            }
        });
    }
}
