/*
 * Checks board recognition end to end: the test models are loaded through initAsync, a synthetic
 * photo is drawn into a Bitmap, and recognizeAsync or recognizeUri must report through
 * onSelectImg2FenCB a board equal to BOARD together with its scores. Each test starts with the
 * detector cleared by reflection and debug mode off. flush waits on the recognizer's worker, so
 * the callbacks recorded in calls can then be read. The last two tests drive the keypoint decoding
 * and the detector classes directly, including the input they refuse.
 */
package app.board.recognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.gardavio.qizhe.GameTestBase;
import com.gardavio.qizhe.utils.DeviceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * Recognition of a synthetic board photo with the test models of src/test/assets: four white
 * corner marks, and on the board's points squares coloured by the grid model's palette.
 */
public class BoardRecognizer2Test extends GameTestBase {
    /**
     * A character's index in SYMBOLS picks its colour in PALETTE; index 0, the dot, marks an empty
     * point and photo draws nothing for it.
     */
    static final String SYMBOLS = ".xKABNRCPkabnrcp";
    static final int[] PALETTE = {0xFFFFFF, 0x808080, 0xFF0000, 0xFF8000, 0xFF0080, 0x800000, 0xFFFF00, 0xFF8080,
            0xFF00FF, 0x000000, 0x000080, 0x008000, 0x008080, 0x0000FF, 0x00FF00, 0x00FFFF};
    /**
     * Ten rows of nine characters, each ended by a newline, so the point in row r and column c is
     * at index r * 10 + c. The recognizer's result must equal this string exactly, newlines
     * included.
     */
    static final String BOARD = ".nbakabn.\nr.......r\n.c..x..c.\np.p.p.p.p\n.........\n"
            + ".........\nP.P.P.P.P\n.C.....C.\nR.......R\n.NBAKABN.\n";

    @Before
    public void unload() throws Exception {
        DeviceUtil.isDebugMode = false;
        field("detector").set(null, null);
    }

