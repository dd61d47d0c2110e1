/*
 * Metadata record for one local recording, stored as <id>.vi next to <id>.mp4 in the "videoes"
 * cache folder. create picks a free id and both paths, save writes every field in a binary
 * type-key-length-value format, and readFile parses it back; loadAll and loadFromPath build
 * instances from disk. Media helpers read the .mp4 with MediaMetadataRetriever to get its
 * duration, frames and thumbnails. An instance needs infoFile set by create, loadAll or
 * loadFromPath before save works, and delete removes both files and notifies the one listener.
 */
package cn.milalia.core.biz;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.mob.MobSDK;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 视频信息 */
public class VideoInfoBase {

    /**
     * Shared JSON converter for the map field and for toString.
     */
    private static Hashon jsonParser = new Hashon();

    /**
     * Positive for usable records: loadAll skips ids of 0 or less, and readFile resets it to 0
     * when parsing throws.
     */
    private long id;
    private String path;
    /**
     * The .vi file. It stays null on an instance made with the constructor alone, and save on such
     * an instance logs the exception and writes nothing.
     */
    private File infoFile;

    private long createAt;
    /**视频标题*/
    private String title;
    /**视频备注*/
    private String text;
    /** 附加数据 */
    private HashMap<String, String> attData;
    /** 视频id */
    protected String videoId;
    /** 视频上传进度 */
    protected int progress;
    protected String uploadUrl;
    /**vid*/
    protected String vid;
    //CloudId
    protected String cloudId;
    /** 这个对象是否发生变化 */
    protected boolean dirty = false;
    /** 监听者 */
    protected OnUpdateListener listener;

