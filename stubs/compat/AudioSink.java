// Stand-in for the media library's audio sink that owns a MediaCodec (tunnelling frame callbacks).
package compat;

import mediacodec.MediaCodecHolder;

public class AudioSink implements MediaCodecHolder {
}
