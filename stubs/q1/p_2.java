// Stand-in for the media library's decoder GL surface view.
package q1;

import android.content.Context;
import android.view.SurfaceView;

public class p_2 extends SurfaceView {
    public p_2(Context context) {
        super(context);
    }
}
