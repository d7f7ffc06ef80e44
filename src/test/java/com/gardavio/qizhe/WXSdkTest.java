/*
 * Calls WXSdk's login, payment, subscribe and share methods, and reads back the request each one
 * hands to sendReq; GameTestBase records that request instead of sending it. Answers travel the
 * other way: a response object is passed to WXEntryActivity or WXPayEntryActivity, whose onResp
 * must reach the game's callback and finish the activity. The share tests check the media object
 * chosen by the share type, the scene, the texts and a JPEG thumbnail resized from the image.
 */
package com.gardavio.qizhe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gardavio.qizhe.utils.PlatformUtil;
import com.gardavio.qizhe.wxapi.WXEntryActivity;
import com.gardavio.qizhe.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Requests go to the WeChat app (recorded: it is never here); its answers come back through the entry activities. */
public class WXSdkTest extends GameTestBase {

    /**
     * Returns a blank image of the given size as PNG bytes, in the form the share methods take
     * image input.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static SendMessageToWX.Req shared() throws InterruptedException {
        return (SendMessageToWX.Req) next("sendReq").get(0);
    }

    static void assertThumbnail(WXMediaMessage message, int width, int height) {
        // The thumbnail must be JPEG, which starts with the JPEG start-of-image bytes 0xFF 0xD8,
        // and must decode to the given size.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(message.thumbData, 2));
        Bitmap thumb = BitmapFactory.decodeByteArray(message.thumbData, 0, message.thumbData.length);
        assertEquals(Arrays.asList(width, height), Arrays.asList(thumb.getWidth(), thumb.getHeight()));
    }

    @Test
    public void loginSendsAuthAndAnswersReachTheGame() throws Exception {
        WXSdk.getLoginCode();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) next("sendReq").get(0)).scope);

        WXEntryActivity entry = Robolectric.setupActivity(WXEntryActivity.class);
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.code = "c0de";
        // A new SendAuth.Resp has errCode 0, so the game receives 0 together with the code.
        entry.onResp(answer);
        assertEquals(Arrays.asList(0, "c0de"), next("onLoginCodeCB"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void paymentSendsItsFieldsAndTheAnswerReachesTheGame() throws Exception {
        WXSdk.startPayment("partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign");
        PayReq req = (PayReq) next("sendReq").get(0);
        assertEquals(Arrays.asList("partner", "prepay", "Sign=WXPay", "nonce", "1700000000", "sign"),
                Arrays.asList(req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));

        WXPayEntryActivity entry = Robolectric.setupActivity(WXPayEntryActivity.class);
        PayResp cancelled = new PayResp();
        cancelled.errCode = -2;
        // PayResp reports the pay command type, so WXPayEntryActivity passes its errCode, here -2,
        // on to onPayCB.
        entry.onResp(cancelled);
        assertEquals(Arrays.asList(-2), next("onPayCB"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void subscribeSendsSceneTemplateAndReserved() throws Exception {
        WXSdk.requestSubscribe(7, "template", "reserved");
        SubscribeMessage.Req req = (SubscribeMessage.Req) next("sendReq").get(0);
        assertEquals(Arrays.asList(7, "template", "reserved"), Arrays.asList(req.scene, req.templateID, req.reserved));
    }

    @Test
    public void imageSharesCarryAThumbnailThatFits() throws Exception {
        byte[] image = png(1000, 750);
        WXSdk.shareToWxFreinds(1, "", "title", "", "desc", image, "");
        SendMessageToWX.Req fromBytes = shared();
        assertEquals(SendMessageToWX.Req.WXSceneSession, fromBytes.scene);
        assertTrue(fromBytes.message.mediaObject instanceof WXImageObject);
        // A 1000x750 image gives a 500x375 thumbnail, and the 200x100 file below gives 500x250.
        // The width becomes 500 and the height keeps the ratio, so the image is scaled down or up
        // as needed.
        assertThumbnail(fromBytes.message, 500, 375);

        File file = File.createTempFile("share", ".png");
        Files.write(file.toPath(), png(200, 100));
        // With empty image bytes, the image is read from the file path instead.
        WXSdk.shareToWxTimeLine(1, "", "title", file.getPath(), "desc", new byte[0], "");
        SendMessageToWX.Req fromFile = shared();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, fromFile.scene);
        assertThumbnail(fromFile.message, 500, 250);

        // A path to no file sends nothing, so no call is recorded at all. isWXInstalled is false
        // because the WeChat app is absent under Robolectric.
        WXSdk.shareToWX(1, "", 0, "title", file.getPath() + ".gone", "desc", new byte[0], "");
        assertTrue(calls.isEmpty());
        assertFalse(WXSdk.isWXInstalled());
    }

    @Test
    public void webpageMiniProgramAndFileShares() throws Exception {
        byte[] image = png(100, 100);
        // Type 2 shares the URL argument as a webpage, carrying the title and description.
        WXSdk.shareToWX(2, "https://page.example", 0, "title", "", "desc", image, "");
        WXMediaMessage page = shared().message;
        assertEquals("https://page.example", ((WXWebpageObject) page.mediaObject).webpageUrl);
        assertEquals(Arrays.asList("title", "desc"), Arrays.asList(page.title, page.description));

        PlatformUtil.setCurEnv(2);
        PlatformUtil.setCompanyType(1);
        // With env 2 and company type 1 set first, type 3 builds a mini program of type 2. Its
        // path is "?" followed by the URL argument, and its title joins the title and description
        // with a colon.
        WXSdk.shareToWX(3, "room=42", 0, "title", "", "desc", image, "");
        WXMediaMessage mini = shared().message;
        WXMiniProgramObject program = (WXMiniProgramObject) mini.mediaObject;
        assertEquals(Arrays.asList(2, "YOUR_MINI_PROGRAM_ID_1", "?room=42", "title:desc"),
                Arrays.asList(program.miniprogramType, program.userName, program.path, mini.title));

        byte[] data = {1, 2, 3};
        // Type 4 shares the bytes as a file named from the title and the extension argument, and
        // passes the scene argument 1 through unchanged.
        WXSdk.shareToWX(4, "", 1, "report", "", "", data, "pdf");
        SendMessageToWX.Req file = shared();
        assertEquals(1, file.scene);
        assertEquals("report.pdf", ((WXFileObject) file.message.mediaObject).filePath);
        assertArrayEquals(data, ((WXFileObject) file.message.mediaObject).fileData);
    }
}
