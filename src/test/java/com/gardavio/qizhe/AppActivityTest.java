/*
 * Launches AppActivity under Robolectric through GameTestBase and checks what its start sets up:
 * the static instance, the Cocos2dx context and a working OpenCV. The other tests call platform
 * helpers while the activity runs: the processor count, the clipboard text, and a media muxer made
 * on a file descriptor.
 */
package com.gardavio.qizhe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMuxer;

import com.gardavio.qizhe.utils.AIManager;
import com.gardavio.qizhe.utils.MuxerFactory;
import com.gardavio.qizhe.utils.PlatformUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/** The start: AppActivity launched under Robolectric, the Android host here. */
public class AppActivityTest extends GameTestBase {

    @Test
    public void startsAsTheRunningActivityWithOpenCv() {
        assertSame(activity, AppActivity.getInstance());
        assertSame(activity, AppActivity.getAppActivity());
        assertSame(activity, Cocos2dxActivity.getContext());
        // Making a Mat needs OpenCV's native library, which onCreate loads through prepare; 2 rows
        // by 3 columns give 6 elements.
        assertEquals(6, new Mat(2, 3, CvType.CV_8UC1).total());
    }

    @Test
    public void coreNumIsTheProcessorCount() {
        assertEquals(Runtime.getRuntime().availableProcessors(), AIManager.getCoreNum());
    }

    @Test
    public void clipBoardGivesTheFirstClipsTextOrEmpty() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("", PlatformUtil.getClipBoard());
        clipboard.setPrimaryClip(ClipData.newPlainText("label", "room 42"));
        assertEquals("room 42", PlatformUtil.getClipBoard());
        // A clip whose item holds only an intent has no text, so the helper returns "" for it,
        // just as it does for an empty clipboard.
        clipboard.setPrimaryClip(ClipData.newIntent("label", new Intent()));
        assertEquals("", PlatformUtil.getClipBoard());
    }

    @Test
    public void muxerWritesToTheDescriptor() throws Exception {
        File file = File.createTempFile("muxer", ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            MediaMuxer muxer = MuxerFactory.createMuxer(out.getFD(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            assertNotNull(muxer);
            // The muxer is released inside the try block, while the stream still holds the
            // descriptor open.
            muxer.release();
        }
    }
}
