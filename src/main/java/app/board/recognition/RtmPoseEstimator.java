/*
 * Estimates board-corner keypoints (default names A0, A8, J0, J8) inside a bounding box with an
 * ONNX model whose outputs are SimCC x and y distributions. predict enlarges the box by bboxScale
 * and warps that region to the model input size with an affine matrix. It normalizes the region
 * into a CHW float array and runs the session, then takes the arg-max bin on each axis. The
 * resulting points are mapped back through the inverse of the same matrix. Forward and inverse
 * matrices both come from getWarpMatrix with the same center and scale, which keeps pre- and
 * post-processing consistent.
 */
package app.board.recognition;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * RTMPose 关键点估计模型的 Java 实现。
 * <br><br>
 * 使用 OpenCV 和 ONNX Runtime 实现关键点检测。
 */
public class RtmPoseEstimator extends PoseModelBase {

    public static final List<String> DEFAULT_POINT_NAMES = Arrays.asList("A0", "A8", "J0", "J8");
    public static final List<String> DEFAULT_LINE_NAMES = Arrays.asList("A0-A8", "A8-J8", "J8-J0", "J0-A0");

    /**
     * Per-channel mean and standard deviation in R, G, B order, applied in preprocess after the
     * BGR crop is converted to RGB.
     */
    private static final double[] MEAN_RGB = {123.675, 116.28, 103.53};
    private static final double[] STD_RGB = {58.395, 57.12, 57.375};

    private final OrtEnvironment ortEnv;
    private final OrtSession session;
    private final Size inputSize;
    /**
     * Factor by which bboxToCenterScale enlarges the box; the short constructor uses 1.25.
     */
    private final double bboxScale;
    private final String inputName;

    private List<String> pointNames;
    private List<String> linePairs;
    /**
     * One random BGR color per point name, chosen anew for each instance, so colors differ between
     * runs.
     */
    private Mat pointColors;

    /**
     * RtmPoseEstimator 构造函数。
     *
     * @param modelPath 模型文件在 assets 中的路径
     * @param inputSize 模型输入尺寸 (宽, 高)，例如 Size(width, height)
     * @throws IOException 模型文件读取异常
     */
    public RtmPoseEstimator(String modelPath, byte[] modelSrc, Size inputSize) throws IOException, OrtException {
        this(modelPath, modelSrc, inputSize, 1.25, null, null);
    }

    /**
     * RtmPoseEstimator 构造函数。
     *
     * @param modelPath 模型文件在 assets 中的路径
     * @param inputSize 模型输入尺寸 (宽, 高)，例如 Size(width, height)
     * @throws IOException 模型文件读取异常
     */
    public RtmPoseEstimator(String modelPath, byte[] modelSrc, Size inputSize, double bboxScale, List<String> pointNames, List<String> linePairs) throws IOException, OrtException {
        this.ortEnv = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();
        // One intra-op thread keeps each inference on a single core.
        sessionOptions.setIntraOpNumThreads(1);

        // A non-empty asset path wins over modelSrc: the bytes passed in are replaced by the
        // asset's contents.
        if (modelPath != null && !modelPath.isEmpty()) {
            // 手机环境：从应用的 assets 目录读取 InputStream，转为字节数组供 ONNX Runtime 读取。
            Context context = Cocos2dxActivity.getContext();
            AssetManager am = context.getAssets();
            try (InputStream is = am.open(modelPath)) {
                // The array is sized by available(), and readFully then fills exactly that many
                // bytes.
                modelSrc = new byte[is.available()];
                new DataInputStream(is).readFully(modelSrc);
            }
        }

        if (modelSrc == null) {
            throw new IllegalArgumentException("未提供有效的模型路径或字节数据");
        }

        this.session = ortEnv.createSession(modelSrc, sessionOptions);
        sessionOptions.close();
        this.inputSize = inputSize;
        this.bboxScale = bboxScale;
        // The session's first input name is the only feed used by runModel.
        this.inputName = session.getInputInfo().keySet().iterator().next();

        this.pointNames = (pointNames == null) ? DEFAULT_POINT_NAMES : pointNames;
        this.linePairs = (linePairs == null) ? DEFAULT_LINE_NAMES : linePairs;

        // 初始化点位颜色（BGR格式）
        Random rand = new Random();
        this.pointColors = new Mat(this.pointNames.size(), 1, CvType.CV_8UC3);
        for (int i = 0; i < this.pointNames.size(); i++) {
            byte[] color = {(byte) rand.nextInt(256), (byte) rand.nextInt(256), (byte) rand.nextInt(256)};
            pointColors.put(i, 0, color);
        }
    }

