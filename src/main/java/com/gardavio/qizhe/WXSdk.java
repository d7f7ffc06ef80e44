/*
 * Wraps the WX open SDK behind static entry points that all send through one IWXAPI. getInstance
 * builds that instance on first use and registers the app before returning it. The helpers cover
 * payment, login-code requests, subscribe-message requests, and sharing of image, webpage,
 * mini-program or file messages. For shares with a picture, shareToWX loads a bitmap from an http
 * URL, a local path or the given bytes, shrinks it to a JPEG thumbnail and builds the message for
 * the share type. onLoginCodeCB and onPayCB are native methods for handing results to native code;
 * nothing in this class calls them.
 */
package com.gardavio.qizhe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.gardavio.qizhe.utils.PlatformUtil;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WXSdk {
    /**
     * Created by the first getInstance call and reused for every later request.
     */
    static WXSdk mInstance = null;
    private IWXAPI api;

    public native static void onLoginCodeCB(int errCode, String code);

    public native static void onPayCB(int errCode);

    static String buildTransaction(final String type) {
        // Appends the current millisecond time to the type, so "img" becomes "img" followed by
        // that number; a null type gives the bare number.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static WXSdk getInstance() {
        if (mInstance == null) {
            mInstance = new WXSdk();
            // initSDK runs before the instance is returned, so the static helpers never see an
            // unregistered API on the calling thread.
            mInstance.initSDK();
        }
        return mInstance;
    }

    public IWXAPI getWXAPI() {
        return api;
    }

    public void initSDK() {
        // The app activity must already exist, since its context is used to create the API.
        Context context = AppActivity.getAppActivity();
        // The third argument asks the SDK to check the app signature; the same app id must be used
        // for registration and for PayReq.
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        api.registerApp("YOUR_WX_APP_ID");
    }

    public static boolean isWXInstalled() {
        return getInstance().getWXAPI().isWXAppInstalled();
    }

    /**
     * All fields except appId are passed through unchanged; the payment outcome arrives
     * asynchronously through the SDK, not as a return value.
     */
    public static void startPayment(String partnerId, String prepayId, String packageValue, String nonceStr, String timeStamp, String sign) {
        PayReq payReq = new PayReq();
        payReq.appId = "YOUR_WX_APP_ID";
        payReq.partnerId = partnerId;
        payReq.prepayId = prepayId;
        payReq.packageValue = packageValue;
        payReq.nonceStr = nonceStr;
        payReq.timeStamp = timeStamp;
        payReq.sign = sign;
        getInstance().getWXAPI().sendReq(payReq);
    }

    /**
     * Only sends the auth request; the login code comes back later through the SDK response path.
     */
    public static void getLoginCode() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "state";
        getInstance().getWXAPI().sendReq(req);
    }

    public static void requestSubscribe(int scene, String templateID, String reserved) {
        SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.scene = scene;
        req.templateID = templateID;
        req.reserved = reserved;
        getInstance().getWXAPI().sendReq(req);
    }

    /**
     * shareType 1 is image, 2 webpage, 3 mini program and 4 file, and any other value sends
     * nothing. data must be non-null because its length is logged, and imgPath must be non-null
     * for types 1 to 3.
     */
    public static void shareToWX(int shareType, String url, int scene, String title,
                                 String imgPath, String desc, byte[] data, String ext) {
        Log.i("WXSDK", "获取参数:" + shareType + "," + url + "," + scene + "," + title + "," + imgPath);
        Log.i("WXSDK", "文件参数" + data + ":" + data.length);

        String transaction = null;
        Bitmap bitmap = null;

        byte[] thumbData = null;
        // 1: image, 2: webpage, 3: mini program
        if(shareType == 1 || shareType == 2 || shareType == 3) {
            // Any path containing "http" anywhere is downloaded synchronously; on failure bitmap
            // stays null and the share goes on without a thumbnail.
            if (imgPath.indexOf("http") != -1) {
                Log.i("WXSDK", "获取远程图片");
                try {
                    //1、获得图片的url
                    URL sourceUrl = new URL(imgPath);
                    //2、下载图片
                    HttpURLConnection conn = (HttpURLConnection) sourceUrl.openConnection();
                    conn.connect();
                    InputStream is = conn.getInputStream();//返回二进制数据的输入流
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception e) {
                    Log.w("WXSDK", "获取远程图片出错");
                }

            } else {
                // An empty path means the picture is the byte array; the raw bytes also serve as
                // the thumbnail if scaling below fails.
                if (imgPath.length() <= 0) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    thumbData = data;
                } else {
                    File imgFile = new File(imgPath);
                    // A local path that does not exist abandons the whole share without sending
                    // anything.
                    if (!imgFile.exists()) {
                        return;
                    }
                    bitmap = BitmapFactory.decodeFile(imgPath);
                }
            }

            if(bitmap != null) {
                Log.i("WXSDK", "图片长度" + bitmap.getByteCount());
                int reqWidth = 500;
                int reqHeight = 500;
                try {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();

                    Log.i("WXSDK", "图片大小:" + width + "," + height);

                    float ws = (float) reqWidth / width;
                    float hs = (float) reqHeight / height;
                    // The smaller factor fits the image inside a 500x500 box while keeping its
                    // aspect ratio: 1000x800 gives ws 0.5 and hs 0.625, so scale is 0.5 and the
                    // result is 500x400. Small images grow: 250x100 gives scale 2 and 500x200.
                    float scale = hs < ws ? hs : ws;
                    reqWidth = (int) (width * scale);
                    reqHeight = (int) (height * scale);

                    Log.i("WXSDK", "图片压缩后大小:" + reqWidth + "," + reqHeight + ":" + scale);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 80 replaces any earlier thumbData.
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    thumbData = baos.toByteArray();

                    Log.i("WXSDK", "压缩图片长度" + thumbData.length);
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                }
            }
        }

        WXMediaMessage msg = null;
        // Used only for types 1 to 3; the file branch builds and sends its own request.
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        if(shareType == 1) {
            // The full bitmap is the shared image, and the scaled JPEG is only its thumbnail.
            WXImageObject imageObject = new WXImageObject(bitmap);

            msg = new WXMediaMessage();
            msg.mediaObject = imageObject;
            msg.thumbData = thumbData;
            transaction = buildTransaction("img");
        } else if(shareType == 2) {
            //url
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;

            msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = desc;

            // With no thumbnail the message keeps its default thumbData.
            if(thumbData != null) {
                msg.thumbData = thumbData;
            }
            transaction = buildTransaction("webpage");
        }else if(shareType == 3) {
            WXMiniProgramObject miniProgramObjc = new WXMiniProgramObject();
            // This URL is fixed and does not come from the url parameter.
            miniProgramObjc.webpageUrl = "https://home.example";

            // Comes from PlatformUtil.setCurEnv and is 0 until that is called.
            miniProgramObjc.miniprogramType = PlatformUtil.curEnv;
            // companyType 0 and 1 pick the first two ids; any other value picks the third.
            miniProgramObjc.userName = PlatformUtil.companyType == 0?"YOUR_MINI_PROGRAM_ID_0":PlatformUtil.companyType == 1?"YOUR_MINI_PROGRAM_ID_1":"YOUR_MINI_PROGRAM_ID_2";     // 小程序原始id
            // Here url is a query string: "id=5" becomes the path "?id=5".
            miniProgramObjc.path =  "?" + url;            //小程序页面路径;

            msg = new WXMediaMessage();
            if(thumbData != null) {
                msg.thumbData = thumbData;
            }
            msg.mediaObject = miniProgramObjc;

            // 小程序消息title
            msg.title = title + ":" + desc;
            transaction = buildTransaction("miniProgram");

        }else {
            //file
            if(shareType == 4 && ext.length() > 0) {
                WXFileObject fileObject = new WXFileObject();
                fileObject.fileData = data;
                fileObject.filePath = title + "." + ext;

                msg = new WXMediaMessage(fileObject);
                msg.title = title + "." + ext;

                SendMessageToWX.Req req2 = new SendMessageToWX.Req();
                req2.message = msg;
                req2.scene = scene;

                getInstance().getWXAPI().sendReq(req2);
            }
            // Returns so the file and unknown types never reach the shared send below.
            return;
        }

        req.transaction = transaction;
        req.message = msg;
        req.scene = scene;

        getInstance().getWXAPI().sendReq(req);
    }


    public static void shareToWxFreinds(int shareType, String url, String title,
                                        String imgPath, String desc, byte[] byteArray, String ext) {
        // Sends to a single chat session.
        shareToWX(shareType, url, SendMessageToWX.Req.WXSceneSession, title, imgPath, desc, byteArray, ext);
    }

    public static void shareToWxTimeLine(int shareType, String url, String title,
                                         String imgPath, String desc, byte[] byteArray, String ext) {
        // Sends to the timeline instead of a chat.
        shareToWX(shareType, url, SendMessageToWX.Req.WXSceneTimeline, title, imgPath, desc, byteArray, ext);
    }
}
