/*
 * Holds one saved photo or recording as an album row: its path, the device it came from, its type
 * and its creation time, with dbID starting at -1.
 */
package mykj.ks380.com.DataCenter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LuLocalFileModel {
    public long dbID = -1;
    public String filePath;
    public String devid;
    public int fileType; // 0: photo, 1: video
    public String createTime; // yyyy-MM-dd HH:mm:ss

    public LuLocalFileModel(String filePath, String devid, int fileType, String createTime) {
        this.filePath = filePath;
        this.devid = devid;
        this.fileType = fileType;
        // A null time is replaced with the current local time in the same pattern, so createTime
        // is never null after construction.
        if (createTime == null) {
            createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        }
        this.createTime = createTime;
    }
}
