package mykj.ks380.com.DataCenter;

/**
 * Callbacks the data center makes to the one screen registered with it: video frames as they
 * arrive and the outcome of stopping a recording.
 */
public interface LuDataCenterInterface {
    // A video frame from the P2P SDK: size bytes of data, the picture's width and height.
    void handleVideoData(int devNo, byte[] data, int size, int width, int height, boolean isKeyFrame, boolean isH265);

    void didStopRecord(String devid, int errorNo, String filepath);
}
