// Stand-in for the media library's MediaCodecVideoRenderer as the frame-rendered listener casts it.
package mediacodec;

public class Renderer implements MediaCodecHolder {
}