    private static double[] getThirdPoint(double[] a, double[] b) {
        double[] direction = {a[0] - b[0], a[1] - b[1]};
        // Turns a-b by 90 degrees about b; e.g. a=(10,10), b=(5,10) gives direction (5,0) and
        // third point (5,15). Applied to both triangles, it fixes the third correspondence without
        // needing the rotation angle again.
        return new double[]{b[0] - direction[1], b[1] + direction[0]};
    }

    /**
     * 获取仿射变换矩阵的 OpenCV 对应实现。
     *
     * @param center      中心点 [x, y]
     * @param scale       スケール [w, h]
     * @param rotDeg      回転角度 (degree)
     * @param outputSize  輸出サイズ [w, h]
     * @param shift       シフト [x, y]
     * @param inv         逆変換フラグ
     * @param useROT      第3点方式の使用フラグ
     * @return            2x3 アフィン変換行列
     */
    public static Mat getAffineMatrix(double[] center, double[] scale, double rotDeg, Size outputSize, double[] shift, boolean inv, boolean useROT) {
        double scaleW = scale[0];
        double scaleH = scale[1];
        double outputW = outputSize.width;
        double outputH = outputSize.height;
        double rotRad = Math.toRadians(rotDeg);

        // Source triangle: the shifted center, a point half the scaled width to its left after
        // rotation, and a third point. Destination triangle: the output center and its left-edge
        // midpoint, so the scaled width maps onto the full output width.
        double dirX = -0.5 * scaleW, dirY = 0.0;

        double[] srcPt = {center[0] + scaleW * shift[0], center[1] + scaleH * shift[1]};
        double[] rotDir = rotatePoint(new double[]{dirX, dirY}, rotRad);
        double[] srcDown = {center[0] + rotDir[0] + scaleW * shift[0], center[1] + rotDir[1] + scaleH * shift[1]};

        double[] dstPt = {outputW * 0.5, outputH * 0.5};
        double dstDownX = -0.5 * outputW, dstDownY = 0.0;
        double[] dstDown = {dstPt[0] + dstDownX, dstPt[1] + dstDownY};

        double[] srcThird, dstThird;

        // With useROT the third point is a right-angle turn; otherwise it is the rotated point
        // half the scaled height above center, matched to the output's top-edge midpoint.
        if (useROT) {
            srcThird = getThirdPoint(srcPt, srcDown);
            dstThird = getThirdPoint(dstPt, dstDown);
        } else {
            double thirdPtX = 0.0, thirdPtY = -0.5 * scaleH;
            double[] rotThirdDir = rotatePoint(new double[]{thirdPtX, thirdPtY}, rotRad);
            srcThird = new double[]{center[0] + rotThirdDir[0] + scaleW * shift[0],
                    center[1] + rotThirdDir[1] + scaleH * shift[1]};

            double dstThirdX = 0.0, dstThirdY = -0.5 * outputH;
            dstThird = new double[]{dstPt[0] + dstThirdX, dstPt[1] + dstThirdY};
        }

        // MatOfPoint2f 作成
        MatOfPoint2f srcPoints = new MatOfPoint2f(
                new Point(srcPt[0], srcPt[1]),
                new Point(srcDown[0], srcDown[1]),
                new Point(srcThird[0], srcThird[1])
        );

        MatOfPoint2f dstPoints = new MatOfPoint2f(
                new Point(dstPt[0], dstPt[1]),
                new Point(dstDown[0], dstDown[1]),
                new Point(dstThird[0], dstThird[1])
        );

        // inv swaps source and destination, giving the output-to-image matrix that mapToOriginal
        // applies.
        try {
            // 計算
            Mat warpMat = inv ?
                    Imgproc.getAffineTransform(dstPoints, srcPoints) :
                    Imgproc.getAffineTransform(srcPoints, dstPoints);

            return warpMat;
        } finally {
            // メモリ解放
            srcPoints.release();
            dstPoints.release();
        }
    }

