/*
 * Runs chessboard recognition off the UI thread and reports results back to the host app. A single
 * worker thread first builds the shared ChessboardDetector from two model byte arrays. Each queued
 * recognition then converts a Bitmap to an RGB Mat and calls detect. It sends the FEN string and a
 * comma-joined number message through DeviceUtil.onSelectImg2FenCB, then releases every result Mat
 * and the Bitmap. Because setup and recognition share that worker, a recognition queued after
 * initAsync runs only once the build has finished or failed.
 */
package app.board.recognition;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardavio.qizhe.AppActivity;
import com.gardavio.qizhe.utils.DeviceUtil;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.opencv.android.Utils;

public abstract class BoardRecognizer2 {

    /**
     * One worker runs model setup and every inference in submission order, so detector is written
     * and read on one thread and two inferences never overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by initAsync and cleared by the worker whether the build succeeded or threw, so a failed
     * build can be retried by calling initAsync again.
     */
    private static boolean initializing = false;

    public interface RecognitionCallback {
        void onFinished();
    }

    private static ChessboardDetector detector;

    /** 異步初始化 ONNX 模型（非阻塞） */
    public static void initAsync(byte[] poseModelBytes, byte[] yoloModelBytes) {
        if (detector != null || initializing) return;

        initializing = true;
        Log.i("onnxUtil", "开始异步初始化 ChessboardDetector...");
        worker.execute(() -> initDetector(poseModelBytes, yoloModelBytes));
    }

    /** 初始化模型（阻塞式，在后台线程调用） */
    private static void initDetector(byte[] poseModelBytes, byte[] yoloModelBytes) {
        try {
            long t0 = System.currentTimeMillis();

            detector = new ChessboardDetector(poseModelBytes, yoloModelBytes);

            // Reached only when the constructor returned, so the host hears of success only; a
            // failure is just logged.
            DeviceUtil.onInitModelCB(1, true);

            Log.i("model",
                    String.format("初始化成功，耗时: %.2fs",
                            (System.currentTimeMillis() - t0) / 1000.0));
        } catch (Exception e) {
            Log.e("model", "初始化失败: " + e.getMessage());
            e.printStackTrace();
        } finally {
            initializing = false;
            System.gc();
        }
    }

    private static ImageView preview;

    /** 隐藏预览图 */
    private static void hidePreview() {
        if (preview != null) preview.setVisibility(View.GONE);
    }


