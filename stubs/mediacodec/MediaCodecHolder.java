// Stand-in for the media library's owner of a MediaCodec (renderer or audio sink) seen by the frame listener.
package mediacodec;

public interface MediaCodecHolder {
}
