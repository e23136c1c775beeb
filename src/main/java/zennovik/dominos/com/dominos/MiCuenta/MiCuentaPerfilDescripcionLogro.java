/*
 * Shows the detail of a single reward using only the Intent extras "imageUri", "description",
 * "points" and "hasWon". onCreate starts application tracking, sets the layout and header, and
 * binds the views. It then adjusts the layout according to the won/locked state before filling in
 * the text and the emblem image. A missing "hasWon" extra defaults to true, so the reward is shown
 * as won.
 */
package zennovik.dominos.com.dominos.MiCuenta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import zennovik.dominos.com.dominos.DominosApplication;
import zennovik.dominos.com.dominos.Headers.HeaderDescripcionDeLogro;

import gt.com.dominos.movil.R;

public class MiCuentaPerfilDescripcionLogro extends Activity {
    TextView rewardDescription;
    TextView rewardPoints;
    TextView lockedRewardLabel;
    ImageView emblemImage;
    ImageView btnShare;
    /**
     * Images are cached on disk but not in memory. The Domino's placeholder is shown while
     * loading, on failure and for an empty URI.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true).cacheInMemory(false).resetViewBeforeLoading(true)
            .showImageForEmptyUri(R.drawable.dominosplaceholder)
            .showImageOnFail(R.drawable.dominosplaceholder)
            .showImageOnLoading(R.drawable.dominosplaceholder).build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DominosApplication app = ((DominosApplication)getApplication());
        app.startTracking();
        setContentView(R.layout.mi_cueta_descripcion_logro);
        HeaderDescripcionDeLogro headerDescripcionDeLogro = new HeaderDescripcionDeLogro(this);
        instantiating();
        selectViewsToShow();
        setRewardInfo();
    }
    private void instantiating(){
        this.rewardDescription = (TextView) findViewById(R.id.rewardDescription);
        this.rewardPoints = (TextView) findViewById(R.id.rewardPoints);
        this.emblemImage = (ImageView)findViewById(R.id.emblemImage);
        this.btnShare = (ImageView)findViewById(R.id.btnShare);
        this.lockedRewardLabel = (TextView) findViewById(R.id.lockedRewardLabel);
    }
    private void setRewardInfo(){
        Intent intent = getIntent();
        String imageUri = intent.getStringExtra("imageUri");
        // Uses the shared ImageLoader instance. A null or empty "imageUri" extra falls back to the
        // placeholder set in options.
        ImageLoader.getInstance().displayImage(imageUri, this.emblemImage, options);
        String description = intent.getStringExtra("description");
        // Points arrive as a string extra and are shown as given, with no formatting.
        this.rewardPoints.setText(intent.getStringExtra("points"));
        this.rewardDescription.setText(description);
    }
    private void selectViewsToShow(){
        // A locked reward hides the share button, detaches its listener so the invisible view does
        // nothing, and shows the locked label. A won reward instead colors the description in the
        // brand blue.
        boolean hasWon = getIntent().getBooleanExtra("hasWon", true);
        if(!hasWon){
            this.btnShare.setVisibility(View.INVISIBLE);
            this.btnShare.setOnClickListener(null);
            this.lockedRewardLabel.setVisibility(View.VISIBLE);
        }
        else{
            this.rewardDescription.setTextColor(ContextCompat.getColor(this, R.color.azulDominos));
        }
    }
}
