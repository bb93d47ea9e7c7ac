/*
 * Turns the Wi-Fi name and password from the intent into a QR bitmap that the camera can read. For
 * a new camera, the code also carries a bind key fetched with the user's account. onCreate either
 * renders the code at once in switch-Wi-Fi mode or starts requestBindKey, whose callback builds
 * the text with barcodeContent and hands it to showBarcode. Every failure ends in showFailure. The
 * next button stays disabled until showBarcode succeeds, so onClick runs only once a code, and for
 * a new camera the bind key, exists.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.dorvania.yicamera.util.ScreenUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syvolin.base.http.Response;
import com.syvolin.log.AntsLog;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

/**
 * Shows the QR code that the camera reads with its lens: the Wi-Fi name and password, and for a
 * new camera the bind key that the cloud issued for this account. When the camera has beeped,
 * next goes on to ConnectionForBarcodeActivity, which waits for the bind.
 */
public class GenerateAndScanBarcodeActivity extends CameraConnectionRootActivity implements View.OnClickListener {
    private static final String TAG = "GenerateAndScanBarcodeActivity";

    private ImageView barcodeImage;
    private TextView hintText;
    private Button nextButton;
    private String wifiName;
    private String wifiPassword;
    /**
     * Set when a camera that is already bound changes network: no bind key is requested, show_did
     * is passed on, and back simply closes the screen.
     */
    private boolean switchWifi;
    private String showDid;
    /**
     * Null until requestBindKey gets a usable key; onClick forwards it as "bindkey".
     */
    private String bindKey;

    /**
     * The code's text: "b=" bind key (left out when switching Wi-Fi), "s=" Wi-Fi name and "p="
     * password, the last two Base64 (UTF-8, no wrap), joined by '&'.
     */
    public static String barcodeContent(String bindKey, String wifiName, String wifiPassword) {
        StringBuilder content = new StringBuilder();
        // Example: key "K", name "a" and an empty password give "b=K&s=YQ==&p=". With a null or
        // empty key the text starts at "s=".
        if (!TextUtils.isEmpty(bindKey)) {
            content.append("b=").append(bindKey).append('&');
        }
        content.append("s=").append(encode(wifiName)).append("&p=").append(encode(wifiPassword));
        return content.toString();
    }

    private static String encode(String text) {
        // A null name or password is encoded as an empty string, so a missing extra gives an empty
        // field instead of an exception.
        return Base64.encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_and_scan_barcode);
        setTitle(R.string.pairing_step_setupCamera);
        setBaseLineTitleBarColor(getResources().getColor(R.color.color_F8F7F6));
        wifiName = getIntent().getStringExtra("wifiName");
        wifiPassword = getIntent().getStringExtra("wifiPassword");
        switchWifi = getIntent().getBooleanExtra("switchWifi", false);
        showDid = getIntent().getStringExtra("show_did");
        barcodeImage = findView(R.id.ivBarcode);
        hintText = findView(R.id.tvBarcodeHint);
        nextButton = findView(R.id.btnBarcodeNext);
        nextButton.setOnClickListener(this);
        // Kept off until showBarcode succeeds, so a failed key request or failed encoding leaves
        // only the way back.
        nextButton.setEnabled(false);
        if (switchWifi) {
            showBarcode(barcodeContent(null, wifiName, wifiPassword));
        } else {
            requestBindKey();
        }
    }

    private void requestBindKey() {
        // The same special-model client as the bind-key check in ConnectionForBarcodeActivity.
        boolean isSpecialModel = ("yunyi.camera.v1".equals(FirmwareCompat.productKey) || "yunyi.camera.mj1".equals(FirmwareCompat.productKey)) && RegionManager.isChina();
        String account = UserManager.getInstance().getUserInfo().getUserAccount();
        HttpClientFactory.getClient(isSpecialModel).getSecurityCode(account, new Callback2<String>() {
            @Override
            public void onSuccess(int code, String key) {
                AntsLog.d(TAG, "bind key code=" + code + " key=" + key);
                // Both the success code and a non-empty key are needed; a success without a key is
                // handled like a transport failure.
                if (code == Response.getSuccessCode() && !TextUtils.isEmpty(key)) {
                    bindKey = key;
                    showBarcode(barcodeContent(bindKey, wifiName, wifiPassword));
                } else {
                    showFailure();
                }
            }

            @Override
            public void onFailure(int code, Bundle extra) {
                AntsLog.d(TAG, "bind key failed code=" + code);
                showFailure();
            }
        });
    }

    private void showFailure() {
        // Only the hint and a toast change; the image stays empty and the next button stays
        // disabled.
        hintText.setText(R.string.pairing_failed_barcodeGeneration);
        getHelper().showToast(getString(R.string.pairing_failed_barcodeGeneration));
    }

    private void showBarcode(String content) {
        try {
            // The same size goes to the encoder and to the bitmap, so the matrix maps onto the
            // bitmap one pixel per position.
            int size = ScreenUtils.dpToPx(240.0F);
            Map<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Row-major: position (x, y) lands at y * size + x. Set modules become opaque
                    // black and the rest opaque white.
                    pixels[y * size + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            barcodeImage.setImageBitmap(bitmap);
            hintText.setText(R.string.pairing_step_scanBarcode);
            nextButton.setEnabled(true);
            playSound(R.raw.voice_wait_scan_barcode);
        } catch (WriterException e) {
            e.printStackTrace();
            showFailure();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBarcodeNext) {
            Intent intent = new Intent(this, ConnectionForBarcodeActivity.class);
            intent.putExtra("wifiName", wifiName);
            intent.putExtra("wifiPassword", wifiPassword);
            // The next screen gets the device id when switching Wi-Fi and the bind key otherwise,
            // under the extra name "bindkey".
            if (switchWifi) {
                intent.putExtra("switchWifi", true);
                intent.putExtra("show_did", showDid);
            } else {
                intent.putExtra("bindkey", bindKey);
            }
            startActivity(intent);
            // This screen is finished, so going back from the next step does not return to it.
            finish();
        }
    }

    @Override
    public void onNavigationIconClick(View v) {
        // In switch-Wi-Fi mode, both the navigation icon and back only close this screen and skip
        // the parent's handling.
        if (switchWifi) {
            finish();
        } else {
            super.onNavigationIconClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        if (switchWifi) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