    /**
     * Looks only at fields declared in BoardRecognizer2 itself, since getDeclaredField does not
     * search superclasses; callers pass null to get and set because the fields they use are
     * static.
     */
    static Field field(String name) throws Exception {
        Field field = BoardRecognizer2.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Waits until the recognizer's worker has run everything queued. */
    static void flush() throws Exception {
        ((ExecutorService) field("worker").get(null)).submit(() -> { }).get();
    }

    /**
     * The path is relative to the working directory, so the tests must run from the module root,
     * where src/test/assets lies.
     */
    static byte[] model(String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/test/assets", name));
    }

    /**
     * Clearing the calls after loading drops the onInitModelCB record, so it neither sits ahead of
     * the results a test waits for nor makes calls non-empty.
     */
    static void load() throws Exception {
        BoardRecognizer2.initAsync(model("corners.onnx"), model("grid.onnx"));
        flush();
        calls.clear();
    }

    /** A 400x450 photo, board corners at (40,40) and (360,410), drawn at the top left of a bitmap of that size times scale. */
    static Bitmap photo(int scale) {
        Bitmap bm = Bitmap.createBitmap(400 * scale, 450 * scale, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFFC8C8C8);
        for (int i = 0; i < 90; i++) {
            // i / 9 is the row and i % 9 the column; for example i = 10 is row 1, column 1, which
            // is index 11 of BOARD.
            int symbol = SYMBOLS.indexOf(BOARD.charAt(i / 9 * 10 + i % 9));
            if (symbol > 0) {
                // Columns are 40 pixels apart, from x 40 to 360, and rows are 370/9 apart with
                // integer division, so row 1 lands at y 81 and row 9 at y 410. Each piece is a
                // 17x17 square.
                fill(bm, 40 + 40 * (i % 9), 40 + 370 * (i / 9) / 9, 8, PALETTE[symbol]);
            }
        }
        // Corner 0 is at (40,40), 1 at (360,40), 2 at (40,410) and 3 at (360,410). These 5x5 white
        // marks are drawn last, on points that BOARD leaves empty.
        for (int corner = 0; corner < 4; corner++) {
            fill(bm, 40 + 320 * (corner % 2), 40 + 370 * (corner / 2), 2, 0xFFFFFF);
        }
        return bm;
    }

    /**
     * Paints a solid square of side 2 * half + 1 centred on (x, y), with full alpha added to the
     * RGB value. The square must lie inside the bitmap, because setPixels throws rather than
     * clipping.
     */
    static void fill(Bitmap bm, int x, int y, int half, int rgb) {
        int[] pixels = new int[(2 * half + 1) * (2 * half + 1)];
        Arrays.fill(pixels, 0xFF000000 | rgb);
        bm.setPixels(pixels, 0, 2 * half + 1, x - half, y - half, 2 * half + 1, 2 * half + 1);
    }

    /**
     * A score written with a decimal comma would split into two pieces here, which would break
     * both the count of 94 and the four leading 1.00 values.
     */
    static void assertBoard(List<Object> result) {
        assertEquals(BOARD, result.get(0));
        String[] scores = ((String) result.get(1)).split(",");
        assertEquals(94, scores.length);
        assertArrayEquals(new String[]{"1.00", "1.00", "1.00", "1.00"}, Arrays.copyOf(scores, 4));
    }

    @Test
    public void initReportsOnlyALoadedDetector() throws Exception {
        // Bytes that are not a model produce no callback at all, neither success nor failure. The
        // real models then produce exactly one onInitModelCB, with type 1 and success true.
        BoardRecognizer2.initAsync(new byte[]{1, 2, 3}, new byte[]{4});
        flush();
        assertTrue(calls.isEmpty());
        BoardRecognizer2.initAsync(model("corners.onnx"), model("grid.onnx"));
        flush();
        assertEquals(Arrays.asList(1, true), next("onInitModelCB"));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void recognizesAPhoto() throws Exception {
        load();
        Bitmap bm = photo(1);
        // The runnable given to recognizeAsync counts the latch down, so await returns once
        // recognition has finished; the second run shows that a null runnable is accepted.
        CountDownLatch finished = new CountDownLatch(1);
        BoardRecognizer2.recognizeAsync(bm, finished::countDown);
        finished.await();
        assertBoard(next("onSelectImg2FenCB"));
        // Waits for the worker to be idle before checking that the recognizer recycled the input
        // bitmap.
        flush();
        assertTrue(bm.isRecycled());

        // A locale with a decimal comma keeps the scores apart.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            BoardRecognizer2.recognizeAsync(photo(1), null);
            assertBoard(next("onSelectImg2FenCB"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void recognizesAPhotoByUri() throws Exception {
        load();
        File png = File.createTempFile("board", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Robolectric decodes at inSampleSize 2 the top-left quarter, where the photo is.
            photo(2).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // recognizeUri takes no completion runnable, so flush is what waits for the decoding and
        // recognition.
        BoardRecognizer2.recognizeUri(Uri.fromFile(png));
        flush();
        assertBoard(next("onSelectImg2FenCB"));
    }

    @Test
    public void debugModeShowsTheBoardInAnOverlay() throws Exception {
        load();
        DeviceUtil.isDebugMode = true;
        BoardRecognizer2.recognizeAsync(photo(1), null);
        flush();
        // Idling the main looper runs whatever view work the worker posted, before the preview is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView preview = (ImageView) field("preview").get(null);
        assertSame(activity.findViewById(android.R.id.content), preview.getParent());
        assertEquals(View.VISIBLE, preview.getVisibility());
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The overlay shows the recognised top-down board at 450x500, not the 400x450 photo.
        assertEquals(Arrays.asList(450, 500), Arrays.asList(shown.getWidth(), shown.getHeight()));

        DeviceUtil.isDebugMode = false;
        BoardRecognizer2.recognizeAsync(photo(1), null);
        flush();
        shadowOf(Looper.getMainLooper()).idle();
        // With debug mode off, the next recognition leaves the earlier preview view in place but
        // GONE.
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void decodesKeypointsOfANonSquareInput() throws Exception {
        // An input 2 wide and 3 high: 4 horizontal bins, 6 vertical ones.
        RtmPoseEstimator estimator = new RtmPoseEstimator("", model("corners.onnx"), new Size(2, 3));
        OrtEnvironment env = OrtEnvironment.getEnvironment();
        // The shape is [1][2][4]: one batch of two keypoints with four horizontal bins each.
        // Keypoint 0 peaks in bin 1 and keypoint 1 in bin 3.
        float[][][] x = {{{0, 1, 0, 0}, {0, 0, 0, 1}}};
        float[][][] y = {{{0, 0, 0, 0, 0, 1}, {0, 1, 0, 0, 0, 0}}};
        try (OnnxTensor simccX = OnnxTensor.createTensor(env, x); OnnxTensor simccY = OnnxTensor.createTensor(env, y)) {
            float[][] locs = (float[][]) estimator.decodeSimcc(simccX, simccY)[0];
            // Each coordinate is the peak bin divided by the bin count. Keypoint 0 gets 1/4 = 0.25
            // across and 5/6 down, and keypoint 1 gets 3/4 and 1/6, so locations are fractions of
            // the input size.
            assertArrayEquals(new float[]{0.25f, 5 / 6f}, locs[0], 1e-6f);
            assertArrayEquals(new float[]{0.75f, 1 / 6f}, locs[1], 1e-6f);
        }
    }

    @Test
    public void modelsLoadFromAssetsAndDetectionRefusesBadInput() throws Exception {
        // An asset name with null bytes loads the model from the app's assets. A name with no
        // asset makes BoardRecognizer throw FileNotFoundException.
        new RtmPoseEstimator("corners.onnx", null, new Size(256, 256));
        ChessboardDetector detector = new ChessboardDetector(model("corners.onnx"), model("grid.onnx"));
        Size gridInput = new Size(280, 315);
        new BoardRecognizer("grid.onnx", null, gridInput, new Size(400, 450));
        assertThrows(FileNotFoundException.class, () -> new BoardRecognizer("none.onnx", null, gridInput, gridInput));

        // detect of null still returns its six-element result, with the element at index 2 null,
        // instead of throwing.
        Object[] none = detector.detect(null);
        assertEquals(6, none.length);
        assertNull(none[2]);
        // Three corner points, rather than the four corners the photo carries, are refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> detector.recognizeGrid(new Mat(450, 400, CvType.CV_8UC3), new float[3][2]));
    }
}
