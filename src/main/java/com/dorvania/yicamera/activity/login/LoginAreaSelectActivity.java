/*
 * Lets the user confirm or change the login region, then sends them to a China or an international
 * login screen. On create it first shows any dialog the launching intent asks for. initView then
 * binds the views, inflates a popup holding a region list backed by AreaAdapter, and sets the
 * region label from RegionManager. Two launched screens can also change the label: a country
 * picker (request 5004) and, after camera permission is granted, a QR scan screen (request 5003);
 * onActivityResult re-reads RegionManager for both. selectedIndex is shared by onItemClick and the
 * adapter, which highlights the row at that index.
 */
package com.dorvania.yicamera.activity.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.CountrySelectActivity;
import com.dorvania.yicamera.activity.camera.connection.AppVersionQRCodeScanActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.base.util.permission.PermissionListener;
import com.syvolin.base.view.CalendarPopupWindow;

import java.util.List;
import java.util.Locale;

/**
 * @description 国家地区选择界面
 */

public class LoginAreaSelectActivity extends SimpleBarRootActivity implements AdapterView.OnItemClickListener {
    /**
     * Row that AreaAdapter highlights; it starts at getCurrentRegionIndex() and onItemClick
     * replaces it with the tapped position.
     */
    private int selectedIndex; // area select index
    /**
     * Loaded from R.array.login_country_name; its length is the row count, and list positions
     * index straight into it.
     */
    private String[] countryNames; // country names
    private TextView currentAreaText; // selected area text
    private TextView tipsText; // tips text
    private Button continueButton; // continue button
    private CalendarPopupWindow popupWindow;
    private View popupView;
    private AreaAdapter adapter;
    private ListView areaList;
    private LinearLayout areaSelectLayout;
    /**
     * isChineseLocale fills this on its first call, and later calls reuse it rather than reading
     * the configuration again.
     */
    private Locale locale; // current locale
    /**
     * Only CAMERA is requested, before the QR scan screen is opened.
     */
    private String[] permissions = new String[]{Manifest.permission.CAMERA};//权限组