    /**
     * 2D ポイントを回転
     */
    private static double[] rotatePoint(double[] pt, double angleRad) {
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        return new double[]{
                pt[0] * cos - pt[1] * sin,
                pt[0] * sin + pt[1] * cos
        };
    }

    public Mat drawResult(Mat imageBgr, float[][] keypoints, float[] scores) {
        // Treats the image as already BGR and labels scores below 0.6.
        return drawKeypoints(imageBgr, keypoints, scores, false, 0.6f);
    }

    /**
     * 在输入图像上绘制关键点和连接线。
     *
     * @param imageBgr         输入图像（OpenCV Mat，通道已为 BGR）
     * @param keypoints        关键点坐标数组（形状为 K x 2）
     * @param scores           对应的分数数组
     * @param isFormatRgb      输入图的通道是否为 RGB
     * @param scoreThr         关键点绘制阈值
     * @return                 绘制后的 Mat（BGR 格式）
     */
    public Mat drawKeypoints(Mat imageBgr, float[][] keypoints, float[] scores, boolean isFormatRgb, float scoreThr) {
        // Conversion writes into the passed Mat, so the caller's image is changed in place and
        // also returned.
        if (isFormatRgb) {
            Imgproc.cvtColor(imageBgr, imageBgr, Imgproc.COLOR_RGB2BGR);
        }

        // 绘制关键点
        for (int i = 0; i < keypoints.length && i < pointColors.rows(); i++) {
            // The loop stops at the shorter of the keypoints and the color table; scores needs at
            // least as many entries as points drawn.
            double[] color = pointColors.get(i, 0);
            Scalar bgr = new Scalar(color[0], color[1], color[2]);

            Point pt = new Point(keypoints[i][0], keypoints[i][1]);
            Imgproc.circle(imageBgr, pt, 5, bgr, -1);

            // Low-score points are still drawn, but their label carries the score, e.g. "A0:
            // 0.41".
            String label = (scores[i] < scoreThr) ? String.format("%s: %.2f", pointNames.get(i), scores[i])
                    : pointNames.get(i);
            Imgproc.putText(imageBgr, label, new Point(pt.x + 5, pt.y + 5), Imgproc.FONT_HERSHEY_SIMPLEX, 0.5, bgr, 1);
        }

        // 绘制线
        for (String pairName : linePairs) {
            // Each pair is two point names joined by a dash; entries that don't split into exactly
            // two parts, or that name an unknown point, are skipped.
            String[] parts = pairName.split("-");
            if (parts.length != 2) continue;

            int startIdx = pointNames.indexOf(parts[0]);
            int endIdx = pointNames.indexOf(parts[1]);

            if (startIdx >= 0 && endIdx >= 0) {
                float[] startPt = keypoints[startIdx];
                float[] endPt = keypoints[endIdx];

                // A line is drawn only when both ends reach the threshold, in the start point's
                // color.
                if (scores[startIdx] < scoreThr || scores[endIdx] < scoreThr) continue;

                double[] color = pointColors.get(startIdx, 0);
                Scalar bgr = new Scalar(color[0], color[1], color[2]);

                Imgproc.line(imageBgr, new Point(startPt[0], startPt[1]), new Point(endPt[0], endPt[1]), bgr, 2);
            }
        }

        return imageBgr;
    }

    /**
     * 将边界框转换为中心点和缩放比例。
     *
     * @param bbox [x1, y1, x2, y2] 格式的边界框坐标
     * @return [center_x, center_y, scale_w, scale_h]
     */
    public double[] bboxToCenterScale(int[] bbox) {
        double x1 = bbox[0], y1 = bbox[1], x2 = bbox[2], y2 = bbox[3];
        double cx = (x1 + x2) / 2.0;
        double cy = (y1 + y2) / 2.0;
        // Example: bbox [0, 0, 100, 80] with bboxScale 1.25 gives center (50, 40) and scale (125,
        // 100).
        double w = (x2 - x1) * bboxScale;
        double h = (y2 - y1) * bboxScale;
        return new double[]{cx, cy, w, h};
    }

