/*
 * Shows a camera's live or playback video. Encoded frames pushed in by the caller are queued to a
 * background decode thread, which feeds MediaCodec and renders into the Surface of a TextureView.
 * The UI thread owns the views and the Surface, and mCodecLock keeps the decode thread away from
 * the codec while the Surface is torn down. initMediaDecoder must run before pushMediaData queues
 * anything. deinitMediaDecoder or destroyDisplayManager stops the thread and can save the last
 * picture to previewPath. Overlays show a saved preview until the first frame arrives, along with
 * a loading spinner and a recording tip.
 */
package mykj.ks380.com.DisplayManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mykj.ks380.com.DataCenter.LuMediaObject;
import mykj.ks380.com.R;

// 视频显示：MediaCodec 解码到 TextureView 的 Surface
public class LuDisplayManager extends FrameLayout implements TextureView.SurfaceTextureListener {

    private static final String TAG = "LuDisplayManager";

    public interface LuDisplayManagerCallback {
        void didSingleTapDisplayView();

        void handleMediaData(LuMediaObject mediaData);

        void didEncodeAudio(byte[] bytes);

        void didEndRecord(int cmdpara, String result);
    }

    /**
     * Read in onAttachedToWindow and written by deinitMediaDecoder; a null path skips both.
     */
    public String previewPath = null;//退出时保存最后画面的路径
    /**
     * When true, deinitMediaDecoder leaves the saved preview untouched.
     */
    public boolean isPlaybackMode = false;

    private LuDisplayManagerCallback mCallback = null;
    private TextureView mTextureView = null;
    private ImageView mPreviewImageView = null;
    private LinearLayout mLoadingLayout = null;
    private TextView mLoadingTipView = null;
    private TextView mRecordTipView = null;
    /**
     * Created on the UI thread in onSurfaceTextureAvailable and read by the decode thread in
     * createCodec; while it is null a codec is configured without an output Surface and renders
     * nothing.
     */
    private volatile Surface mSurface = null;
    /**
     * Held by the decode thread around every codec step and by onSurfaceTextureDestroyed, so the
     * codec is released before its Surface is.
     */
    private final Object mCodecLock = new Object();
    /**
     * Current decode thread, or null when none runs; pushMediaData reads it once per frame, so a
     * stopped thread's queue is no longer fed.
     */
    private volatile LuDecodeThread mDecodeThread = null;
    /**
     * Set on the caller's thread in pushMediaData and cleared by init and deinit; snapsot and the
     * preview save do nothing while it is false.
     */
    private volatile boolean mHasFirstFrame = false;//本次解码是否已收到画面
    /**
     * Video size of the last created codec, set on the UI thread; while it is 0, layoutTextureView
     * does nothing.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Only handed back through didEndRecord; this view writes no file for a recording.
     */
    private String mRecordPath = null;

    public LuDisplayManager(Context context) {
        super(context);
        setupSubviews(context);
    }

