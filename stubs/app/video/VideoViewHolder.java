// Stand-in for the texture video view library's holder of the view its error dialog belongs to (DialogClickListener).
package app.video;

public class VideoViewHolder {
    public Object view;

    public VideoViewHolder(Object view) {
        this.view = view;
    }
}
