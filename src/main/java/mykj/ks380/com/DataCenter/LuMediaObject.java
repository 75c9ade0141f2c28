/*
 * Immutable carrier for one media frame on its way into LuDisplayManager.pushMediaData.
 */
package mykj.ks380.com.DataCenter;

public class LuMediaObject {
    // One encoded frame as the P2P SDK's video callback hands it over: size bytes of data, and the
    // picture's width and height.
    public final byte[] data;
    public final int size;
    public final int width;
    public final int height;
    public final String codec; // "H264" or "H265"
    /**
     * When false, pushMediaData hands the object to the callback's handleMediaData instead of
     * queuing it for the decoder.
     */
    public final boolean isVideo;
    /**
     * A decoder is only built, or rebuilt after a reset, on a frame with this set.
     */
    public final boolean isKeyFrame;

    public LuMediaObject(byte[] data, int size, int width, int height, String codec, boolean isVideo, boolean isKeyFrame) {
        this.data = data;
        this.size = size;
        this.width = width;
        this.height = height;
        this.codec = codec;
        this.isVideo = isVideo;
        this.isKeyFrame = isKeyFrame;
    }
}