    public LuDisplayManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupSubviews(context);
    }

    /**
     * Converts dp to pixels by screen density, truncating; e.g. 36 at density 3.0 gives 108.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Builds the views back to front: texture, saved preview, centered spinner with tip, and a
     * hidden red recording tip 56dp from the top. Later views draw over earlier ones, so the
     * preview covers the texture until pushMediaData hides it.
     */
    private void setupSubviews(Context context) {
        setBackgroundColor(Color.BLACK);

        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mPreviewImageView = new ImageView(context);
        mPreviewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mPreviewImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mLoadingLayout = new LinearLayout(context);
        mLoadingLayout.setOrientation(LinearLayout.VERTICAL);
        mLoadingLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        mLoadingLayout.addView(progressBar, new LinearLayout.LayoutParams(dp(36), dp(36)));
        mLoadingTipView = new TextView(context);
        mLoadingTipView.setTextColor(Color.WHITE);
        mLoadingTipView.setText(R.string.lu_lv_loading_tip);
        mLoadingLayout.addView(mLoadingTipView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mLoadingLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mRecordTipView = new TextView(context);
        mRecordTipView.setTextColor(Color.RED);
        mRecordTipView.setText(R.string.lu_lv_recording);
        mRecordTipView.setVisibility(View.GONE);
        LayoutParams recordParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        recordParams.topMargin = dp(56);
        addView(mRecordTipView, recordParams);

        // Taps go to the callback only while one is set; destroyDisplayManager clears it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.didSingleTapDisplayView();
                }
            }
        });
    }

    public void setInterface(LuDisplayManagerCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 第一帧到来之前显示上次保存的画面
        if (!mHasFirstFrame && previewPath != null && new File(previewPath).exists()) {
            // Decoded at full size on the UI thread; a file that cannot be decoded gives a null
            // bitmap and an empty image.
            mPreviewImageView.setImageBitmap(BitmapFactory.decodeFile(previewPath));
            mPreviewImageView.setVisibility(View.VISIBLE);
        }
    }

    public void setLoadingTip(String tip) {
        mLoadingTipView.setText(tip);
    }

    /**
     * Shows or hides the spinner and tip; pushMediaData also hides them on the first frame.
     */
    public void startAnimal(boolean show) {
        mLoadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Only shows the tip and remembers the path for stopRecord.
     */
    public void startRecord(String path) {
        mRecordPath = path;
        mRecordTipView.setVisibility(View.VISIBLE);
    }

    /**
     * Reports the remembered path with code 0 through didEndRecord, even when startRecord was not
     * called and the path is null.
     */
    public void stopRecord() {
        mRecordTipView.setVisibility(View.GONE);
        if (mCallback != null) {
            mCallback.didEndRecord(0, mRecordPath);
        }
        mRecordPath = null;
    }

    // 截取当前显示的画面保存为JPEG，成功返回0
    public int snapsot(String path) {
        // Before the first frame there is no picture to save, so -1 is returned.
        if (!mHasFirstFrame) {
            return -1;
        }
        // getBitmap copies the texture's current content at the view's size.
        Bitmap bitmap = mTextureView.getBitmap();
        if (bitmap == null) {
            Log.w(TAG, "snapsot: no picture");
            return -1;
        }
        return saveBitmap(bitmap, path);
    }

    /**
     * Writes JPEG at quality 90 and returns 0 on success, or -1 on a null path, a compress failure
     * or an I/O error; the stream is closed in every case.
     */
    private int saveBitmap(Bitmap bitmap, String path) {
        if (path == null) {
            return -1;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return -1;
            }
            out.flush();
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "save picture failed " + path, e);
            return -1;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces any running decode thread with a new one and resets the first-frame flag, so the
     * overlays hide again when frames arrive; devid is only logged.
     */
    public void initMediaDecoder(String devid) {
        Log.d(TAG, "initMediaDecoder " + devid);
        // Stopping first keeps two threads from sharing the codec and the Surface.
        stopDecodeThread();
        mHasFirstFrame = false;
        LuDecodeThread thread = new LuDecodeThread();
        mDecodeThread = thread;
        thread.start();
    }

    /**
     * Stops decoding, then, in live mode and once video has been shown, saves the last picture for
     * the device list.
     */
    public void deinitMediaDecoder() {
        Log.d(TAG, "deinitMediaDecoder");
        stopDecodeThread();
        // 保留最后的画面给设备列表显示
        if (mHasFirstFrame && !isPlaybackMode) {
            Bitmap bitmap = mTextureView.getBitmap();
            if (bitmap != null) {
                saveBitmap(bitmap, previewPath);
            }
        }
        mHasFirstFrame = false;
    }

    /**
     * Final teardown: after deinit it detaches the texture listener, so later texture events are
     * ignored, and releases the Surface this view created.
     */
    public void destroyDisplayManager() {
        deinitMediaDecoder();
        mCallback = null;
        mTextureView.setSurfaceTextureListener(null);
        Surface surface = mSurface;
        mSurface = null;
        if (surface != null) {
            surface.release();
        }
    }

    /**
     * Audio frames go straight to the callback; video frames are queued for the current decode
     * thread and dropped while none runs.
     */
    public void pushMediaData(LuMediaObject mediaData) {
        if (!mediaData.isVideo) {
            if (mCallback != null) {
                mCallback.handleMediaData(mediaData);
            }
            return;
        }
        LuDecodeThread thread = mDecodeThread;
        if (thread == null) {
            return;
        }
        // The first video frame hides the loading and preview overlays; the change is posted
        // because views may only be touched on the UI thread.
        if (!mHasFirstFrame) {
            mHasFirstFrame = true;
            post(new Runnable() {
                @Override
                public void run() {
                    mLoadingLayout.setVisibility(View.GONE);
                    mPreviewImageView.setVisibility(View.GONE);
                }
            });
        }
        // offer never blocks here, because the queue has no capacity bound.
        thread.mFrameQueue.offer(mediaData);
    }

    /**
     * Clears the field first so pushMediaData stops queuing, then ends the loop and waits up to
     * 500 ms. The loop notices within one 50 ms poll plus the current decode step, and it releases
     * the codec itself on exit.
     */
    private void stopDecodeThread() {
        LuDecodeThread thread = mDecodeThread;
        mDecodeThread = null;
        if (thread != null) {
            thread.mRunning = false;
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 按视频宽高比居中显示
    private void layoutTextureView() {
        // Fits the video's aspect ratio into the view. E.g. a 1080x1920 view with 1920x1080 video
        // gives 1080x607. A 2000x1000 view first gives a height of 1125, which is too tall, so the
        // result is 1777x1000.
        int width = getWidth();
        int height = getHeight();
        // Nothing happens until both the view and the video have a size.
        if (mVideoWidth <= 0 || mVideoHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        int w = width;
        int h = width * mVideoHeight / mVideoWidth;
        if (h > height) {
            h = height;
            w = height * mVideoWidth / mVideoHeight;
        }
        LayoutParams params = (LayoutParams) mTextureView.getLayoutParams();
        // A new layout pass is requested only when the size actually changes.
        if (params.width != w || params.height != h) {
            params.width = w;
            params.height = h;
            mTextureView.setLayoutParams(params);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Re-fits the video after the view's own size changes; posted so the layout params change
        // outside the current layout pass.
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                layoutTextureView();
            }
        });
    }

    /**
     * Called from the decode thread when a codec is created; the size is stored and applied on the
     * UI thread, which alone reads mVideoWidth and mVideoHeight.
     */
    private void onVideoSizeChanged(final int width, final int height) {
        post(new Runnable() {
            @Override
            public void run() {
                mVideoWidth = width;
                mVideoHeight = height;
                layoutTextureView();
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface is only picked up when a codec is created, so the running thread is told
        // to drop its codec; decoding restarts at the next key frame and now renders.
        mSurface = new Surface(surfaceTexture);
        LuDecodeThread thread = mDecodeThread;
        if (thread != null) {
            thread.mNeedReset = true;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Surface surface;
        // Under the lock the Surface field is cleared and the codec released, so the decode thread
        // can be neither mid-decode nor building a codec on this Surface. The Surface itself is
        // released after the lock. Returning true lets the SurfaceTexture be released.
        synchronized (mCodecLock) {
            surface = mSurface;
            mSurface = null;
            LuDecodeThread thread = mDecodeThread;
            if (thread != null) {
                thread.releaseCodec();
            }
        }
        if (surface != null) {
            surface.release();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    // 解码线程：收到关键帧时按编码类型创建解码器
    private class LuDecodeThread extends Thread {
        /**
         * Filled by pushMediaData and drained one frame per loop pass; frames still queued when
         * the thread stops are dropped with it.
         */
        final LinkedBlockingQueue<LuMediaObject> mFrameQueue = new LinkedBlockingQueue<LuMediaObject>();
        /**
         * Cleared by stopDecodeThread and checked on each pass and again before decoding.
         */
        volatile boolean mRunning = true;
        /**
         * Set on the UI thread when a new Surface appears and consumed under the lock.
         */
        volatile boolean mNeedReset = false;
        /**
         * Only touched under mCodecLock, either from this thread or from
         * onSurfaceTextureDestroyed.
         */
        private MediaCodec mCodec = null;
        private String mCodecName = null;
        private int mWidth = 0;
        private int mHeight = 0;
        /**
         * Whether the codec was configured with a Surface; output buffers are drawn only then,
         * otherwise they are just returned.
         */
        private boolean mRenderToSurface = false;
        private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

        LuDecodeThread() {
            super("LuDecodeThread");
            // As a daemon it does not keep the runtime from exiting if it outlives the 500 ms
            // join.
            setDaemon(true);
        }

        @Override
        public void run() {
            while (mRunning) {
                LuMediaObject frame;
                try {
                    // The 50 ms timeout lets the loop see mRunning and mNeedReset even when no
                    // frames arrive.
                    frame = mFrameQueue.poll(50, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                synchronized (mCodecLock) {
                    if (mNeedReset) {
                        mNeedReset = false;
                        releaseCodec();
                    }
                    // mRunning is checked again because a stop may have been requested while this
                    // thread waited for the lock.
                    if (frame != null && mRunning) {
                        decodeFrame(frame);
                    }
                }
            }
            synchronized (mCodecLock) {
                // However the loop ends, the codec is released under the lock.
                releaseCodec();
            }
        }

        /**
         * Feeds one frame and drains every ready output. Without a codec it waits for a key frame,
         * since decoding cannot start from a delta frame; e.g. after a reset, delta frames are
         * dropped until the next key frame rebuilds the codec.
         */
        private void decodeFrame(LuMediaObject frame) {
            // 编码类型或分辨率改变时重建解码器
            if (mCodec != null && (!frame.codec.equals(mCodecName) || frame.width != mWidth || frame.height != mHeight)) {
                releaseCodec();
            }
            if (mCodec == null) {
                if (!frame.isKeyFrame) {
                    return;
                }
                createCodec(frame.codec, frame.width, frame.height);
                if (mCodec == null) {
                    return;
                }
            }
            try {
                // Waits up to 10 ms for an input buffer; if none frees up, the frame is dropped.
                int inIndex = mCodec.dequeueInputBuffer(10000);
                if (inIndex >= 0) {
                    ByteBuffer inputBuffer = mCodec.getInputBuffer(inIndex);
                    inputBuffer.clear();
                    // An oversized frame is replaced by an empty buffer, so the slot still goes
                    // back to the codec.
                    if (frame.size > inputBuffer.remaining()) {
                        Log.w(TAG, "frame too large " + frame.size);
                        mCodec.queueInputBuffer(inIndex, 0, 0, System.nanoTime() / 1000, 0);
                    } else {
                        inputBuffer.put(frame.data, 0, frame.size);
                        // Presentation times come from System.nanoTime at queuing, in
                        // microseconds, not from the stream.
                        mCodec.queueInputBuffer(inIndex, 0, frame.size, System.nanoTime() / 1000, 0);
                    }
                }
                // Drains without waiting until the codec reports none ready; negative codes such
                // as a format change are skipped and the loop goes on.
                int outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
                while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (outIndex >= 0) {
                        mCodec.releaseOutputBuffer(outIndex, mRenderToSurface);
                    }
                    outIndex = mCodec.dequeueOutputBuffer(mBufferInfo, 0);
                }
            } catch (IllegalStateException e) {
                // MediaCodec.CodecException 也在此处理
                Log.e(TAG, "decode failed", e);
                // The failed codec is dropped, and the next key frame builds a new one.
                releaseCodec();
            }
        }

        /**
         * Maps "H265" to HEVC and any other value to AVC, and configures with the Surface of the
         * moment, which may be null. It records codec, size and render flag for the change check
         * in decodeFrame. On failure the partly built codec is released and mCodec stays null, so
         * the frame is skipped.
         */
        private void createCodec(String codec, int width, int height) {
            String mime = "H265".equals(codec) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
            Surface surface = mSurface;
            try {
                mCodec = MediaCodec.createDecoderByType(mime);
                MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
                mCodec.configure(format, surface, null, 0);
                mCodec.start();
                mCodecName = codec;
                mWidth = width;
                mHeight = height;
                mRenderToSurface = surface != null;
                // Resizes the texture to the new video's aspect ratio.
                onVideoSizeChanged(width, height);
                Log.d(TAG, "decoder started " + mime + " " + width + "x" + height + " surface " + mRenderToSurface);
            } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                Log.e(TAG, "create decoder failed " + mime, e);
                releaseCodec();
            }
        }

        /**
         * Does nothing without a codec; a stop that throws, for example on a codec in an error
         * state, is logged so that release still runs.
         */
        private void releaseCodec() {
            if (mCodec == null) {
                return;
            }
            try {
                mCodec.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop decoder failed", e);
            }
            mCodec.release();
            mCodec = null;
            mCodecName = null;
        }
    }
}
