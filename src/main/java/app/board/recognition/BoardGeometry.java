package app.board.recognition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Only static helpers.
 */
public abstract class BoardGeometry {
    /**
     * The order of these labels fixes the expected row order of corners, and their count fixes the
     * required row count of four.
     */
    public static final List<String> cornerLabels = Arrays.asList("A0", "A8", "J0", "J8");

    /**
     * Corners must be exactly 4x2, single-channel float, because toPoints and the row copies read
     * them as float pairs.
     */
    public static void validateCorners(Mat corners) {
        if (corners.rows() != cornerLabels.size() || corners.cols() != 2) {
            throw new IllegalArgumentException("关键点形状错误");
        }
        if (corners.type() != CvType.CV_32FC1) {
            throw new IllegalArgumentException("关键点类型必须为 CV_32FC1");
        }
    }

    /**
     * 提取并重排序角点，同时进行透视变换。
     *
     * @param image 输入图像 OpenCV Mat
     * @param corners          角点坐标 Mat (4x2, OpenCV Mat 类型)
     *                         顺序为 [A0, A8, J0, J8]
     * @return Mat[] {warped_image, point_maps, point_maps_out_map}
     *                         - warped_image: Mat (OpenCV Mat, 变换后的图像)
     *                         - point_maps: Mat (OpenCV Mat, 变换后的 4x2 坐标)
     *                         - point_maps_out_map: Mat (OpenCV Mat, 4x2 目标坐标)
     */
    public static Mat[] warpBoard(Mat image, Mat corners) {
        Mat ordered = null;
        try {
            validateCorners(corners);
            ordered = orderCorners(corners);
            // With 450x500 output and 50-pixel margins, the corners map to (50,50), (400,50),
            // (50,450) and (400,450), a 350x400 board area.
            return perspectiveWarp(image, ordered, corners, new Size(450, 500));
        } finally {
            if (ordered != null) {
                ordered.release();
            }
        }
    }

    /**
     * 获取 [A0, A8, J0, J8] 的角点坐标并根据求解透视变化的顺序 [[0, 0], [0, w], [h, 0], [h, w]] 重排序。
     *
     * @param corners 输入数组 OpenCV Mat
     *                 顺序为 [A0, A8, J0, J8]
     * @return Mat 形状为 4x2 的重排序坐标（类型 CV_32F）。
     */
    public static Mat orderCorners(Mat corners) {
        // Checked again because this method is public and may be called without warpBoard.
        validateCorners(corners);

        int a0 = BoardGeometry.cornerLabels.indexOf("A0");
        int a8 = BoardGeometry.cornerLabels.indexOf("A8");
        int j0 = BoardGeometry.cornerLabels.indexOf("J0");
        int j8 = BoardGeometry.cornerLabels.indexOf("J8");

        // Row order A0, A8, J0, J8 must match the order of dstPts in perspectiveWarp: top-left,
        // top-right, bottom-left, bottom-right.
        Mat ordered = new Mat(4, 2, CvType.CV_32FC1);
        Mat ordered_row0 = ordered.row(0);
        Mat corner_a0 = corners.row(a0);
        corner_a0.copyTo(ordered_row0);
        Mat ordered_row1 = ordered.row(1);
        Mat corner_a8 = corners.row(a8);
        corner_a8.copyTo(ordered_row1);
        Mat ordered_row2 = ordered.row(2);
        Mat corner_j0 = corners.row(j0);
        corner_j0.copyTo(ordered_row2);
        Mat ordered_row3 = ordered.row(3);
        Mat corner_j8 = corners.row(j8);
        corner_j8.copyTo(ordered_row3);

        // These are headers sharing data with ordered and corners. Releasing them drops only the
        // headers, and ordered keeps its data.
        ordered_row0.release();
        corner_a0.release();
        ordered_row1.release();
        corner_a8.release();
        ordered_row2.release();
        corner_j0.release();
        ordered_row3.release();
        corner_j8.release();

        return ordered;
    }

    /**
     * 从 Mat 提取坐标为 Point 数组。
     *
     * @param m OpenCV Mat (N x 2, 类型 CV_32F)
     * @return Point[] 数组
     */
    private static Point[] toPoints(Mat m) {
        // Only the first two floats of each row are read, so m must hold CV_32F data.
        int n = m.rows();
        Point[] arr = new Point[n];
        float[] data = new float[2];
        for (int i = 0; i < n; i++) {
            m.get(i, 0, data);
            arr[i] = new Point(data[0], data[1]);
        }
        return arr;
    }


    /**
     * 执行透视变换，将输入图像和坐标映射到目标尺寸。
     *
     * @param image  输入图像 OpenCV Mat
     * @param src            原始坐标
     *                       ([[0, 0], [0, w], [h, 0], [h, w]])
     * @param point_maps     原始点坐标
     * @param output_size    输出尺寸 (宽度, 高度)
     * @return Mat[] {warped_image, warped_points, target_points}
     *         - warped_image: Mat (OpenCV Mat, 透视变换结果)
     *         - warped_points: Mat (OpenCV Mat, 变换后的坐标)
     *         - target_points: Mat (OpenCV Mat, 4x2 目标点坐标)
     */
    public static Mat[] perspectiveWarp(Mat image,
                                           Mat src,
                                           Mat point_maps,
                                           Size output_size) {

        List<Mat> resources = new ArrayList<>();
        try {
            // 源点
            Point[] srcPts = toPoints(src);

            // 保存srcMat以便后续可以正确释放
            MatOfPoint2f o_src = new MatOfPoint2f(srcPts);
            // Only temporaries go into resources. The three returned Mats are left for the caller
            // to release.
            resources.add(o_src);
            // 目标点，四周各留 50 像素边距
            Point[] dstPts = new Point[]{
                    new Point(50, 50),
                    new Point(output_size.width - 50, 50),
                    new Point(50, output_size.height - 50),
                    new Point(output_size.width - 50, output_size.height - 50)
            };

            // 构建 dstMat，以便后续可以正确释放
            MatOfPoint2f o_dst = new MatOfPoint2f(dstPts);
            resources.add(o_dst);
            Mat i_hom = Imgproc.getPerspectiveTransform(o_src, o_dst); // Mat, CV_64F
            resources.add(i_hom);

            Mat warped = new Mat();
            Imgproc.warpPerspective(image, warped, i_hom, output_size);

            // perspectiveTransform needs two-channel points, so the 4x2 matrix is viewed as 4x1
            // with two channels.
            Mat kps = point_maps.reshape(2);
            Mat ts = new Mat();
            resources.add(ts);
            // point_maps holds the same points as src, so ts should come out close to the dstPts
            // targets.
            Core.perspectiveTransform(kps, ts, i_hom);

            // clone() 使结果独立于随后释放的 ts
            Mat tmap = ts.reshape(1, (int) ts.total()).clone();

            // Targets are returned as a 4x2 float matrix in the same order as src.
            Mat tmap_out_map = new Mat(4, 2, CvType.CV_32FC1);
            for (int i = 0; i < 4; i++) {
                float[] data = new float[2];
                data[0] = (float) dstPts[i].x;
                data[1] = (float) dstPts[i].y;
                tmap_out_map.put(i, 0, data);
            }
            return new Mat[]{warped, tmap, tmap_out_map};
        } finally {
            // 释放OpenCV资源
            for (Mat mat : resources) {
                if (mat != null) {
                    mat.release();
                }
            }
        }
    }
}
