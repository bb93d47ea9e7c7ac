/*
 * Shows a picked image in a crop view and saves the cropped region as a small JPEG, returning its
 * path to the caller. onCreate reads the source path, output size and optional file name from the
 * launching intent into static fields, and only then calls initView, which reads them. initView
 * decodes a downsampled, rotated bitmap, fits it to the screen's short side and sets up the crop
 * frame and two buttons. The confirm button crops, scales and writes the file, then sets RESULT_OK
 * with the path or RESULT_CANCELED before finishing.
 */
package com.syvolin.babycam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;
import com.syvolin.babycam.util.BitmapUtil;
import com.syvolin.base.util.ImageUtils;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.ui.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserIconSelectActivity extends BaseActivity {
    private static final String TAG = "UserIconSelectActivity";
    private static final int IMAGE_MAX_WIDTH = 720;
    private static final int IMAGE_MAX_HEIGHT = 1280;
    private static int mOutputX = 120;
    private static int mOutputY = 120;
    // 原用户头像来源、保存全路径
    private static String strUserIconPath;
    // 剪切后头像路径
    private static String strCroppedUserIconPath;
    // 剪切后头像名称
    private static String strCroppedUserIconName = "cropped_user_icon.jpg";
    private static String strCroppedUserIconFullPath;
    // 头像剪切控件
    private CropImageView cropImageView;
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 1;
    public static final String USER_ICON_CAMERA_PATH = "/.ants/home/user_icon_camera/";
    private static final int DEFAULT_GUIDE_LINES_VALUES = 0;

    // 缩放后的原头像
    private Bitmap bmResizedImage;
    private int actualWidth;
    private int actualHeight;

    /**
     * 图片缩放比例
     */
    private static int getImageScale(String path) {
        // Doubles the sample size until both decoded sides fall under 720 by 1280; for a 3000x4000
        // image, scales 1, 2 and 4 leave a width of 750 or more, so it returns 8, giving 375x500.
        // The result is always a power of two, as inSampleSize expects.
        int scale = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;// 只解析图片边沿，获取宽高
        BitmapFactory.decodeFile(path, options);
        while (true) {
            if (options.outWidth / scale < IMAGE_MAX_WIDTH
                    && options.outHeight / scale < IMAGE_MAX_HEIGHT) {
                break;
            }
            scale *= 2;
        }
        return scale;
    }

    private void initView() {
        FileInputStream fileInputStream = null;

        cropImageView = findViewById(R.id.UserIconSelectCropImageView);
        cropImageView.setBackgroundColor(getResources().getColor(R.color.black));

        Bitmap sourceBitmap;
        try {
            // Reads strUserIconPath, which onCreate must set first; a missing file throws here and
            // ends the activity with RESULT_CANCELED.
            fileInputStream = new FileInputStream(strUserIconPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inSampleSize = getImageScale(strUserIconPath);
            // 解码原始位图
            sourceBitmap = BitmapFactory.decodeStream(fileInputStream, null,
                    options);

            // A nonzero rotation redraws the bitmap turned by that many degrees, so the later
            // sizing uses the rotated width and height.
            int degree = ImageUtils.getImageRotation(strUserIconPath);
            if (degree != 0) {
                Matrix m = new Matrix();
                m.setRotate(degree); // 旋转angle度
                sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                        sourceBitmap.getWidth(), sourceBitmap.getHeight(), m,
                        true);// 从新生成图片
            }
        } catch (Exception e) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            // Returning is needed because finish does not stop this method; without it the view
            // setup below would still run.
            return;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // decodeStream returns null rather than throwing for data it cannot decode, so a bundled
        // placeholder image is used instead.
        if (null == sourceBitmap) {
            sourceBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.img_camera_pic_def);
        }

        actualWidth = ScreenUtils.getScreenShortSide(this);
        // Keeps the aspect ratio while matching the short-side width: a 375x500 bitmap with a
        // short side of 1080 gives 1080 / 375 * 500 = 1440 pixels tall. The float cast keeps
        // integer division from truncating the ratio.
        actualHeight = (int)((float)actualWidth / sourceBitmap.getWidth() * sourceBitmap
                .getHeight());
        bmResizedImage = BitmapUtil.resizeBitmap(sourceBitmap, actualWidth,
                actualHeight);
        // 设置CropImageView
        cropImageView.setImageBitmap(bmResizedImage);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
        // The crop frame follows the requested output width and height, so scaling the crop to
        // that size later keeps its shape.
        cropImageView.setAspectRatio(mOutputX, mOutputY);
        cropImageView.setGuidelines(DEFAULT_GUIDE_LINES_VALUES);
        // 确定按钮
        Button okButton = findViewById(R.id.btnUserIconSelectUse);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保存剪切后的头像
                saveSelectedUserIcon();
                // saveSelectedUserIcon sets the result first, so finish delivers it to the caller.
                finish();
            }
        });
        // 重新选择按钮
        Button againButton = findViewById(R.id.btnUserIconSelectAgain);
        againButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set on this path, so the caller receives the activity default,
                // RESULT_CANCELED.
                finish();
            }
        });
    }

    private boolean saveScaledBitmap() {
        // 保存剪切后的图像
        Bitmap b = cropImageView.getCroppedImage();
        // scale to the desired size
        b = Bitmap.createScaledBitmap(b, mOutputX, mOutputY, false);
        FileOutputStream fos = null;
        try {
            // strCroppedUserIconPath ends with a slash, so this file matches
            // strCroppedUserIconFullPath returned to the caller; an existing file of that name is
            // deleted before writing.
            File file = new File(strCroppedUserIconPath, strCroppedUserIconName);
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            b.recycle();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here, such as a missing directory, makes saveSelectedUserIcon report
            // RESULT_CANCELED.
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void saveSelectedUserIcon() {
        Intent i = new Intent();
        if (saveScaledBitmap()) {
            i.putExtra("CroppedUserIconPath", strCroppedUserIconFullPath);
            setResult(RESULT_OK, i);
        } else {
            setResult(RESULT_CANCELED, i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_user_icon_select1);

        // 需要处理的图片全路径
        strUserIconPath = getIntent().getStringExtra("UserIconFullPath");
        // 处理后图片大小
        mOutputX = getIntent().getIntExtra("LIVE_CROPPED_IMAGE_WIDTH", 120);
        mOutputY = getIntent().getIntExtra("LIVE_CROPPED_IMAGE_HEIGHT", 120);

        String strTempName = getIntent().getStringExtra("LIVE_CROPPED_IMAGE_NAME");
        // An empty or missing name keeps the current static name, which starts as
        // cropped_user_icon.jpg.
        if (!TextUtils.isEmpty(strTempName)) {
            strCroppedUserIconName = strTempName;
        }

        strCroppedUserIconPath = android.os.Environment.getExternalStorageDirectory()
                .getAbsolutePath() + USER_ICON_CAMERA_PATH;

        strCroppedUserIconFullPath = strCroppedUserIconPath + strCroppedUserIconName;
        initView();
    }
}