    /**
     * On grant, opens the QR scan screen with INTENT_FROM 1 under request code 5003, which
     * onActivityResult handles; on denial nothing happens, so the tap on the tips text has no
     * visible effect.
     */
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onPermissionGranted(int requestCode) {
            Intent intent = new Intent(LoginAreaSelectActivity.this, AppVersionQRCodeScanActivity.class);
            intent.putExtra("INTENT_FROM", 1);
            startActivityForResult(intent, 5003);
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> perms) {
        }
    };

    /**
     * Wraps the given view in a full-screen, focusable popup that uses the popAlertAnimation
     * style. The touch listener returns false, so it consumes nothing and touches still get the
     * view's normal handling.
     */
    private CalendarPopupWindow createPopupWindow(View view) {
        CalendarPopupWindow popupWindow = new CalendarPopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.popAlertAnimation);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });
        return popupWindow;
    }

    /**
     * Maps the RegionManager region to a position in the country-name array, checking in this
     * order: isUsa 0, isIsrael 1, isKorea 2, isTaiwan 3, isEurope 4, isJapan 6, isSea 5. A region
     * that none of these checks match falls back to 0. The adapter compares this index with row
     * positions to place the last-login label, so the values must follow the order of
     * R.array.login_country_name.
     */
    private int getCurrentRegionIndex() {
        int index = 0;
        if (RegionManager.isUsa())
            index = 0;
        else if (RegionManager.isIsrael())
            index = 1;
        else if (RegionManager.isKorea())
            index = 2;
        else if (RegionManager.isTaiwan())
            index = 3;
        else if (RegionManager.isEurope())
            index = 4;
        else if (RegionManager.isJapan())
            index = 6;
        else if (RegionManager.isSea())
            index = 5;
        return index;
    }

    /**
     * True only for language zh together with country CN; a zh locale from another country, such
     * as zh-TW, gives false, and the English region name is shown.
     */
    private boolean isChineseLocale() {
        if (locale == null) {
            locale = getResources().getConfiguration().locale;
            return "CN".equals(locale.getCountry()) && locale.getLanguage().equals(new Locale("zh").getLanguage());
        } else {
            return "CN".equals(locale.getCountry()) && locale.getLanguage().equals(new Locale("zh").getLanguage());
        }
    }

    /**
     * 处理启动本界面时Intent带来的提示信息
     */
    private void handleIntentMessages() {
        // The two extras are exclusive: when the deletion extra is present, the password extra is
        // not checked. An empty account name shows no dialog. An error code below 0 also shows
        // none, and -1 is what getIntExtra returns when the extra is missing or not an int.
        Intent intent = getIntent();
        //删除账号成功
        if (intent.hasExtra("user_account_delete_success")) {
            String account = intent.getStringExtra("user_account_delete_success");
            if (!TextUtils.isEmpty(account)) {
                getHelper().showFullDialog(null,
                        String.format(getString(R.string.account_hint_deleteSuccessful), account),
                        1,
                        getString(R.string.ok),
                        false,
                        null);
            }
            //用户密码被修改
        } else if (intent.hasExtra("userPasswordError")) {
            final int errCode = getIntent().getIntExtra("userPasswordError", -1);
            if (errCode > -1) {
                getHelper().showLogoutHintDialog(getString(R.string.account_logout_hint), errCode, 1, false, null);
            }
        }
    }

    /**
     * Must run after setContentView, because findView searches the activity layout; the list and
     * the tips text come from the inflated popup view instead.
     */
    private void initView() {
        selectedIndex = getCurrentRegionIndex();
        countryNames = getResources().getStringArray(R.array.login_country_name);
        popupView = LayoutInflater.from(this).inflate(R.layout.login_area_select_popupwindow, null);
        popupWindow = createPopupWindow(popupView);
        adapter = new AreaAdapter(this);
        currentAreaText = findView(R.id.tvCurrentSelectArea);
        findView(R.id.horizontalLine);
        areaSelectLayout = findView(R.id.llAreaSelect);
        continueButton = findView(R.id.btnAreaSelectContinue);
        areaList = popupView.findViewById(R.id.areaList);
        tipsText = popupView.findViewById(R.id.tvAreaSelectTips);
        areaList.setAdapter(adapter);
        areaList.setOnItemClickListener(this);
        tipsText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 设置下划线
        // Shows the current region's Chinese or English name, chosen by isChineseLocale, which
        // also caches the locale on this first call.
        currentAreaText.setText(isChineseLocale() ? RegionManager.getCurrentLocale().chinese : RegionManager.getCurrentLocale().english);
        areaSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the country picker under request code 5004; onActivityResult refreshes the
                // label when it returns RESULT_OK.
                Intent intent = new Intent(getBaseContext(), CountrySelectActivity.class);
                //进入选择国家
                startActivityForResult(intent, 5004);
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RegionManager.isChina() picks the next screen, and the reported event carries
                // the current region code. finish() removes this screen from the back stack, so
                // Back from the login screen does not return here.
                Intent intent = new Intent(LoginAreaSelectActivity.this, RegionManager.isChina() ? LoginPlatformActivity.class : LoginPlatformInternationalActivity.class);
                startActivity(intent);
                StatisticHelper.reportUnusedEvent(LoginAreaSelectActivity.this, RegionManager.getCurrentLocale().code);
                finish();
            }
        });
        tipsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests CAMERA under request code 105; once it is granted, permissionCallback
                // opens the scan screen.
                PermissionHelper.forActivity(LoginAreaSelectActivity.this).requestPermissions(this, 105, permissionCallback, permissions);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes re-read RegionManager instead of the returned intent, so the label
        // shows whatever region is current after the launched screen. Other request codes and
        // cancelled results leave the label unchanged.
        if (requestCode == 5003 && resultCode == RESULT_OK) {
            currentAreaText.setText(isChineseLocale() ? RegionManager.getCurrentLocale().chinese : RegionManager.getCurrentLocale().english);
        } else if(requestCode == 5004 && resultCode == RESULT_OK){
            currentAreaText.setText(isChineseLocale() ? RegionManager.getCurrentLocale().chinese : RegionManager.getCurrentLocale().english);
        }

    }

    /**
     * handleIntentMessages uses only getIntent and getHelper, so it can run before initView;
     * initView must come after setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_select);
        hideNavigationIcon(true);
        handleIntentMessages();
        setBaseLineTitleBarColor(getResources().getColor(R.color.white));
        initView();
    }

    /**
     * Closes the popup, moves selectedIndex and shows the tapped name from countryNames; this
     * method does not touch RegionManager.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        popupWindow.dismiss();
        selectedIndex = position;
        currentAreaText.setText(countryNames[position]);
    }

    /**
     * Row views cached in each row's tag, so a recycled row skips findViewById. areaTextColors
     * keeps the layout's original text colors, so a row that was greyed while unselected can be
     * restored once it becomes the selected row.
     */
    private final class AreaItemHolder {
        public TextView areaText;
        public ColorStateList areaTextColors;
        public TextView lastLoginText;
        public ImageView arrowImage;
    }

    /**
     * One row per countryNames entry; an item's id is its position.
     */
    private final class AreaAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public AreaAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return countryNames.length;
        }

        @Override
        public Object getItem(int position) {
            return countryNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AreaItemHolder holder;
            String areaName = countryNames[position];
            View view = convertView;
            // A new row is inflated and gets a fresh holder, while a recycled row reuses the
            // holder in its tag, so the Huawei height change is applied once per inflated row.
            if (convertView == null) {
                holder = new AreaItemHolder();
                view = inflater.inflate(R.layout.login_area_item, null);
                holder.areaText = (TextView) view.findViewById(R.id.tvItemArea);
                holder.areaTextColors = holder.areaText.getTextColors();
                if (ScreenUtils.isHuawei()) {
                    RelativeLayout.LayoutParams areaTextParams = (RelativeLayout.LayoutParams) holder.areaText.getLayoutParams();
                    // On Huawei devices the row text gets a fixed height of 40dp, converted to
                    // pixels.
                    areaTextParams.height = ScreenUtils.dpToPx(40.0F);
                    holder.areaText.setLayoutParams(areaTextParams);
                }
                holder.arrowImage = (ImageView) view.findViewById(R.id.itemSelectedArrow);
                holder.lastLoginText = (TextView) view.findViewById(R.id.last_login_tv);
                view.setTag(holder);
            } else {
                holder = (AreaItemHolder) view.getTag();
            }
            holder.areaText.setText(areaName);
            // The selected row gets its original colors and a visible arrow. Other rows get
            // black40 text and an INVISIBLE arrow, which still reserves its space in the layout.
            if (selectedIndex == position) {
                holder.areaText.setTextColor(holder.areaTextColors);
                holder.arrowImage.setVisibility(View.VISIBLE);
            } else {
                holder.areaText.setTextColor(getResources().getColor(R.color.black40));
                holder.arrowImage.setVisibility(View.INVISIBLE);
            }
            // The last-login label shows only on the row at the current RegionManager index, and
            // only when LoginSelectedCountry holds a non-empty value. For example, with region
            // Korea and a saved value, row 2 shows it. The preference is read again each time a
            // row is bound.
            boolean lastLoginCountry = !TextUtils.isEmpty(PreferenceManager.getInstance().getStringWithDefault("LoginSelectedCountry", ""));
            holder.lastLoginText.setVisibility(getCurrentRegionIndex() == position && lastLoginCountry ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }
}
