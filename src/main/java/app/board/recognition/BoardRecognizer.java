/*
 * Labels each of the 90 points of a 10-by-9 board image with one of 16 classes using an ONNX
 * model. The constructor loads the model bytes and builds a single-threaded session, and it fixes
 * the input name, the crop size and the model input size. recognize passes the image through
 * preprocess (optional colour swap, centre crop, resize, mean/std normalisation, HWC to CHW), then
 * through runModel, which returns a 90-by-16 score grid. It then takes the best class per point
 * and groups the labels, symbols and scores into ten rows plus a text form.
 */
package app.board.recognition;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.util.Log;

import com.gardavio.qizhe.AppActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BoardRecognizer {

    private static final Map<String, String> symbolByName;
    /**
     * 模型输出类别名。
     */
    public final static List<String> classLabels;
    /**
     * Type name -> piece symbol.
     */
    public final static Map<String, String> pieceSymbols;

    /**
     * Per-channel values applied in the Mat's channel order after any colour swap; for example,
     * 255 in the first channel becomes (255 - 123.675) / 58.395 ≈ 2.249.
     */
    private static final double[] channelMeans = new double[]{123.675, 116.28, 103.53};
    private static final double[] channelStds = new double[]{58.395, 57.12, 57.375};

    static {
        // Insertion order matters because classLabels is built from these keys, so model output
        // column i means classLabels.get(i); reordering the puts remaps every prediction, and the
        // 16 entries must match the 16 output columns checked in runModel.
        final Map<String, String> names = new LinkedHashMap<>();
        names.put("point", ".");
        names.put("other", "x");
        names.put("red_king", "K");
        names.put("red_advisor", "A");
        names.put("red_bishop", "B");
        names.put("red_knight", "N");
        names.put("red_rook", "R");
        names.put("red_cannon", "C");
        names.put("red_pawn", "P");
        names.put("black_king", "k");
        names.put("black_advisor", "a");
        names.put("black_bishop", "b");
        names.put("black_knight", "n");
        names.put("black_rook", "r");
        names.put("black_cannon", "c");
        names.put("black_pawn", "p");
        symbolByName = names;

        classLabels = new ArrayList<>(names.keySet());
        pieceSymbols = names;
    }

    /**
     * 一次识别结果。
     */
    public static class RecognitionResult {
        /**
         * Ten lists of nine label names, row-major over the 90 model outputs; each row is a
         * subList view over one flat list built in recognize.
         */
        public final List<List<String>> codeRows;
        public final List<List<String>> nameRows;
        /**
         * The highest raw model output per point, stored without any further scaling.
         */
        public final List<List<Float>> probabilityRows;
        public final String text;

        public RecognitionResult(List<List<String>> codeRows,
                                 List<List<String>> nameRows,
                                 List<List<Float>> probabilityRows,
                                 String text) {
            this.codeRows = codeRows;
            this.nameRows = nameRows;
            this.probabilityRows = probabilityRows;
            this.text = text;
        }
    }

    private final OrtEnvironment env = OrtEnvironment.getEnvironment();
    private final OrtSession session;
    private final Size inputSize;
    private final Size cropSize;
    /**
     * 模型 ONNX 输入名。
     */
    private final String inputName;

    /**
     * modelPath names an asset read through the app context, modelBytes is used directly, and
     * inputSize and cropSize are stored for preprocess and runModel.
     */
    public BoardRecognizer(String modelPath, byte[] modelBytes, Size inputSize, Size cropSize) throws IOException, OrtException {
        OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();
        sessionOptions.setIntraOpNumThreads(1);
        byte[] bin = null;
        // A non-empty modelPath takes precedence over modelBytes. If neither yields bytes, the
        // constructor throws IllegalArgumentException.
        if (modelPath != null && !modelPath.isEmpty()) {
            AppActivity.prepare();
            try (final InputStream modelInputStream = Cocos2dxActivity.getContext().getAssets().open(modelPath)) {
                bin = new byte[modelInputStream.available()];
                new DataInputStream(modelInputStream).readFully(bin);
            }
        } else if (modelBytes != null) {
            bin = modelBytes;
        }

        if (bin == null) {
            throw new IllegalArgumentException("未提供有效的模型路径或字节数据");
        }

        // Session options are only needed while the session is created, so they are closed right
        // after.
        this.session = env.createSession(bin, sessionOptions);
        sessionOptions.close();
        this.inputSize = inputSize;
        this.cropSize = cropSize;
        // 缓存输入名称，避免每次推理重复查询。
        this.inputName = this.session.getInputInfo().keySet().iterator().next();
    }

    /**
     * Returns a submatrix view sharing data with srcImg, centred and then clamped. For example,
     * with a 1000x800 image and a 900x700 target, left = min(500-450, 100) = 50 and top =
     * min(400-350, 100) = 50. The rectangle fits only when the image is at least targetSize in
     * both dimensions.
     */
    private static Mat centerCrop(Mat srcImg, org.opencv.core.Size targetSize) {
        int h = srcImg.rows();
        int w = srcImg.cols();
        int targetW = (int) targetSize.width;
        int targetH = (int) targetSize.height;

        int cl = w / 2;
        int ct = h / 2;
        // clamp the crop origin into the image, never below zero
        int left = Math.max(0, Math.min((int) (cl - targetW / 2.0), w - targetW));
        int top = Math.max(0, Math.min((int) (ct - targetH / 2.0), h - targetH));

        Rect roi = new Rect(left, top, targetW, targetH);
        return new Mat(srcImg, roi);
    }

    public RecognitionResult recognize(Mat img, boolean input_is_board_size) {
        float[] inputData = preprocess(img, input_is_board_size);
        float[][] output = null;
        try {
            output = runModel(inputData);
        } catch (OrtException e) {
            throw new RuntimeException("ONNX inference failed", e);
        }
        // Output row i is board point i, with row = i / 9 and column = i % 9.
        int gridCount = 10 * 9;
        int[] classIds = new int[gridCount];
        float[] maxScores = new float[gridCount];
        for (int i = 0; i < gridCount; i++) {
            float maxVal = output[i][0];
            int maxIdx = 0;
            // Argmax with a strict comparison, so on a tie the lower class index wins; for
            // example, scores [2.0, 5.0, 5.0, ...] give class 1.
            for (int j = 1; j < output[i].length; j++) {
                float val = output[i][j];
                if (val > maxVal) {
                    maxVal = val;
                    maxIdx = j;
                }
            }
            classIds[i] = maxIdx;
            maxScores[i] = maxVal;
        }

        List<String> flatCodes = new ArrayList<>(gridCount);
        List<String> flatNames = new ArrayList<>(gridCount);
        for (int i = 0; i < gridCount; i++) {
            String typeName = classLabels.get(classIds[i]);
            flatCodes.add(typeName);
            flatNames.add(pieceSymbols.get(typeName));
        }

        List<List<String>> codeRows = new ArrayList<>(10);
        List<List<String>> nameRows = new ArrayList<>(10);
        List<List<Float>> probabilityRows = new ArrayList<>(10);
        for (int row = 0; row < 10; row++) {
            int start = row * 9;
            int end = start + 9;
            // Points start..start+8 form one board row; for example, row 2 covers flat indices 18
            // to 26.
            codeRows.add(flatCodes.subList(start, end));
            nameRows.add(flatNames.subList(start, end));
            List<Float> probabilityRow = new ArrayList<>(9);
            for (int col = 0; col < 9; col++) {
                probabilityRow.add(maxScores[start + col]);
            }
            probabilityRows.add(probabilityRow);
        }

        // Builds ten lines of nine symbols, each ending in a newline.
        StringBuilder sb = new StringBuilder();
        for (List<String> row : nameRows) {
            for (String name : row)
                sb.append(name);
            sb.append("\n");
        }
        String pieceText = sb.toString();
        return new RecognitionResult(codeRows, nameRows, probabilityRows, pieceText);
    }

    public float[] preprocess(Mat img, boolean input_is_board_size) {
        List<Mat> loadedMatList = new ArrayList<>();
        try {
            Mat org_img = null;
            // Without board sizing, channels 0 and 2 are swapped into a new Mat. Otherwise the
            // input is cloned, so releasing the work Mats in the finally block never touches the
            // caller's img.
            if (!input_is_board_size) {
                org_img = new Mat();
                loadedMatList.add(org_img);
                Imgproc.cvtColor(img, org_img, Imgproc.COLOR_RGB2BGR);
            } else {
                org_img = img.clone();
                loadedMatList.add(org_img);
            }

            Mat org_img_crop = org_img;
            // Crops only when the size differs. Otherwise org_img is reused as is, and it is not
            // added to the release list a second time.
            if (org_img.size().width != cropSize.width || org_img.size().height != cropSize.height) {
                org_img_crop = centerCrop(org_img, cropSize);
                loadedMatList.add(org_img_crop);
            }

            Mat resized = new Mat();
            loadedMatList.add(resized);
            Imgproc.resize(org_img_crop, resized, inputSize);
            // 统一转为 float 并在原地完成通道归一化。
            Mat rgb_f32 = new Mat();
            loadedMatList.add(rgb_f32);
            // Pixel values keep their 0–255 range as floats; the mean and std below expect that
            // range.
            resized.convertTo(rgb_f32, CvType.CV_32FC3);

            // mean/std: [123.675, 116.28, 103.53], [58.395, 57.12, 57.375]
            Scalar mean = new Scalar(channelMeans[0], channelMeans[1], channelMeans[2]);
            Scalar std = new Scalar(channelStds[0], channelStds[1], channelStds[2]);
            Core.subtract(rgb_f32, mean, rgb_f32); // (x - mean)
            Core.divide(rgb_f32, std, rgb_f32); // (x - mean) / std

            // 回填 HWC -> CHW 输入缓冲。
            int height = rgb_f32.rows();
            int width = rgb_f32.cols();
            int channels = 3;
            float[] hwc = new float[height * width * channels];
            // Copies the interleaved pixels row by row into hwc, three floats per pixel.
            rgb_f32.get(0, 0, hwc);

            // Channel c of pixel (h, w) moves to c*H*W + h*W + w. For a 2x2 image, the second
            // channel of pixel (1,0) goes to 1*4 + 2 = 6.
            float[] chw = new float[channels * height * width];
            for (int h = 0; h < height; h++) {
                for (int w = 0; w < width; w++) {
                    int idx = h * width + w;
                    chw[0 * height * width + idx] = hwc[idx * 3 + 0];
                    chw[1 * height * width + idx] = hwc[idx * 3 + 1];
                    chw[2 * height * width + idx] = hwc[idx * 3 + 2];
                }
            }
            return chw;
        } catch (Exception e) {
            Log.e("ONNX_Preprocess", "预处理失败: " + e.getMessage());
            throw new RuntimeException("Preprocessing failed", e);
        } finally {
            // Native memory for every intermediate Mat, including the crop view, is freed even on
            // error. The returned chw is a plain Java array and stays valid.
            for (Mat mat : loadedMatList) {
                if (mat != null)
                    mat.release();
            }
            loadedMatList.clear();
        }
    }

    /**
     * inputData must hold 3 * height * width floats in CHW order. preprocess guarantees this
     * because it always resizes to inputSize.
     */
    public float[][] runModel(float[] inputData) throws OrtException {
        // Create input tensor
        long[] inputShape = new long[]{1, 3, (long) inputSize.height, (long) inputSize.width};
        OnnxTensor inputTensor = OnnxTensor.createTensor(env,
                FloatBuffer.wrap(inputData), inputShape);

        // The map is keyed by the input name cached in the constructor, and only the first output
        // is read below.
        OrtSession.Result result = session.run(
                Collections.singletonMap(inputName, inputTensor));

        // Cleanup input
        inputTensor.close();

        // Get output tensor
        OnnxTensor outputTensor = (OnnxTensor) result.get(0);
        float[] flatOutput = outputTensor.getFloatBuffer().array();
        long[] shape = outputTensor.getInfo().getShape();

        // Verify shape
        if (shape.length != 3 || shape[0] != 1 || shape[1] != 90 || shape[2] != 16) {
            throw new RuntimeException("Unexpected output shape: " + Arrays.toString(shape));
        }

        // Convert to [90][16]
        float[][] result2D = new float[90][16];
        for (int i = 0; i < 90; i++) {
            // Output row i takes flat elements i*16 to i*16+15.
            System.arraycopy(flatOutput, i * 16, result2D[i], 0, 16);
        }

        // result2D already holds copies of the scores, so closing the result cannot invalidate
        // them.
        result.close();

        return result2D;
    }
}