    private static void recognize(Bitmap bm, RecognitionCallback callback) {
        // Returns before the try block, so here the callback is not called and the Bitmap is not
        // recycled.
        if (detector == null) {
            Log.i("img2Fen", "还未初始化");
            return;
        }

        Object[] result = null;
        org.opencv.core.Mat targetImg = null;
        try {
            targetImg = new org.opencv.core.Mat();
            Utils.bitmapToMat(bm, targetImg);
            // bitmapToMat yields four RGBA channels; dropping alpha gives the three-channel RGB
            // image detect receives.
            org.opencv.imgproc.Imgproc.cvtColor(targetImg, targetImg, org.opencv.imgproc.Imgproc.COLOR_RGBA2RGB);

            result = detector.detect(targetImg);
            // detect returns a positional array: index 1 is the debug image, 2 the FEN, 3
            // per-detection YOLO value lists and 5 the pose scores.
            org.opencv.core.Mat processedMat = (org.opencv.core.Mat) result[0];
            org.opencv.core.Mat debug = (org.opencv.core.Mat) result[1];
            String fen = (String) result[2];
            java.util.List<java.util.List<Float>> yoloData = (java.util.List<java.util.List<Float>>) result[3];
            float[] poseScores = (float[]) result[5];

            // メッセージを構築（逗号区切りの形式）
            StringBuilder messageBuilder = new StringBuilder();

            // poseScores を追加
            if (poseScores != null) {
                // Locale.US keeps the decimal mark a dot; e.g. scores {0.912, 0.5} and yolo [[1,
                // 2]] give "0.91,0.50,1.00,2.00".
                for (int i = 0; i < poseScores.length; i++) {
                    if (i > 0) messageBuilder.append(",");
                    messageBuilder.append(String.format(Locale.US, "%.2f", poseScores[i]));
                }
            }

            // yoloData を追加
            if (yoloData != null) {
                for (java.util.List<Float> point : yoloData) {
                    if (point != null) {
                        for (Float value : point) {
                            // The separator depends on the builder's length, so with no pose
                            // scores the first YOLO value gets no leading comma.
                            if (messageBuilder.length() > 0) messageBuilder.append(",");
                            messageBuilder.append(String.format(Locale.US, "%.2f", value));
                        }
                    }
                }
            }

            String message = messageBuilder.toString();
            DeviceUtil.onSelectImg2FenCB(fen, message);

            // 可视化并显示
            if (DeviceUtil.isDebugMode && debug != null && !debug.empty()) {
                // showMat copies the Mat into a new Bitmap on this worker before posting it, so
                // releasing the result Mats below does not affect the preview.
                showMat(debug);
            } else if (!DeviceUtil.isDebugMode) {
                // デバッグモードでない場合、プレビューを隠す
                if (preview != null) {
                    // Views may only change on the UI thread; in debug mode with an empty debug
                    // image the overlay keeps its last picture.
                    Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                    if (activity != null) {
                        activity.runOnUiThread(BoardRecognizer2::hidePreview);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("onnxUtil", "推理失败: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // In finally, so the caller hears back after success and after an exception alike.
            if (callback != null) {
                callback.onFinished();
            }
            // 释放 OpenCV 对象
            if (result != null) {
                for (Object obj : result) {
                    if (obj instanceof org.opencv.core.Mat) {
                        ((org.opencv.core.Mat) obj).release();
                    }
                }
            }
            if (targetImg != null) {
                targetImg.release();
            }
            // The Bitmap given to recognizeAsync is owned and recycled here; callers must not use
            // it after queuing it.
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
        }
    }

    private static void showPreview(Bitmap bm) {
        showBitmapPreview(bm);
    }


    /** 异步推理图片 */
    public static void recognizeAsync(Bitmap bm, RecognitionCallback callback) {
        // No detector check here; recognize does it on the worker, where a detector built by an
        // earlier initAsync is already visible.
        worker.execute(() -> recognize(bm, callback));
    }

    /** 处理图片 URI（解码为 Bitmap 后异步推理） */
    public static void recognizeUri(Uri imageUri) {
        if (detector == null) {
            Log.i("img2Fen", "还未初始化");
            return;
        }

        Log.i("img2Fen", "filePath:" + imageUri);

        // 将 URI 读入 Bitmap，然后调用异步推理
        try (InputStream stream = AppActivity.getInstance().getContentResolver().openInputStream(imageUri)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Halves width and height, e.g. 4000x3000 decodes as 2000x1500, a quarter of the
            // pixels.
            opts.inSampleSize = 2;
            Bitmap bm = BitmapFactory.decodeStream(stream, null, opts);
            if (bm != null) {
                recognizeAsync(bm, null);
            }
        } catch (Exception e) {
            Log.e("onnxUtil", "读取 URI 失败: " + e.getMessage());
        }
    }

    /** 在右上角的覆盖层显示 Bitmap */
    public static void showBitmapPreview(Bitmap bm) {
        // Creates and attaches a view, so this must run on the UI thread; showPreviewOnUiThread
        // posts it there.
        if (preview == null) {
            preview = new ImageView(AppActivity.getInstance());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(300, 300);
            lp.gravity = Gravity.TOP | Gravity.END;
            lp.topMargin = 100;
            AppActivity.getInstance().addContentView(preview, lp);
        }

        // 回收旧 Bitmap
        Drawable old = preview.getDrawable();
        if (old instanceof BitmapDrawable) {
            Bitmap oldBm = ((BitmapDrawable) old).getBitmap();
            // The previous Bitmap is recycled unless it is the one being shown again.
            if (oldBm != null && oldBm != bm && !oldBm.isRecycled()) {
                oldBm.recycle();
            }
        }

        preview.setImageBitmap(bm);
        preview.setVisibility(View.VISIBLE);
    }

    /** UI スレッドで表示 */
    public static void showPreviewOnUiThread(Bitmap bm) {
        Activity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (activity != null) {
            activity.runOnUiThread(() -> showPreview(bm));
        }
    }

    /** Mat を Bitmap に変換して UI スレッド上で表示 */
    public static void showMat(org.opencv.core.Mat mat) {
        Bitmap temp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, temp);
        showPreviewOnUiThread(temp);
    }
}
