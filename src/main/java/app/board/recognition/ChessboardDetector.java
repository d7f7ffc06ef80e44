/*
 * Finds a Chinese chess board in a BGR image and reads its grid. `detect` converts a clone of the
 * image to RGB and asks the corner model for corner points over the whole frame. It draws those
 * points on a second clone and passes the points to `recognizeGrid`. `recognizeGrid` warps the
 * board to a top-down view with `BoardGeometry.warpBoard` and classifies the squares. Temporary
 * Mats are released in `finally` blocks, and only clones are returned to the caller.
 */
package app.board.recognition;

import ai.onnxruntime.OrtException;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 中国象棋棋盘识别器
 */
public class ChessboardDetector {
    private final RtmPoseEstimator cornerModel;
    private final BoardRecognizer gridModel;

    /**
     * The grid recognizer gets this as its output size, while `warpBoard` warps to its own fixed
     * 450x500 size, independent of this value.
     */
    private static final Size outputSize = new Size(400, 450);

    public ChessboardDetector(byte[] cornerModelBytes, byte[] gridModelBytes) {
        try {
            // Both models load from in-memory bytes with an empty name, and any load failure is
            // rethrown as a RuntimeException.
            String modelName = "";
            // 加载角点检测模型
            this.cornerModel = new RtmPoseEstimator(modelName, cornerModelBytes, new Size(256, 256));

            // 加载棋盘网格识别模型
            this.gridModel = new BoardRecognizer(modelName, gridModelBytes, new Size(280, 315), outputSize);

        } catch (Exception e) {
            throw new RuntimeException("Failed to load ONNX models from byte array", e);
        }
    }

    public Object[] recognizeGrid(Mat image, float[][] marker) {
        Mat keypoints = null;
        Mat topDownCopy = null;
        Mat[] ms = null;

        try {

            // `warpBoard` needs exactly four rows in A0, A8, J0, J8 order, or it throws
            // IllegalArgumentException.
            keypoints = new Mat(marker.length, 2, CvType.CV_32FC1);
            for (int i = 0; i < marker.length; i++) {
                // Each marker row is written as x, y into row i, so each row should hold two
                // floats.
                keypoints.put(i, 0, marker[i]);
            }

            // 棋盘透视变换
            ms = BoardGeometry.warpBoard(image, keypoints);
            Mat top_down = ms[0];

            // 棋盘格子分类处理
            topDownCopy = top_down.clone();
            // The recognizer gets its own clone, so nothing it does to its input reaches the image
            // returned below.
            BoardRecognizer.RecognitionResult result = gridModel.recognize(topDownCopy, true);
            // Cloned because the `finally` block releases every Mat in `ms`, including `ms[0]`.
            return new Object[]{top_down.clone(), result.text, result.probabilityRows};
        } finally {
            if (keypoints != null) {
                keypoints.release();
            }
            if (topDownCopy != null) {
                topDownCopy.release();
            }
            if (ms != null) {
                for (Mat m : ms) {
                    if (m != null) {
                        m.release();
                    }
                }
            }
        }
    }

    /**
     * 检测输入图像中的中国象棋棋盘
     *
     * @param inputImage 输入图像 (BGR格式)
     * @return Object[] {角点绘制图像, 俯视棋盘图像, 识别文本, 概率矩阵, 推理用时文本, 角点置信度}
     */
    public Object[] detect(Mat inputImage) {
        if (inputImage == null) {
            // A null input returns the same six-slot shape as the error path, with an empty
            // runtime string.
            return new Object[]{null, null, null, null, "", null};
        }

        // 创建资源管理列表，用于统一释放OpenCV资源
        List<Mat> resources = new ArrayList<>();

        // 记录推理开始时间
        long startTime = System.currentTimeMillis();

        try {
            // 创建所有需要的图像副本
            Mat imageCopy1 = inputImage.clone();  // 用于recognizeGrid
            Mat imageCopy2 = inputImage.clone();  // 用于绘制bbox
            resources.add(imageCopy1);
            resources.add(imageCopy2);

            // 转换为RGB格式
            Mat rgb = new Mat();
            resources.add(rgb);
            // The conversion reads from `inputImage`, so both clones keep BGR order.
            Imgproc.cvtColor(inputImage, rgb, Imgproc.COLOR_BGR2RGB);

            // 定位角点
            Object[] corners = locateCorners(rgb);
            // These casts assume `predict` returns a float[][] of points and a float[] of scores.
            float[][] marker = (float[][]) corners[0];
            float[] score = (float[]) corners[1];

            // 绘制bbox
            Mat bboxImage = cornerModel.drawResult(imageCopy2, marker, score);

            // 识别网格（使用imageCopy1）
            Object[] result = recognizeGrid(imageCopy1, marker);
            // Already a clone owned by the caller, so it is not added to `resources`.
            Mat topDown = (Mat) result[0];
            String boardText = (String) result[1];
            List<List<Float>> probMatrix = (List<List<Float>>) result[2];

            // 计算推理用时（秒）
            String runtime = String.format("推理用时: %.2fs", (System.currentTimeMillis() - startTime) / 1000.0);

            // `bboxImage` is not tracked in `resources`, and the returned clone is an independent
            // copy for the caller.
            return new Object[]{bboxImage.clone(), topDown, boardText, probMatrix, runtime, score};

        } catch (Exception e) {
            // Any failure, such as a wrong corner count reaching `warpBoard`, is logged by message
            // only and yields the null result.
            Log.e("ChessboardDetector", "检测过程出错: " + e.getMessage());
            return new Object[]{null, null, null, null, "", null};
        } finally {
            // 统一释放所有OpenCV资源
            for (Mat mat : resources) {
                if (mat != null) {
                    mat.release();
                }
            }
            resources.clear();
        }
    }

    /**
     * 定位棋盘角点
     *
     * @param image 输入图像 (RGB格式)
     * @return Object[] {角点坐标 float[][], 角点置信度 float[]}
     */
    public Object[] locateCorners(Mat image) throws OrtException {
        // 创建整个图像的边界框 [x1, y1, x2, y2]
        int[] bbox = {0, 0, image.width(), image.height()};

        // 使用RTM Pose估计器预测角点
        return cornerModel.predict(image, bbox);
    }
}
