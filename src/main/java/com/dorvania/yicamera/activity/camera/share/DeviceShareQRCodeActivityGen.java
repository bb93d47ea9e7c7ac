/*
 * Asks the server for a share-invite link for the device whose uid arrives in the intent and draws
 * that link as a QR code image. requestQRCode sends the request with the current user's token, and
 * a successful reply passes the returned url to showQRCode, which encodes it into a 240 dp square
 * bitmap. Any failure, whether an empty url, an encoding error, a network error or an error code,
 * goes to showError, which shows a toast and the error overlay. The renew button runs the same
 * request again, and the screen is kept on while this activity is shown.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.util.ScreenUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class DeviceShareQRCodeActivityGen extends SimpleBarRootActivity {
    private RelativeLayout contentLayout;
    private ImageView qrImageView;
    private ImageView errorImageView;
    /**
     * Replaced by a new bitmap on every successful encode.
     */
    private Bitmap qrBitmap;  // 拿到服务器返回的二维码链接后，生成二维码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in effect when the window and its
        // views are created.
        this.setTheme(R.style.CameraShareTheme);
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String title = getString(R.string.share_useQRCode);
        setTitle(title);
        setContentView(R.layout.activity_device_share_qrcode_gen);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));

        contentLayout = findViewById(R.id.qrcode_image_bk);
        // The QR area and both images start hidden, and the first reply decides which of them
        // appears.
        contentLayout.setVisibility(View.INVISIBLE);

        qrImageView = findViewById(R.id.qrcode_image);
        qrImageView.setVisibility(ImageView.INVISIBLE);

        errorImageView = findViewById(R.id.qrcode_image_err);
        errorImageView.setVisibility(ImageView.INVISIBLE);

        requestQRCode();

        TextView renew_qrcode = findViewById(R.id.renew_qrcode);
        renew_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestQRCode();
            }
        });
    }


    private void showQRCode(String QRCode) {
        try {
            AntsLog.d("DeviceShareQRCodeActivityGen", "Barcode:" + QRCode);
            if (TextUtils.isEmpty(QRCode)) {
                showError("");
                return;
            }
            // The bitmap is square, one pixel per matrix cell; at 720 px a side the pixel array
            // holds 518,400 entries.
            int QR_WIDTH = ScreenUtils.dpToPx(240.0F), QR_HEIGHT = QR_WIDTH;
            Map<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix =
                    new QRCodeWriter().encode(QRCode, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);

            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            // Both offsets are zero, so each matrix cell maps to the bitmap pixel at the same
            // coordinates.
            int mStartX = (QR_WIDTH - QR_WIDTH) / 2;
            int mStartY = (QR_HEIGHT - QR_HEIGHT) / 2;
            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (bitMatrix.get(x + mStartX, y + mStartY)) {
                        // Set cells become opaque black and the rest opaque white.
                        pixels[y * QR_WIDTH + x] = 0xff000000;
                    } else {
                        pixels[y * QR_WIDTH + x] = 0xffffffff;
                    }
                }
            }

//获得二维码
            qrBitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.RGB_565);
            qrBitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            contentLayout.setVisibility(View.VISIBLE);
            qrImageView.setImageBitmap(qrBitmap);
            qrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER); //让二维码居中显示.
            qrImageView.setVisibility(ImageView.VISIBLE);
            errorImageView.setVisibility(ImageView.INVISIBLE);
        } catch (WriterException e) {
            e.printStackTrace();
            showError("");
        }
    }


    private void requestQRCode() {
        showLoading();
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        UserApi userApi = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());

        userApi.shareDeviceInvite(userInfo.getUserName(), getIntent().getStringExtra("uid"), RegionManager.resolveLocale(), new SessionCallback() {
            @Override
            public void handleFailure(int errorCode, String msg) {
                dismissLoading();
                showError("");
            }

            @Override
            public void handleSuccess(int errorCode, JSONObject result) {
                // A missing code is read as -1, which falls into the generic error branch.
                int code = result.optInt("code", -1);
                if (code == Response.getSuccessCode()) {
                    JSONObject data = result.optJSONObject("data");
                    String url = data.optString("url");
                    showQRCode(url);
                } else if (code == 41402) {
                    showError(getString(R.string.share_hint_MaxNumber));
                } else {
                    showError("");
                }
                dismissLoading();
            }
        });
    }

    private void showError(String contentError) {
        String content = contentError;
        // An empty message means the default barcode-generation-failed text is shown.
        if (TextUtils.isEmpty(content)) {
            content = this.getResources().getString(R.string.pairing_failed_barcodeGeneration);
        }
        getHelper().showToast(content);
        // The background stays visible and the error overlay takes the place of the QR image, so a
        // failed renew also hides the previous code.
        contentLayout.setVisibility(View.VISIBLE);  //显示背景图片
        qrImageView.setVisibility(ImageView.INVISIBLE);  //不显示二维码
        errorImageView.setVisibility(ImageView.VISIBLE); //显示二维码遮罩层
        errorImageView.setImageResource(R.drawable.qr_code_err);//显示二维码错误异常
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
