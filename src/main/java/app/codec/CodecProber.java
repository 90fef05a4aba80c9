/*
 * Probes one Android MediaCodecInfo for a given video MIME type and condenses what it reports into
 * a DecoderInfo. The result holds the largest supported size, the best frame rate at that size,
 * 1080p and 4K support, the instance limit, a hardware or software classification and a compact
 * profile/level string. probeDecoder drives the work and calls profilesOf, which uses levelName
 * for AVC levels and decodes HEVC levels inline. Most platform queries sit in their own try block
 * with a default, so one failing query degrades a single field, while a failure outside those
 * blocks makes the whole probe return null.
 */
package app.codec;

import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Range;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CodecProber {
    /**
     * Classification codes stored in DecoderInfo.hardwareMode; probeDecoder uses 0 as its own "not
     * decided yet" value, and the DecoderInfo constructor turns a 0 into CODEC_UNKNOWN.
     */
    static final int CODEC_HARDWARE = 1;
    static final int CODEC_SOFTWARE = 2;
    static final int CODEC_UNKNOWN = 3;
    /**
     * The same four MIME types appear in CodecReport.PREFERRED_MIMES, there in a different order.
     */
    public static final List SUPPORTED_MIMES = Arrays.asList(
            "video/avc",
            "video/hevc",
            "video/x-vnd.on2.vp9",
            "video/av01"
    );
    public String label;

    /**
     * Maps an AVC level constant to its dotted name, e.g. AVCLevel41 to "4.1". Any value not
     * listed yields null, and profilesOf reads that null as "print no level".
     */
    public static String levelName(int level) {
        switch (level) {
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                return "1";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                return "1b";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                return "1.1";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                return "1.2";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                return "1.3";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                return "2";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                return "2.1";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                return "2.2";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                return "3";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                return "3.1";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                return "3.2";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                return "4";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                return "4.1";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                return "4.2";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                return "5";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                return "5.1";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel52:
                return "5.2";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel6:
                return "6";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel61:
                return "6.1";
            case MediaCodecInfo.CodecProfileLevel.AVCLevel62:
                return "6.2";
            default:
                return null;
        }
    }

    /**
     * Returns null when the codec has no capabilities or no video capabilities for the MIME type,
     * or when a call outside the guarded fallbacks throws, such as a null name reaching
     * toLowerCase.
     */
    public static DecoderInfo probeDecoder(MediaCodecInfo info, String name, String mime) {
        try {
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mime);
            if (capabilities == null) return null;

            MediaCodecInfo.VideoCapabilities videoCap = capabilities.getVideoCapabilities();
            if (videoCap == null) return null;

            Range widthRange = videoCap.getSupportedWidths();
            // The width is the top of the supported width range, e.g. 64..4096 gives 4096. The
            // height and frame rate below are queried for exactly this width, so together they
            // describe the codec's largest frame rather than independent maxima.
            int width = (Integer) widthRange.getUpper();

            int height;
            try {
                // The height is asked for the chosen width first, since the allowed height can
                // depend on the width; if that query throws, the overall height maximum is used
                // instead.
                Range heightRange = videoCap.getSupportedHeightsFor(width);
                height = (Integer) heightRange.getUpper();
            } catch (Exception heightFailure) {
                height = (Integer) videoCap.getSupportedHeights().getUpper();
            }

            double frameRate;
            try {
                // The frame rate tries the achievable range first, then the supported range, then
                // 0.0. A null range from either call fails at getUpper and is handled like a
                // throw. CodecReport treats 0.0 as too slow for concurrent 4K.
                Range achievable = videoCap.getAchievableFrameRatesFor(width, height);
                frameRate = (Double) achievable.getUpper();
            } catch (Exception achievableFailure) {
                try {
                    Range supported = videoCap.getSupportedFrameRatesFor(width, height);
                    frameRate = (Double) supported.getUpper();
                } catch (Exception supportedFailure) {
                    frameRate = 0.0;
                }
            }

            boolean supports1080p = false;
            boolean supports4k = false;
            try {
                // Fixed 1920x1080 and 3840x2160 checks; a check that throws leaves its flag false.
                supports1080p = videoCap.isSizeSupported(1920, 1080);
            } catch (Exception ignored) {
            }

            try {
                supports4k = videoCap.isSizeSupported(3840, 2160);
            } catch (Exception ignored) {
            }

            // Defaults to 1 when the query throws, so a failed query reports a single instance.
            int maxInstances = 1;
            try {
                maxInstances = capabilities.getMaxSupportedInstances();
            } catch (Exception ignored) {
            }

            int codecType = 0;
            // isHardwareAccelerated exists only from API 29, so older devices go straight to the
            // name rule below. A throwing call does too, because codecType stays 0.
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    codecType = info.isHardwareAccelerated() ? CODEC_HARDWARE : CODEC_SOFTWARE;
                } catch (Exception ignored) {
                }
            }
            // fall back to the codec name when the platform can't tell
            if (codecType == 0) {
                String codecName = name.toLowerCase();
                // Names starting with "omx.google." or "c2.android." count as software and every
                // other name as hardware. Lower-casing first lets a name such as
                // "OMX.google.h264.decoder" match as well.
                if (!codecName.startsWith("omx.google.") && !codecName.startsWith("c2.android.")) {
                    codecType = CODEC_HARDWARE;
                } else {
                    codecType = CODEC_SOFTWARE;
                }
            }

            // profilesOf catches its own failures and returns "", so a bad profile list never
            // discards the rest of the probe.
            String profileLevels = profilesOf(capabilities, mime);
            return new DecoderInfo(mime, name, codecType, width, height, frameRate, maxInstances, supports1080p, supports4k, profileLevels);
        } catch (Exception probeFailure) {
            return null;
        }
    }

    public static String profilesOf(MediaCodecInfo.CodecCapabilities capabilities, String mime) {
        try {
            MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
            if (profileLevels == null || profileLevels.length == 0) return "";

            boolean h264 = "video/avc".equals(mime);
            boolean h265 = "video/hevc".equals(mime);
            if (!h264 && !h265) return "";

            // highest level seen per profile, in first-seen order
            LinkedHashMap<String, Integer> profiles = new LinkedHashMap<>();
            for (MediaCodecInfo.CodecProfileLevel pl : profileLevels) {
                // Null entries in the platform array are skipped rather than aborting the whole
                // list.
                if (pl == null) continue;
                String profileName = null;

                if (h264) {
                    // Profiles not named here leave profileName null and are skipped below. AVC
                    // Main and HEVC Main both print as "Main" and are told apart only by the MIME
                    // type.
                    switch (pl.profile) {
                        case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
                            profileName = "Baseline";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
                            profileName = "Main";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
                            profileName = "Extended";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
                            profileName = "High";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
                            profileName = "High10";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422:
                            profileName = "High422";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444:
                            profileName = "High444";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline:
                            profileName = "CBaseline";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh:
                            profileName = "CHigh";
                            break;
                    }
                } else {
                    switch (pl.profile) {
                        case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain:
                            profileName = "Main";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10:
                            profileName = "Main10";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCProfileMainStill:
                            profileName = "MainStill";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10:
                            profileName = "Main10HDR10";
                            break;
                    }
                }

                if (profileName == null) continue;
                Integer existing = profiles.get(profileName);
                // The comparison uses the raw level constants, so the larger constant wins. For
                // HEVC, both tiers of a level print the same text, so the tier never shows in the
                // output.
                if (existing == null || pl.level > existing) {
                    profiles.put(profileName, pl.level);
                }
            }

            StringBuilder sb = new StringBuilder();
            for (Map.Entry entry : profiles.entrySet()) {
                if (sb.length() > 0) sb.append("/");
                sb.append((String) entry.getKey());

                String levelStr;
                if (h264) {
                    levelStr = levelName((Integer) entry.getValue());
                } else {
                    int lvl = (Integer) entry.getValue();
                    // Main-tier and High-tier constants of the same level map to one string; an
                    // unlisted value leaves levelStr null.
                    switch (lvl) {
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel1:
                            levelStr = "1";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel2:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel2:
                            levelStr = "2";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel21:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel21:
                            levelStr = "2.1";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel3:
                            levelStr = "3";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel31:
                            levelStr = "3.1";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel4:
                            levelStr = "4";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41:
                            levelStr = "4.1";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel5:
                            levelStr = "5";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel51:
                            levelStr = "5.1";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel52:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel52:
                            levelStr = "5.2";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel6:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel6:
                            levelStr = "6";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel61:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel61:
                            levelStr = "6.1";
                            break;
                        case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62:
                        case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel62:
                            levelStr = "6.2";
                            break;
                        default:
                            levelStr = null;
                            break;
                    }
                }

                // A level with no known name still prints the profile, just without "@", e.g.
                // "Main10".
                if (levelStr != null) {
                    sb.append("@").append(levelStr);
                }
            }

            return sb.toString();
        } catch (Exception profileFailure) {
            return "";
        }
    }
}