    /**
     * File.list returns null when the folder is missing or unreadable, which gives an empty list.
     * Each .vi file is parsed and kept only if its id is above zero; the order follows File.list,
     * which is unspecified.
     */
    public static ArrayList<VideoInfoBase> loadAll() {
        ArrayList<VideoInfoBase> videoes = new ArrayList<VideoInfoBase>();
        String pathVideo = ResHelper.getCachePath(MobSDK.getContext(), "videoes");
        File fileFolder = new File(pathVideo);
        String[] vis = fileFolder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".vi");
            }
        });
        if (vis != null) {
            for (String vi : vis) {
                VideoInfoBase video = new VideoInfoBase();
                video.infoFile = new File(pathVideo, vi);
                video.readFile();

                if (video.id > 0) {
                    videoes.add(video);
                }
            }
        }
        return videoes;
    }

    public String getVid(){
        return vid;
    }

    public String getShareUrl() {
        return uploadUrl;
    }
    /**云id*/
    public String getCloudId(){
        return cloudId;
    }

    /** 创建对象 */
    public void create() {
        // Ids come from the persistent counter, and the loop keeps drawing while an .mp4 with that
        // id exists; an existing .vi alone does not cause a skip. Nothing reaches disk until save.
        RecPrefs recPrefs = RecPrefs.GetInstance();
        id = recPrefs.GetNewVideoID();

        String pathVideo = ResHelper.getCachePath(MobSDK.getContext(), "videoes");
        File file = new File(pathVideo, id + ".mp4");
        while (file.exists()) {
            id = recPrefs.GetNewVideoID();
            file = new File(pathVideo, id + ".mp4");
        }
        path = new File(pathVideo, id + ".mp4").getAbsolutePath();

        infoFile = new File(pathVideo, id + ".vi");
        createAt = System.currentTimeMillis();
    }

    /** 保存对象 */
    public void save() {
        // Rewrites the whole file: every field is built in memory first and then written in one
        // go. Keys 0 to 10 here must match the cases in the read methods, because a field under a
        // key they don't handle is skipped on load. Errors are logged, not thrown.
        try {
            if(infoFile.exists()){
                infoFile.delete();
            }
            infoFile.createNewFile();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeLongField(baos, 0, id);
            writeStringField(baos, 1, path);
            writeLongField(baos, 2, createAt);
            writeStringField(baos, 3, title);
            writeStringField(baos, 4, text);
            writeMapField(baos, 5, attData);
            writeStringField(baos, 6, videoId);
            writeIntField(baos, 7, progress);
            writeStringField(baos, 8, uploadUrl);
            writeStringField(baos, 9, vid);
            writeStringField(baos, 10,cloudId);
            baos.close();

            FileOutputStream fos = new FileOutputStream(infoFile);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (Throwable t) {
            RecLogger.getLogger().w(t);
        }
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * 从指定路径加载VideoInfoBase
     *
     * @param path 支持.vi 和 .mp4
     * @return 加载的对象
     */
    public static VideoInfoBase loadFromPath(String path) {
        // A .vi path is parsed directly and returned even if its id ends up 0, unlike in loadAll.
        // An .mp4 path is matched by exact string against every loaded record. Any other suffix,
        // and any exception such as one from a null path, gives null.
        try {
            if (path.endsWith(".vi")) {
                VideoInfoBase video = new VideoInfoBase();
                video.infoFile = new File(path);
                video.readFile();
                return video;
            } else if(path.endsWith(".mp4")){
                ArrayList<VideoInfoBase> all = loadAll();
                for (VideoInfoBase info : all) {
                    if(info.getPath().equals(path)){
                        return info;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Type 0, then the key, then the value in 8 big-endian bytes: id 300 becomes 0, 0, then
     * 0,0,0,0,0,0,1,44, ten bytes in all.
     */
    private void writeLongField(OutputStream os, int key, long value) throws Throwable {
        os.write(0); // type
        os.write(key); // field key
        os.write((byte) (value >>> 56)); // value
        os.write((byte) (value >>> 48)); // value
        os.write((byte) (value >>> 40)); // value
        os.write((byte) (value >>> 32)); // value
        os.write((byte) (value >>> 24)); // value
        os.write((byte) (value >>> 16)); // value
        os.write((byte) (value >>> 8)); // value
        os.write((byte) (value >>> 0)); // value
    }

    /**
     * Type 1, then the key, a 4-byte big-endian count of the UTF-8 bytes, and the bytes
     * themselves; "é" has a count of 2. Null is written with count 0, as is the empty string, and
     * both read back as an unset field.
     */
    private void writeStringField(OutputStream os, int key, String value) throws Throwable {
        os.write(1); // type
        os.write(key); // field key
        if (value == null) {
            os.write(0); // length
            os.write(0); // length
            os.write(0); // length
            os.write(0); // length
        } else {
            byte[] data = value.getBytes("utf-8");
            os.write(0xff & (data.length >>> 24)); // length
            os.write(0xff & (data.length >>> 16)); // length
            os.write(0xff & (data.length >>> 8)); // length
            os.write(0xff & (data.length >>> 0)); // length
            os.write(data); // value
        }
    }

    private void writeMapField(OutputStream os, int key, HashMap<String, ?> hash)
            throws Throwable {
        os.write(2); // type
        os.write(key); // field key

        if (hash == null) {
            os.write(0); // length
            os.write(0); // length
            os.write(0); // length
            os.write(0); // length
        } else {
            // The entries are copied into a HashMap<String, Object> before conversion to JSON; the
            // length written counts the UTF-8 bytes of that JSON.
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.putAll(hash);

            String json = jsonParser.fromHashMap(map);
            byte[] data = json.getBytes("utf-8");
            os.write(0xff & (data.length >>> 24)); // length
            os.write(0xff & (data.length >>> 16)); // length
            os.write(0xff & (data.length >>> 8)); // length
            os.write(0xff & (data.length >>> 0)); // length
            os.write(data);
        }
    }

    /**
     * Type 3, then the key, then the int in 4 big-endian bytes.
     */
    private void writeIntField(OutputStream os, int key, int value) throws Throwable {
        os.write(3); // type
        os.write(key); // field key
        os.write(0xff & (value >>> 24)); // value
        os.write(0xff & (value >>> 16)); // value
        os.write(0xff & (value >>> 8)); // value
        os.write(0xff & (value >>> 0)); // value
    }

    /**
     * Reads the whole file, then loops on a type byte and hands the stream to the matching reader,
     * which consumes the key and the payload. A missing file returns with every field untouched,
     * so a fresh object keeps id 0. Any exception also forces id to 0, so loadAll drops the
     * record.
     */
    private void readFile() {
        try {
            if(!infoFile.exists()) {
                return;
            }

            FileInputStream fis = new FileInputStream(infoFile);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            fis.close();

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            int type = bais.read();
            while (type != -1) {
                switch (type) {
                    case 0:
                        readLongField(bais);
                        break;
                    case 1:
                        readStringField(bais);
                        break;
                    case 2:
                        readMapField(bais);
                        break;
                    case 3:
                        readIntField(bais);
                        break;
                }
                type = bais.read();
            }
            bais.close();
        } catch (Throwable t) {
            RecLogger.getLogger().w(t);
            id = 0;
        }
    }

    private void readLongField(InputStream is) throws Throwable {
        int key = is.read(); // key
        byte[] valueBytes = new byte[8];
        is.read(valueBytes); // value
        // Only the top byte is used unmasked, so its sign sets the sign of the result; the other
        // bytes are masked to 0-255. Bytes 0,0,0,0,0,0,1,44 give 300.
        long data = ((long) valueBytes[0] << 56) + ((long) (valueBytes[1] & 0xFF) << 48)
                + ((long) (valueBytes[2] & 0xFF) << 40)
                + ((long) (valueBytes[3] & 0xFF) << 32) + ((long) (valueBytes[4] & 0xFF) << 24)
                + ((valueBytes[5] & 0xFF) << 16) + ((valueBytes[6] & 0xFF) << 8) + ((valueBytes[7] & 0xFF) << 0);
        switch (key) {
            case 0:
                id = data;
                break;
            case 2:
                createAt = data;
                break;
        }
    }

    private void readStringField(InputStream is) throws Throwable {
        int key = is.read(); // key
        // Four single-byte reads make a big-endian length. A length of 0 means the writer saw null
        // or an empty string, and the method returns with no payload to skip.
        int size = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0); // length
        if (size <= 0) return;
        byte[] data = new byte[size];
        is.read(data); // value
        String value = new String(data, "utf-8");
        switch (key) {
            case 1:
                path = value;
                break;
            case 3:
                title = value;
                break;
            case 4:
                text = value;
                break;
            case 6:
                videoId = value;
                break;
            case 8:
                uploadUrl = value;
                break;
            case 9:
                vid = value;
                break;
            case 10:
                cloudId = value;
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void readMapField(InputStream is) throws Throwable {
        int key = is.read(); // key
        int size = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0); // length
        if (size <= 0) return;
        byte[] data = new byte[size];
        is.read(data); // value
        String value = new String(data, "utf-8");
        // Only key 5 is used, and only String values survive: JSON {"a":"x","n":1} gives attData
        // {a=x}.
        HashMap hash = jsonParser.fromJson(value);
        switch (key) {
            case 5:
                attData = new HashMap<String, String>();
                for(Object entry : hash.entrySet()) {
                    Map.Entry e = (Map.Entry) entry;
                    if(e.getValue() instanceof String){
                        attData.put((String)e.getKey(), (String)e.getValue());
                    }
                }
                break;
        }
    }

    private void readIntField(InputStream is) throws Throwable {
        int key = is.read(); // key
        // Same big-endian assembly as the string length; key 7 fills progress, and other keys are
        // read and ignored.
        int value = (is.read() << 24) + (is.read() << 16) + (is.read() << 8) + (is.read() << 0); // value
        switch (key) {
            case 7:
                progress = value;
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public String toString() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("path", path);
        map.put("createAt", createAt);

        map.put("text", text);
        map.put("attData", attData);
        map.put("videoId", videoId);
        map.put("progress", progress);
        map.put("uploadUrl", uploadUrl);
        map.put("vid",vid);
        return jsonParser.fromHashMap(map);
    }

    /**
     * Shallow copy: the target shares attData and infoFile with this object, and its listener and
     * dirty flag are not touched.
     */
    public void copyTo(VideoInfoBase target) {
        target.id = id;
        target.path = path;
        target.infoFile = infoFile;
        target.createAt = createAt;
        target.title = title;
        target.text = text;
        target.attData = attData;
        target.videoId = videoId;
        target.progress = progress;
        target.uploadUrl = uploadUrl;
        target.vid = vid;
        target.cloudId = cloudId;
    }


    /**
     * 设置视频文件路径
     *
     * @param path 视频路径
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 获取视频文件路径
     *
     * @return 视频路径
     */
    public String getPath() {
        return path;
    }

    /**
     * True only when vid is non-null and non-empty.
     */
    public boolean hasVid(){
        if(vid == null || vid.equals("") || vid.length() <= 0){
            return false;
        }else{
            return true;
        }
    }

    /**
     * 设置视频备注文本
     *
     * @param text 备注文本
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * 获取视频备注文本
     *
     * @return 备注文本
     */
    public String getText() {
        return text;
    }

    /**
     * 设置附加数据
     *
     * @param attData 附加的数据
     */
    public void setAttData(HashMap<String, String> attData) {
        this.attData = attData;
    }

    /**
     * 获取视频ID
     *
     * @return 视频ID
     */
    public long getId() {
        return id;
    }

    /**
     * 获取视频上传进度
     *
     * @return 视频上传进度
     */
    public int getProgress() {
        return progress;
    }

    /**
     * 获取创建时间
     *
     * @return 创建时间 System.currentTimeMillis()
     */
    public long getCreateAt() {
        return createAt;
    }

    /**
     * 获取附加数据
     *
     * @return 附加数据
     */
    public HashMap<String, String> getAttData() {
        return attData;
    }

    /**
     * Writes to the same thumb.jpg in the image cache on each call, replacing the previous one, at
     * JPEG quality 60, and returns its absolute path.
     */
    public String saveThumbnail(int size) throws Throwable {
        String pathCache = ResHelper.getImageCachePath(MobSDK.getContext());
        File fileThumb = new File(pathCache, "thumb.jpg");
        Bitmap thumb = createThumbnail(size);
        FileOutputStream fos = new FileOutputStream(fileThumb);
        thumb.compress(Bitmap.CompressFormat.JPEG, 60, fos);
        fos.flush();
        fos.close();
        return fileThumb.getAbsolutePath();
    }

    public Bitmap createThumbnail(int size) throws Throwable {
        Bitmap frame = getFrame();
        int[] wh = new int[] { frame.getWidth(), frame.getHeight() };
        // The target width is size, and the height keeps the frame's ratio using integer division:
        // a 1280x720 frame with size 320 gives 320x180.
        int[] fixedSize = new int[] { size, size * wh[1] / wh[0] };
        int[] xy = BitmapHelper.fixRect(wh, fixedSize);
        return BitmapHelper.roundBitmap(frame, xy[0], xy[1], 0, 0, 0, 0);
    }

    public Bitmap getFrame() throws Throwable {
        // Takes the frame at 30% of the duration.
        return extractFrameAt(0.3f);
    }

    /**
     * f is the fraction of the duration. Metadata reports milliseconds, and getFrameAtTime takes
     * microseconds, so the duration is turned into microseconds first. For 10000 ms and f 0.3,
     * timeUs is 3,000,000. Float math rounds once the microsecond count passes 2^24.
     */
    public Bitmap extractFrameAt(float f) throws Throwable {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(path);
            String durationStr = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            float duration = ResHelper.parseLong(durationStr) * 1000; // 时间单位-微秒
            long timeUs = (long) (duration * f);
            return media.getFrameAtTime(timeUs);
        } finally {
            media.release();
        }
    }

    /**
     * 获取视频时长
     *
     * @return 视频时长 单位毫秒
     */
    public long getDuration() {
        // Reads the metadata duration in milliseconds; any failure, including a missing file, is
        // logged and gives 0.
        try {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(path);
                String durationStr = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return ResHelper.parseLong(durationStr);
            } finally {
                media.release();
            }
        } catch (Throwable t) {
            RecLogger.getLogger().w(t);
            return 0;
        }
    }

    /**
     * 获取视频文件大小
     *
     * @return 视频文件大小，抓取异常返回-1，否则返回文件字节数
     */
    public long getFileSize() {
        // File.length reports 0 for a missing file, so -1 comes only from a thrown error such as
        // one caused by a null path.
        try {
            File file = new File(path);
            return file.length();
        } catch (Throwable t) {
            RecLogger.getLogger().w(t);
            return -1;
        }
    }




    /**
     * 设置视频标题
     *
     * @param title 视频标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 获取标题
     *
     * @return 视频标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 删除视频和信息文件
     */
    public void delete() {
        // path must be non-null. Both deletes are attempted without checking their results, and
        // onRemove runs afterwards whether or not any file existed.
        File videofile = new File(path);
        if (videofile.exists()) {
            videofile.delete();
        }

        if (infoFile != null && infoFile.exists()) {
            infoFile.delete();
        }

        if(listener != null) {
            listener.onRemove(this);
        }
    }

    /**
     * 视频信息更新的回调
     */
    public interface OnUpdateListener {

        /**
         * Not invoked by this class; delete calls only onRemove.
         */
        public void onUpdate(VideoInfoBase video);

        public void onRemove(VideoInfoBase video);
    }

    /**
     * 注册视频更新的监听者
     *
     * @param listener 监听者
     */
    public void setListener(OnUpdateListener listener) {
        // Holds one listener; each call replaces the previous one.
        this.listener = listener;
    }

}
