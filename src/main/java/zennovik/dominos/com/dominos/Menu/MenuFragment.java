/*
 * Base class for the menu pages, giving every page the same image-loading options for its pager
 * adapter.
 */
package zennovik.dominos.com.dominos.Menu;

import android.support.v4.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import gt.com.dominos.movil.R;

public class MenuFragment extends Fragment {

    /**
     * Each instance builds its own options: images get rounded corners with radius 14 and are
     * cached on disk but not in memory, and the placeholder drawable is shown while loading, on
     * failure, and for an empty URI.
     */
    public DisplayImageOptions options = new DisplayImageOptions.Builder()
            .displayer(new RoundedBitmapDisplayer(14))
            .cacheOnDisk(true)
            .cacheInMemory(false)
            .resetViewBeforeLoading(true)
            .showImageForEmptyUri(R.drawable.placeholderdominos)
            .showImageOnFail(R.drawable.placeholderdominos)
            .showImageOnLoading(R.drawable.placeholderdominos)
            .build();

    public MenuFragment() {
    }
}