    /**
     * 解码 SimCC 表示的关键点坐标。
     *
     * @param simccX 水平的 SimCC 输出张量
     * @param simccY 垂直的 SimCC 输出张量
     * @return 包含关键点坐标数组和置信度数组的 Object[] 数组
     */
    public Object[] decodeSimcc(OnnxTensor simccX, OnnxTensor simccY) {
        long[] shapeX = simccX.getInfo().getShape();
        long[] shapeY = simccY.getInfo().getShape();

        // Both outputs must be rank 3 with the same keypoint count; their bin counts may differ.
        if (shapeX.length != 3 || shapeY.length != 3 || shapeX[1] != shapeY[1]) {
            throw new RuntimeException("Invalid simcc shape");
        }

        // Shape is [batch, K, bins]. Only batch 0 is read; each output is sliced with its own
        // bin count.
        int K = (int) shapeX[1];
        int Wx = (int) shapeX[2];
        int Wy = (int) shapeY[2];

        // 将张量转换为数组
        float[] simccXArray = simccX.getFloatBuffer().array();
        float[] simccYArray = simccY.getFloatBuffer().array();

        // 重塑为 K x Wx 和 K x Wy
        float[][] xFlat = new float[K][Wx];
        float[][] yFlat = new float[K][Wy];

        // Only batch 0 is read; the flat arrays are row-major, so keypoint i's bins start at i*Wx
        // and i*Wy.
        for (int i = 0; i < K; i++) {
            System.arraycopy(simccXArray, i * Wx, xFlat[i], 0, Wx);
            System.arraycopy(simccYArray, i * Wy, yFlat[i], 0, Wy);
        }

        float[][] locs = new float[K][2];
        float[] scores = new float[K];

        for (int i = 0; i < K; i++) {
            // 找到最大值的索引
            float maxX = xFlat[i][0], maxY = yFlat[i][0];
            int maxXIdx = 0, maxYIdx = 0;

            // Strict greater-than keeps the first bin when several share the maximum.
            for (int j = 1; j < Wx; j++) {
                if (xFlat[i][j] > maxX) {
                    maxX = xFlat[i][j];
                    maxXIdx = j;
                }
            }

            for (int j = 1; j < Wy; j++) {
                if (yFlat[i][j] > maxY) {
                    maxY = yFlat[i][j];
                    maxYIdx = j;
                }
            }

            // Dividing by twice the input size treats each input pixel as two bins; e.g. width 256
            // and bin 300 give 300/512 = 0.586, which mapToOriginal turns into model pixel 150.
            float x = (float) maxXIdx / ((float) (inputSize.width * 2.0));
            float y = (float) maxYIdx / ((float) (inputSize.height * 2.0));

            locs[i][0] = x;
            locs[i][1] = y;
            // Confidence is the product of the two peak values, high only when both peaks are
            // high.
            scores[i] = maxX * maxY;
        }

        return new Object[]{locs, scores};
    }

    /**
     * 获取仿射变换矩阵。
     *
     * @param center 中心点 [x, y]
     * @param scale 缩放比例 [width, height]
     * @param inv 是否获取逆变换矩阵
     * @return 仿射变换矩阵（2x3 格式）
     */
    public Mat getWarpMatrix(double[] center, double[] scale, boolean inv) {
        double aspectRatio = inputSize.width / (double) inputSize.height;
        double w = scale[0];
        double h = scale[1];

        // Grows the shorter side to the model's aspect ratio so the warp does not stretch the
        // region; e.g. input 256x256 and scale (200, 100) becomes (200, 200).
        if (w > (h * aspectRatio)) {
            h = w / aspectRatio;
        } else {
            w = h * aspectRatio;
        }

        // Zero rotation and shift, with the right-angle third point; the same center and scale
        // give the forward matrix for warpImage and the inverse for mapToOriginal.
        return getAffineMatrix(center, new double[]{w, h}, 0.0, inputSize, new double[]{0.0, 0.0}, inv, true);
    }

