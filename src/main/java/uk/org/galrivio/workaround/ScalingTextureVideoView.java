package uk.org.galrivio.workaround;

import android.content.Context;
import android.util.AttributeSet;

import com.sprylab.android.widget.TextureVideoView;

/**
 * A texture video view that can stretch the video to the size its layout gives it. Without the
 * override it measures as the base view does, keeping the aspect ratio.
 */
public class ScalingTextureVideoView extends TextureVideoView {
    public boolean overrideOnMeasure = false;

    public ScalingTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOverrideOnMeasure(boolean stretch) {
        this.overrideOnMeasure = stretch;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (overrideOnMeasure) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
