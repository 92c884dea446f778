/*
 * Stand-in for the ad network's full-screen ad: no ad server exists here, so show() only tells the
 * user, with a toast, where the ad would appear.
 */
package adnetwork;

import android.content.Context;
import android.widget.Toast;

public class FullScreenAd {
    public static final String TEXT = "Full-screen ad";

    private final Context mContext;

    public FullScreenAd(Context context) {
        mContext = context;
    }

    public void show() {
        Toast.makeText(mContext, TEXT, Toast.LENGTH_SHORT).show();
    }
}