    /**
     * 对给定的边界框进行姿态估计。
     *
     * @param bgrImage 输入图像（BGR 格式）
     * @param bbox 边界框 [x1, y1, x2, y2]
     * @return 包含关键点和对应分数的 Object[] 数组
     */
    public Object[] predict(Mat bgrImage, int[] bbox) throws OrtException {
        double[] centerScale = bboxToCenterScale(bbox);
        double[] center = {centerScale[0], centerScale[1]};
        double[] scale = {centerScale[2], centerScale[3]};

        // 预处理
        float[] blob = preprocess(bgrImage, center, scale);

        // 推理
        List<OnnxTensor> results = runModel(blob);

        // The first two outputs are taken as SimCC x and y; both can be closed after decoding
        // because decodeSimcc copied their values into new arrays.
        OnnxTensor outputX = results.get(0);
        OnnxTensor outputY = results.get(1);

        // 解码
        Object[] decoded = decodeSimcc(outputX, outputY);
        float[][] locs = (float[][]) decoded[0];
        float[] scores = (float[]) decoded[1];

        // 清理资源
        outputX.close();
        outputY.close();

        // 将坐标返回原始图像
        float[][] mappedLocs = mapToOriginal(locs, center, scale);

        return new Object[]{mappedLocs, scores};
    }

    /**
     * 通过缩放和归一化准备输入图像。
     *
     * @param bgrImage 输入图像（BGR 格式）
     * @param center 中心点
     * @param scale 缩放比例
     * @return 预处理后的浮点缓冲数组（CHW 布局）
     */
    public float[] preprocess(Mat bgrImage, double[] center, double[] scale) {
        // Every intermediate Mat is collected here and released in finally on success or failure;
        // only the returned float array outlives the call.
        List<Mat> tmpMats = new ArrayList<>();
        try {
            // 创建仿射变换
            Mat resized = warpImage(bgrImage, center, scale);
            tmpMats.add(resized);

            Mat rgb = new Mat();
            tmpMats.add(rgb);
            Imgproc.cvtColor(resized, rgb, Imgproc.COLOR_BGR2RGB);

            Mat floatMat = new Mat();
            tmpMats.add(floatMat);
            // Converting to float before normalizing lets the mean subtraction produce negative
            // values instead of clipping at zero.
            rgb.convertTo(floatMat, CvType.CV_32FC3);

            // 正規化: (img - mean) / std
            Scalar meanScalar = new Scalar(MEAN_RGB[0], MEAN_RGB[1], MEAN_RGB[2]);
            Scalar stdScalar = new Scalar(STD_RGB[0], STD_RGB[1], STD_RGB[2]);

            Core.subtract(floatMat, meanScalar, floatMat);
            Core.divide(floatMat, stdScalar, floatMat);

            // float[H*W*3] (line-by-line, for each pixel: [r, g, b])
            int h = floatMat.rows();
            int w = floatMat.cols();
            float[] floatArray = new float[h * w * 3];
            // Copies the whole image at once, interleaved as r, g, b per pixel, row by row.
            floatMat.get(0, 0, floatArray);

            // CHW形式に並び替え
            float[] chwArray = new float[h * 3 * w];
            int chUnit = h * w;
            // Splits the pixels into three planes of h*w; e.g. with w=2, pixel (x=1, y=0) has pos
            // 1 and offset 3, so its r, g and b land at 1, chUnit+1 and 2*chUnit+1.
            for (int y = 0; y < h; y++) {
                int yU = y * w;
                for (int x = 0; x < w; x++) {
                    int pos = yU + x;
                    int offset = pos * 3;
                    chwArray[pos] = floatArray[offset];
                    chwArray[chUnit + pos] = floatArray[offset + 1];
                    chwArray[chUnit * 2 + pos] = floatArray[offset + 2];
                }
            }

            return chwArray;
        } catch (Exception e) {
            Log.e("RTMPose_Pre", "预处理出错: " + e.getMessage());
            // Failures are logged, then rethrown unchecked with the cause attached.
            throw new RuntimeException("Preprocessing failed", e);
        } finally {
            // 全てのMatをリリース
            for (Mat m : tmpMats) {
                if (m != null) {
                    m.release();
                }
            }
            tmpMats.clear();
        }
    }

