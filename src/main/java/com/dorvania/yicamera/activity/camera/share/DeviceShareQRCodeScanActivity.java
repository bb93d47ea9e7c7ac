/*
 * Lets the user scan a device-share or login QR code with the live camera, or pick an image from
 * the album, and then routes the decoded text. Album images are decoded on a background thread
 * that tries several bitmap and binarizer combinations. The outcome returns on the main thread
 * through onDecodeResult into handleResult, the same method that receives camera scans. Web links
 * carrying a share_token lead to DeviceShareResultActivity, and 32-character codes whose region
 * prefix fits the app's region lead to UserScanLoginActivity. The pickingImage flag and
 * decodeDisposable keep the camera off while an album decode is pending.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.login.UserScanLoginActivity;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.ServerUrls;
import com.dorvania.yicamera.util.BitmapUtil2;
import com.dorvania.yicamera.util.ImageLoader;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.log.AntsLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class DeviceShareQRCodeScanActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;
    private boolean flashOn;
    private boolean autoFocusOn;
    private ArrayList<Integer> selectedFormats;
    private TextView scanningHint;
    private TextView albumButton;
    /**
     * True from the moment an album image goes to decodeImageUri until onDecodeResult runs or
     * onPause cancels the decode. While it is set, onResume leaves the camera off.
     */
    private boolean pickingImage;

    /**
     * Hints for every album decode in decodeBitmap: QR codes only, the slower TRY_HARDER search,
     * and UTF-8 text. The live camera instead uses the format list from updateScanFormats.
     */
    public static final Map<DecodeHintType, Object> decodeHints = new EnumMap<>(DecodeHintType.class);
    /**
     * Kept so that onPause can cancel an album decode that is still running.
     */
    private Disposable decodeDisposable;

    /**
     * Shared by the message dialogs on this screen. The right button restarts the camera so
     * scanning can continue, which is needed after an album pick because onActivityResult stopped
     * the camera. The left button does nothing.
     */
    private OnDialogButtonClickListener dialogListener = new OnDialogButtonClickListener() {
        @Override
        public void onDialogLeftBtnClick(SimpleDialog dialog) {
        }

        @Override
        public void onDialogRightBtnClick(SimpleDialog dialog) {
            scannerView.startCamera();
        }
    };

    static {
        List<BarcodeFormat> decodeFormats = new ArrayList<>();
        decodeFormats.add(BarcodeFormat.QR_CODE);

        decodeHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        decodeHints.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    private void openAlbum() {
        Intent openAlbumIntent = new Intent();
        openAlbumIntent.setAction(Intent.ACTION_GET_CONTENT);
        openAlbumIntent.addCategory(Intent.CATEGORY_OPENABLE);
        openAlbumIntent.setType("image/*");
        // onActivityResult matches on request code 8002, so the two values must change together.
        startActivityForResult(Intent.createChooser(openAlbumIntent, getString(R.string.share_hint_choose_picture)), 8002);
    }

    /**
     * Turns the bitmap's ARGB pixels into a luminance source and runs a QR reader with
     * decodeHints. The flag chooses GlobalHistogramBinarizer instead of HybridBinarizer; the two
     * threshold the image differently, so one may succeed where the other fails. Every decoding
     * exception becomes null, so callers simply try their next combination.
     */
    private Result decodeBitmap(Bitmap bitmap, boolean isGlobalBinarizer) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The array holds one int per pixel, so a 1000 x 1000 bitmap allocates 1,000,000 ints
        // here.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap binaryBitmap;
        if (isGlobalBinarizer) {
            binaryBitmap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
        } else {
            binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        }
        com.google.zxing.qrcode.QRCodeReader reader = new com.google.zxing.qrcode.QRCodeReader();
        try {
            return reader.decode(binaryBitmap, decodeHints);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives a position in the login_country_name array for showRegionError: USA 0, Israel 1, Korea
     * 2, Taiwan 3, Europe 4, SEA 5. Any region not listed, Japan for example, falls back to 0, the
     * same as USA.
     */
    private int getRegionIndex() {
        int index = 0;
        if (RegionManager.isUsa()) {
            index = 0;
        } else if (RegionManager.isIsrael()) {
            index = 1;
        } else if (RegionManager.isKorea()) {
            index = 2;
        } else if (RegionManager.isTaiwan()) {
            index = 3;
        } else if (RegionManager.isEurope()) {
            index = 4;
        } else if (RegionManager.isSea()) {
            index = 5;
        }
        return index;
    }

    /**
     * Accepts two forms of text. Text starting with "QR" goes to handleQrCode whole, and text of
     * the form "1&" plus a 32-character token passes only that token on. Any other shape gets the
     * invalid-code dialog.
     */
    private void handleShareText(String text) {
        if (text.startsWith("QR")) {
            handleQrCode(text);
        } else if (text.contains("&")) {
            String parts[] = text.split("&");
            // Example: "1&" followed by 32 characters splits into ["1", token] and is accepted,
            // while "2&…" or a 31-character second field is rejected. Any fields after the second
            // are ignored.
            boolean hasShareToken = parts.length > 1 && parts[0].equals("1") && parts[1].length() == 32;
            if (hasShareToken) {
                String token = parts[1];
                handleQrCode(token);
            } else {
                getHelper().showMessageDialog(R.string.system_invalidQRCode, dialogListener);
            }
        } else {
            getHelper().showMessageDialog(R.string.system_invalidQRCode, dialogListener);
        }
    }

    /**
     * The link must carry a share_token query parameter. If its host is non-empty and differs from
     * the host of the region's server URL, the invalid-QR screen opens. Otherwise the token and
     * the nickname go to DeviceShareResultActivity. A link without a token only has its text shown
     * in a dialog.
     */
    private void handleUrl(final String result) {
        Uri config = null;
        Uri resultUri = null;
        boolean resultParse = true;
        try {
            resultUri = Uri.parse(result);
            // Server URL used for the host comparison: Europe uses euUrl, USA uses usUrl, Taiwan,
            // Korea, SEA and Japan share sgUrl, and every other region uses globalUrl.
            if (RegionManager.isEurope()) {
                config = Uri.parse(ServerUrls.euUrl);
            } else if (RegionManager.isUsa()) {
                config = Uri.parse(ServerUrls.usUrl);
            } else if (RegionManager.isTaiwan() || RegionManager.isKorea() || RegionManager.isSea() ||
                    RegionManager.isJapan()) {
                config = Uri.parse(ServerUrls.sgUrl);
            } else {
                config = Uri.parse(ServerUrls.globalUrl);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            resultParse = false;
        }
        resultParse = (resultUri.getQueryParameter("share_token") != null) && resultParse;
        if (resultParse && !TextUtils.isEmpty(resultUri.getHost()) && !resultUri.getHost().equals(config.getHost())) {
            Intent intent = new Intent();
            intent.putExtra("deviceShareMessage", getResources().getString(R.string.share_hint_failedQrcode));
            intent.setClass(this, DeviceShareQRCodeInvalidActivity.class);
            startActivity(intent);
            // finish() takes the scanner off the back stack on both navigation paths, so going
            // back does not return to it.
            finish();
            return;
        }
        if (resultParse) {
            Intent intent = new Intent();
            Uri uri = Uri.parse(result);
            String shareToken = uri.getQueryParameter("share_token");
            String ownerName = uri.getQueryParameter("nickname");
            intent.setClass(this, DeviceShareResultActivity.class);
            intent.putExtra("DEVICE_SHARE_TOKEN", shareToken);
            intent.putExtra("DEVICE_SHARE_OWNER_NAME", ownerName);
            intent.putExtra("DEVICE_SHARE_WAY", "DEVICE_SHARE_WAY_QRCODE");
            startActivity(intent);
            finish();
        } else {
            getHelper().showSingleButtonDialog(result, R.string.ok, dialogListener);
        }
    }

    private void openUserScanLogin(String result) {
        Intent scanIntent = new Intent();
        scanIntent.putExtra("SCAN_RESULT", result);
        scanIntent.setClass(this,UserScanLoginActivity.class);
        startActivity(scanIntent);
        finish();
    }

    /**
     * Only 32-character codes are handled here. Their first two characters must equal the app's
     * region code (CN, US, EU, or SG for every other region) or be "QR" before
     * UserScanLoginActivity opens; any other prefix shows the region error.
     */
    private void handleQrCode(String qrCode) {
        if (qrCode.length() == 32) {
            // Example: a code starting "EU" is accepted in the Europe region but rejected in the
            // USA region, where currentRegion is "US". Text that arrived through the "QR" prefix
            // always has region "QR", so it is accepted in any region.
            String region = qrCode.substring(0, 2);
            String currentRegion = "";
            if (RegionManager.isChina()) {
                currentRegion = "CN";
            } else if (RegionManager.isUsa()) {
                currentRegion = "US";
            } else if (RegionManager.isEurope()) {
                currentRegion = "EU";
            } else {
                currentRegion = "SG";
            }
            AntsLog.d("DeviceShareQRCodeScanActivity", "currentRegion=" + currentRegion + ":region=" + region);
            if (region.equals(currentRegion) || "QR".equals(region)) {
                openUserScanLogin(qrCode);
            } else {
                showRegionError();
            }
        }
    }

    /**
     * Main-thread end point of each album decode. It first undoes the busy state that
     * onActivityResult set. Anything that is not a ZXing Result, such as the empty-string failure
     * marker, counts as a failure, and fromAlbum chooses which message is shown.
     */
    private void onDecodeResult(Object decoded, boolean fromAlbum) {
        scanningHint.setVisibility(View.GONE);
        albumButton.setEnabled(true);
        pickingImage = false;
        if (decoded == null || !(decoded instanceof Result)) {
            if (fromAlbum) {
                getHelper().showMessageDialog(R.string.share_failed_hint_chooseRightPicture, dialogListener);
            } else {
                getHelper().showMessageDialog(R.string.pairing_failed_qrcodeNoFound, dialogListener);
            }
        } else {
            Result result = (Result) decoded;
            handleResult(result);
        }
    }

    /**
     * selectedFormats holds indexes into ZXingScannerView.ALL_FORMATS. A null or empty selection
     * is first replaced by every index from 0 to size−1, so the camera accepts all formats by
     * default and this full list is what onSaveInstanceState then saves.
     */
    public void updateScanFormats() {
        List<BarcodeFormat> formats = new ArrayList<>();
        if (selectedFormats == null || selectedFormats.isEmpty()) {
            selectedFormats = new ArrayList<>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                selectedFormats.add(i);
            }
        }
        for (int formatIndex : selectedFormats) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(formatIndex));
        }
        if (scannerView != null) {
            scannerView.setFormats(formats);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick changes nothing here; because pickingImage stays false, onResume
        // restarts the camera as usual.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 8002:
                if (data == null || data.getData() == null) {
                    return;
                }
                Uri proj = data.getData();
                scanningHint.setVisibility(View.VISIBLE);
                albumButton.setEnabled(false);
                // This callback runs before onResume when the app returns from the picker. Setting
                // the flag here keeps onResume from starting the camera while the image is being
                // decoded.
                pickingImage = true;
                scannerView.stopCamera();
                decodeImageUri(proj);
                break;
        }
    }

    /**
     * Loads the Uri twice through ImageLoader, first as a BitmapDrawable and then as a File. On a
     * new thread it tries four decodes in order: the drawable's bitmap with the hybrid and then
     * the global binarizer, then a bitmap from BitmapUtil2.decodeSampledFile with the same two. It
     * emits the first non-null Result, or "" when all four fail, and onDecodeResult receives it on
     * the main thread.
     */
    private void decodeImageUri(final Uri uri) {
        ImageLoader.loadThumbnailIntoTarget(getApplicationContext(), uri,
                new SimpleTarget<BitmapDrawable>() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // If the first load fails, the empty-string marker reports the failure
                        // straight away.
                        onDecodeResult("", true);
                    }

                    @Override
                    public void onResourceReady(final BitmapDrawable drawable, Transition transition) {
                        ImageLoader.loadIntoTarget(getApplicationContext(), uri, new SimpleTarget<File>() {
                            @Override

                            public void onResourceReady(final File file, Transition transition) {
                                // Disposing this in onPause drops the pending emission, so
                                // onDecodeResult is not called for a cancelled decode.
                                decodeDisposable = Observable.create(new ObservableOnSubscribe<Object>() {
                                    @Override
                                    public void subscribe(ObservableEmitter<Object> e) throws Exception {
                                        Bitmap bitmap = drawable.getBitmap();
                                        String processes[] = new String[]{"original", "scaled"};
                                        String binarizers[] = new String[]{"HybridBinarizer", "GlobalHistogramBinarizer"};

                                        AntsLog.d("DeviceShareQRCodeScanActivity", String.format(" bitmap: %s  binarizer: %s", processes[0], binarizers[0]));
                                        Result result = decodeBitmap(bitmap, false);
                                        if (result != null) {
                                            e.onNext(result);
                                            return;
                                        }

                                        AntsLog.d("DeviceShareQRCodeScanActivity", String.format(" bitmap: %s  binarizer: %s", processes[0], binarizers[1]));
                                        result = decodeBitmap(bitmap, true);
                                        if (result != null) {
                                            e.onNext(result);
                                            return;
                                        }
                                        // The second pair of attempts reads the image again from
                                        // its file, which gives the reader a fresh bitmap instead
                                        // of the drawable's.
                                        bitmap = BitmapUtil2.decodeSampledFile(file.getAbsolutePath());
                                        AntsLog.d("DeviceShareQRCodeScanActivity", String.format(" bitmap: %s  binarizer: %s", processes[1], binarizers[0]));
                                        result = decodeBitmap(bitmap, false);
                                        if (result != null) {
                                            e.onNext(result);
                                            return;
                                        }

                                        AntsLog.d("DeviceShareQRCodeScanActivity", String.format(" bitmap: %s  binarizer: %s", processes[1], binarizers[1]));
                                        result = decodeBitmap(bitmap, true);
                                        if (result != null) {
                                            e.onNext(result);
                                            return;
                                        }
                                        // The empty string is the failure marker; onDecodeResult
                                        // recognises it because it is not a Result.
                                        e.onNext("");
                                    }
                                }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                                        .subscribe(decoded -> {
                                            onDecodeResult(decoded, true);
                                        });



                            }
                        });
                    }
                });
    }

    /**
     * China gets its own fixed text. Every other region passes the same country name twice into
     * the generic format, for example the Korea entry at index 2. Confirming the dialog restarts
     * the camera through dialogListener.
     */
    private void showRegionError() {
        String regions[] = getResources().getStringArray(R.array.login_country_name);
        String msg = "";
        if (RegionManager.isChina()) {
            msg = getString(R.string.share_devshare_qrcode_scan_match_region_error_cn);
        } else {
            msg = String.format(getString(R.string.share_devshare_qrcode_scan_match_region_error), regions[getRegionIndex()], regions[getRegionIndex()]);
        }
        getHelper().showCustomDialog(null, msg, 0, getString(R.string.ok), false, dialogListener);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Restores the values that onSaveInstanceState saved. A fresh start uses flash off,
        // autofocus on and no format selection, which updateScanFormats turns into all formats.
        if (state != null) {
            flashOn = state.getBoolean("FLASH_STATE", false);
            autoFocusOn = state.getBoolean("AUTO_FOCUS_STATE", true);
            selectedFormats = state.getIntegerArrayList("SELECTED_FORMATS");
        } else {
            flashOn = false;
            autoFocusOn = true;
            selectedFormats = null;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_device_share_qrcode_scan);

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        scannerView = findViewById(R.id.scannerView);
        // Has to come after scannerView is assigned, because updateScanFormats skips a null view.
        updateScanFormats();

        scanningHint = findView(R.id.tvScanning);
        albumButton = findView(R.id.tvEnterAlbum);
        albumButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openAlbum();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera(); // Stop camera on pause
        // If a decode is still held, it is cancelled and the busy state cleared. This makes
        // pickingImage false, so the next onResume restarts the camera instead of waiting for a
        // result that will not come.
        if (decodeDisposable != null) {
            decodeDisposable.dispose();
            decodeDisposable = null;
            scanningHint.setVisibility(View.GONE);
            albumButton.setEnabled(true);
            pickingImage = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onDecodeResult clears this flag but does not start the camera. The camera starts again
        // when a dialog's right button is pressed or on the next resume.
        if (pickingImage) {
            return;
        }
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        scannerView.setFlash(flashOn);
        scannerView.setAutoFocus(autoFocusOn);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putBoolean("FLASH_STATE", flashOn);
        state.putBoolean("AUTO_FOCUS_STATE", autoFocusOn);
        state.putIntegerArrayList("SELECTED_FORMATS", selectedFormats);
    }

    @Override
    public void handleResult(Result result) {
        String resultStr = result.getText();
        AntsLog.d("DeviceShareQRCodeScanActivity", "scan url=" + resultStr);
        if (resultStr.startsWith("http://") || resultStr.startsWith("https://")) {
            handleUrl(resultStr);
        } else if (resultStr.startsWith("QR") || resultStr.contains("&")) {
            handleShareText(resultStr);
        } else {
            getHelper().showSingleButtonDialog(resultStr, R.string.ok, dialogListener);
        }
    }
}
