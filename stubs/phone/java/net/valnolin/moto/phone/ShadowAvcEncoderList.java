// Stand-in for the phone's list of codecs: one hardware H.264 (AVC) encoder, ShadowAvcEncoder, for
// surface input of sizes up to 1920×1088 at up to 60 frames a second, baseline profile.
package net.valnolin.moto.phone;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;

/**
 * Unlike a device's codec list, which names every codec the device has, this list holds a single
 * encoder.
 */
@Implements(MediaCodecList.class)
public class ShadowAvcEncoderList {
  @Implementation
  protected static int native_getCodecCount() {
    return 1;
  }

  @Implementation
  protected static MediaCodecInfo getNewCodecInfoAt(int index) {
    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16);
    format.setInteger("max-width", 1920);
    format.setInteger("max-height", 1088);
    format.setInteger("frame-rate", 60);
    CodecProfileLevel baseline = new CodecProfileLevel();
    baseline.profile = CodecProfileLevel.AVCProfileBaseline;
    baseline.level = CodecProfileLevel.AVCLevel42;
    return MediaCodecInfoBuilder.newBuilder()
        .setName(ShadowAvcEncoder.NAME)
        .setIsEncoder(true)
        .setIsHardwareAccelerated(true)
        .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(true)
            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatSurface})
            .setProfileLevels(new CodecProfileLevel[] {baseline})
            .build())
        .build();
  }
}