    /**
     * 执行 ONNX 推理。
     *
     * @param blob 预处理时准备的输入数据数组
     * @return 输出张量数组
     */
    public List<OnnxTensor> runModel(float[] blob) throws OrtException {
        // Shape is batch 1, three channels, height, width; blob length must equal 3*height*width,
        // which preprocess output meets because warpImage always produces inputSize.
        long[] inputShape = {1, 3, (long) inputSize.height, (long) inputSize.width};
        OnnxTensor inputTensor = OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(blob), inputShape);

        Map<String, OnnxTensor> inputMap = Collections.singletonMap(inputName, inputTensor);
        OrtSession.Result result = session.run(inputMap);

        // 入力テンソルをリリース（重要：メモリリーク防止）
        inputTensor.close();

        List<OnnxTensor> outputs = new ArrayList<>();
        // Outputs keep the session's order; the caller owns them and must close them.
        for (int i = 0; i < result.size(); i++) {
            outputs.add((OnnxTensor) result.get(i));
        }
        return outputs;
    }

    /**
     * 应用仿射变换进行图像裁剪。
     *
     * @param bgrImage 输入图像
     * @param center 中心点
     * @param scale 缩放比例
     * @return 变换后的图像
     */
    public Mat warpImage(Mat bgrImage, double[] center, double[] scale) {
        Mat resMat = new Mat();
        Mat warpMat = null;
        Mat warpMat32 = null;

        try {
            warpMat = getWarpMatrix(center, scale, false);
            warpMat32 = new Mat();
            warpMat.convertTo(warpMat32, CvType.CV_32F);

            // The output is always exactly inputSize whatever the crop's size in the image; parts
            // outside the image get warpAffine's default constant border.
            Imgproc.warpAffine(bgrImage, resMat, warpMat32, new Size(inputSize.width, inputSize.height), Imgproc.INTER_LINEAR);

            return resMat;
        } finally {
            if (warpMat != null) warpMat.release();
            if (warpMat32 != null) warpMat32.release();
        }
    }

    /**
     * 将关键点坐标从模型空间映射回原始图像坐标。
     *
     * @param keypoints 关键点坐标
     * @param center 中心点
     * @param scale 缩放比例
     * @return 映射后的关键点坐标
     */
    public float[][] mapToOriginal(float[][] keypoints, double[] center, double[] scale) {
        int numKeypoints = keypoints.length;
        double[][] homoPoints = new double[numKeypoints][3];

        for (int i = 0; i < numKeypoints; i++) {
            // Scaling by the input size turns the normalized SimCC coordinates back into
            // model-input pixels before the inverse warp.
            homoPoints[i][0] = keypoints[i][0] * inputSize.width;
            homoPoints[i][1] = keypoints[i][1] * inputSize.height;
            homoPoints[i][2] = 1.0;
        }

        // The same center and scale as preprocess, so this exactly inverts the crop warp.
        Mat invWarpMat = getWarpMatrix(center, scale, true);

        // 2x3変換行列を取得
        double[][] trans = new double[2][3];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                double[] val = invWarpMat.get(i, j);
                trans[i][j] = val[0];
            }
        }
        invWarpMat.release();

        // 点の変換
        float[][] originalKeypoints = new float[numKeypoints][2];
        for (int i = 0; i < numKeypoints; i++) {
            double x = homoPoints[i][0];
            double y = homoPoints[i][1];
            double w = homoPoints[i][2];

            // Applies the 2x3 matrix to (x, y, 1) to get original image coordinates.
            originalKeypoints[i][0] = (float) (trans[0][0] * x + trans[0][1] * y + trans[0][2] * w);
            originalKeypoints[i][1] = (float) (trans[1][0] * x + trans[1][1] * y + trans[1][2] * w);
        }

        return originalKeypoints;
    }
}
