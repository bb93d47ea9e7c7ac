/*
 * Shows a two-pane device type picker: a category column on the left and, on the right, one flat
 * list of category headers and device types, with the two kept in step in both directions. Tapping
 * a category scrolls the device list by a pixel distance estimated from fixed row heights;
 * dragging the list re-highlights the category whose header sticks at the top. Picking a device
 * type is routed by its bind approach to the pairing flow, a gateway tutorial or a web page. A
 * camera-permission-gated QR scan entry fades out as the app bar collapses, while a matching
 * toolbar icon fades in. Any Snapshot event on the RxBus closes the screen.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.n10.bind.GatewayBindTutorialActivity;
import com.dorvania.yicamera.adapter.CameraTypeAdapter;
import com.dorvania.yicamera.adapter.CategoryMenuAdapter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceAllType;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.kami_h5.KamiH5Activity;
import com.dorvania.yicamera.m.a.StickyItemDecoration;
import com.dorvania.yicamera.util.ScreenUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.syvolin.base.RxBus;
import com.syvolin.base.model.Snapshot;
import com.syvolin.base.util.permission.PermissionHelper;
import com.syvolin.base.util.permission.PermissionListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

@Route(path = "/camera/type_select")
public class CameraTypeSelectActivity extends CameraConnectionRootActivity {
    private RecyclerView categoryRecyclerView, cameraTypeRecyclerView;
    /**
     * Mixed list of header rows (CategoryType) and device rows (DeviceType); indexes here are the
     * adapter positions of the right-hand list, because the same list is handed to
     * CameraTypeAdapter.
     */
    private List<DeviceAllType.CatalogItem> listItems;
    Disposable subscription;
    private List<DeviceAllType.CategoryMenu> categoryMenus;
    private CategoryMenuAdapter categoryAdapter;
    private CameraTypeAdapter deviceAdapter;
    /**
     * Scroll targets are estimated, not measured: every header row is assumed to be height_40dp
     * and every device row height_140dp, so changing those layouts makes category taps land off
     * target.
     */
    private int deviceItemHeight = 0, categoryItemHeight = 0;
    private AppBarLayout appBarLayout;
    private int scanLayoutHeight = 0;
    private LinearLayout scanLayout;
    /**
     * Index into categoryMenus of the highlighted tab; tapping the tab at this index again does
     * nothing.
     */
    private int selectedCategoryIndex = 0;
    private String[] permissions = {Manifest.permission.CAMERA};
    /**
     * Set true only once the user starts a drag and reset on a category tap, so the animated
     * scroll that follows a tap does not re-highlight each category whose header passes the top.
     */
    private boolean userScrolled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_type_select);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));
        setTitle(R.string.pairing_step_selectDevice02);
        initData();
        initView();
        subscribeFinishEvent();
    }


    private void initData() {

        listItems = DeviceAllType.Companion.getCategoryItems();
        categoryMenus = DeviceAllType.Companion.getAllCategoryMenus();

        for (DeviceAllType.CategoryMenu tabBean : categoryMenus) {
            tabBean.setSelected(false);
        }
        // The first tab starts highlighted to match the list opening at its top; categoryMenus
        // must hold at least one entry or get(0) throws.
        categoryMenus.get(0).setSelected(true);
        deviceItemHeight = (int) getResources().getDimensionPixelSize(R.dimen.height_140dp);
        categoryItemHeight = (int) getResources().getDimensionPixelSize(R.dimen.height_40dp);
    }

    private boolean isMiSelectEnabled() {
        // Only user type "1" counts; getUserInfo() must return non-null user info here.
        if (UserManager.getInstance().getUserInfo().getUserType().equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * 选中设备后逻辑处理
     */
    private void onDeviceTypeSelected(DeviceAllType.DeviceType bean) {
        if (bean!=null) {

            // Bind approach 0 starts Wi-Fi pairing with general search off, 1 opens the gateway
            // tutorial, 2 opens a web page keyed by the type code, and 3 opens the guide page; any
            // other value leaves the screen as it is.
            switch (DeviceInfo.getBindApproach(bean.getCode())) {
                case 0:
                    startConnection(bean.getModel(), bean.getCode(), false);
                    break;
                case 1:
                    openGatewayBindTutorial();
                    break;
                case 2:
                    openKamiWithUid(bean.getCode());
                    break;
                case 3:
                    openKamiGuide();
                    break;
            }
        }
    }

    private void subscribeFinishEvent() {
        // Kept so onDestroy can dispose it; delivery is switched to the main thread because
        // finish() is called from the consumer.
        subscription = RxBus.getInstance().toObservable(Snapshot.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Snapshot>() {
                    @Override
                    public void accept(Snapshot event) throws Exception {
                        finish();
                    }
                });
    }


    private void startConnection(String cameraTypeName, String thridType, boolean generalSearch) {
        // The chosen code and search flag go into static FirmwareCompat fields, so they outlive
        // this activity once it finishes below.
        FirmwareCompat.productKey = thridType;
        FirmwareCompat.enabled = generalSearch;

        if (RegionManager.isChina() && isMiSelectEnabled()) {
            StatisticHelper.reportResultEventText(CameraTypeSelectActivity.this, "MiSelectCamera", cameraTypeName);
        } else {
            StatisticHelper.reportResultEventText(CameraTypeSelectActivity.this, "YiSelectCamera", cameraTypeName);
        }

        // Code w102 gets the charging step first, h30 and h30ga get PreConnectActivity, and every
        // other code goes straight to WaitConnectionActivity; productKey must be non-null or
        // equals() throws.
        if (FirmwareCompat.productKey.equals("w102")) {
            toActivity(ChargeConnectionActivity.class);
        } else if (FirmwareCompat.productKey.equals("h30") || FirmwareCompat.productKey.equals("h30ga")) {
            toActivity(PreConnectActivity.class);
        } else {
            toActivity(WaitConnectionActivity.class);
        }
        // Finishing here removes the picker from the back stack of the pairing flow.
        finish();
    }


    private void initView() {
        addMenu(R.id.save, R.drawable.ic_qrcode_scan_small);
        cameraTypeRecyclerView = findView(R.id.rvCameraType);
        cameraTypeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // When the sticky header changes after a user drag, the tab whose type has the same
        // catalog resource as the item at that position is highlighted and its index stored; all
        // other tabs are cleared.
        StickyItemDecoration stickyItemDecoration = new StickyItemDecoration(new StickyItemDecoration.OnStickyChangeListener() {
            @Override
            public void onStickyChanged(int position) {
                if (userScrolled) {
                    DeviceAllType.CatalogItem item = listItems.get(position);
                    for (DeviceAllType.CategoryMenu categoryMenu : categoryMenus) {
                        if (item.getCatalogRes() == categoryMenu.getType().getCatalogRes()) {
                            categoryMenu.setSelected(true);
                            selectedCategoryIndex = categoryMenus.indexOf(categoryMenu);
                        } else {
                            categoryMenu.setSelected(false);
                        }
                    }
                    categoryAdapter.notifyDataSetChanged();
                }

            }
        });
        cameraTypeRecyclerView.addItemDecoration(stickyItemDecoration);
        cameraTypeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolled = true;
                }
            }
        });

        deviceAdapter = new CameraTypeAdapter(this, listItems);
        deviceAdapter.setOnTypeSelectListener(this::onDeviceTypeSelected);
        cameraTypeRecyclerView.setAdapter(deviceAdapter);


        //种类选择
        categoryRecyclerView = findView(R.id.rvCategoryType);
        //设置种类导航栏宽度
        ViewGroup.LayoutParams typeRecyclerViewParams = new LinearLayout.LayoutParams(ScreenUtils.screenWidth * 110 / 375, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The category column is 110/375 of the screen width with integer division, e.g. 1080 ×
        // 110 / 375 = 316 px.
        categoryRecyclerView.setLayoutParams(typeRecyclerViewParams);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        categoryAdapter = new CategoryMenuAdapter(categoryMenus);
        categoryAdapter.setOnItemClickListener((view, position) -> {
            onCategorySelected(view, position);

        });
        categoryRecyclerView.setAdapter(categoryAdapter);

        findView(R.id.ivCameraTypeQrcode).setOnClickListener(this);
        findView(R.id.tvCameraTypeQrScan).setOnClickListener(this);
        scanLayout = findViewById(R.id.llScan);
        scanLayout.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Height is read once after the first layout and the listener removes
                        // itself, so later size changes are not picked up; until then
                        // scanLayoutHeight is 0, and the alpha below falls back to 1.
                        scanLayoutHeight = scanLayout.getHeight();
                        scanLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        CoordinatorLayout coordinatorLayout = findViewById(com.syvolin.cloud.R.id.coordinatorLayout);
        appBarLayout = findViewById(com.syvolin.cloud.R.id.app_bar_layout);
        // 添加 AppBarLayout 滑动监听
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Offset is 0 when fully expanded and goes negative as the bar collapses; alpha =
            // (offset + h) / h, e.g. h = 200 and offset = -50 give 0.75 for the scan layout, 0.25
            // for the toolbar icon, and the icon is enabled because alpha < 1.
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // 当offset等于0时说明AppBarLayout处于完全展开状态
                float alpha = 0 == scanLayoutHeight ? 1.0f :
                        (offset + scanLayoutHeight) * 1.0f / scanLayoutHeight;
                // 设置扫一扫布局
                scanLayout.setAlpha(alpha);

                // 设置toolbar菜单
                getMenu(R.id.save).setAlpha(1 - alpha);
                getMenu(R.id.save).setEnabled(alpha < 1);
            }
        });
    }

    /**
     * Estimates how far the device list has scrolled: sums assumed row heights for every item
     * before the last visible one, then subtracts that view's top. E.g. header, device, device
     * above position 3, with 40 and 140 px rows: 320 px; if that view's top is 120, the result is
     * 200. Heights are summed only when lastPosition lies within listItems.
     */
    public int getCategoryScrollOffset() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) cameraTypeRecyclerView.getLayoutManager();

        int lastPosition = layoutManager.findLastVisibleItemPosition();

        View lastView = layoutManager.findViewByPosition(lastPosition);

        int offset = 0;

        for (int i = 0; i <= lastPosition - 1; i++) {
            if (lastPosition <= listItems.size() - 1) {
                DeviceAllType.CatalogItem item = listItems.get(i);

                if (item instanceof DeviceAllType.CategoryType) {
                    offset += categoryItemHeight;
                } else if (item instanceof DeviceAllType.DeviceType) {
                    offset += deviceItemHeight;
                }
            }
        }

        int categoryScrollOffset = offset - lastView.getTop();
        return categoryScrollOffset;
    }


    /**
     * Target position is the summed height of every row before the first item sharing the tab's
     * catalog resource; the list scrolls by that target minus the current estimate. E.g. target
     * 1000 and current 200 scroll by 800. If no item matches, the target is the height of the
     * whole list.
     */
    public void onCategorySelected(View v, int position) {
        if (selectedCategoryIndex != position) {
            // Cleared first so the sticky listener ignores headers passing during the animated
            // scroll this method starts.
            userScrolled = false;
            resetAppBarOffset();

            if (categoryMenus != null && !categoryMenus.isEmpty()) {
                for (DeviceAllType.CategoryMenu categoryTab : categoryMenus) {
                    categoryTab.setSelected(false);
                }
                DeviceAllType.CategoryMenu categoryTab = categoryMenus.get(position);
                categoryTab.setSelected(true);
                categoryAdapter.notifyDataSetChanged();

                int offset = 0;
                for (DeviceAllType.CatalogItem item : listItems) {
                    if (item.getCatalogRes() == categoryTab.getType().getCatalogRes()) {
                        break;
                    }

                    if (item instanceof DeviceAllType.CategoryType) {
                        offset += categoryItemHeight;
                    } else if (item instanceof DeviceAllType.DeviceType) {
                        offset += deviceItemHeight;
                    }
                }

                int categoryScrollOffset = getCategoryScrollOffset();

                cameraTypeRecyclerView.smoothScrollBy(0, offset - categoryScrollOffset);
            }

            // Stored even when categoryMenus is empty and no scroll happened.
            selectedCategoryIndex = position;
        }
    }

    /**
     * 重置一下布局
     */
    public void resetAppBarOffset() {

        // Collapses the app bar by the measured scan layout height through its
        // AppBarLayout.Behavior; it returns silently when the layout params are not
        // CoordinatorLayout ones or the behavior is of another type.
        ViewGroup.LayoutParams params = appBarLayout.getLayoutParams();

        if (params == null ||
                !(params instanceof CoordinatorLayout.LayoutParams)) {
            return;
        }

        CoordinatorLayout.Behavior rawBehavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();

        if (rawBehavior == null || !(rawBehavior instanceof AppBarLayout.Behavior)) {
            return;
        }

        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) rawBehavior;

        if (behavior != null) {
            behavior.setTopAndBottomOffset(-scanLayoutHeight);
        }
    }

    /**
     * Toolbar menu taps are sent to onClick, so the R.id.save scan icon starts the same permission
     * request as the in-page scan views.
     */
    @Override
    public void onMenuItemClick(View v) {
        super.onMenuItemClick(v);
        onClick(v);
    }

    @Override
    public void onNavigationIconClick(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the QR scanner started in permissionCallback; only a RESULT_OK from it
        // closes this picker.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes the picker directly.
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    public void onClick(View v) {
        // All three scan entry points ask for the CAMERA permission under request code 103; the
        // scanner opens only from the granted callback.
        if (v.getId() == R.id.tvCameraTypeQrScan || v.getId() == R.id.ivCameraTypeQrcode || v.getId() == R.id.save) {
            PermissionHelper.forActivity(this)
                    .requestPermissions(this, 103, permissionCallback, permissions);

        }
    }

    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onPermissionGranted(int requestCode) {
            // Started with request code 1, which onActivityResult matches; INTENT_FROM is set to 2
            // for the scanner. A denial does nothing.
            Intent intent = new Intent(CameraTypeSelectActivity.this, AppVersionQRCodeScanActivity.class);
            intent.putExtra("INTENT_FROM", 2);
            startActivityForResult(intent, 1);
            StatisticHelper.reportYiEventSuccess(CameraTypeSelectActivity.this, YiEvent.BindTypeQRCodeScan);
        }

        @Override
        public void onPermissionsDenied(int requestCode, List<String> deniedPermissions) {
        }
    };

    /**
     * With no shared device, the no-gateway page opens. With shared devices and underfilled
     * shares, the bind page opens for a placeholder DeviceInfo with model w10. Otherwise the page
     * from getMuchW10Page opens with no device.
     */
    private void openKamiGuide() {
        if (DeviceManager.getDeviceManager().hasSharedDevice()) {
            if (DeviceManager.getDeviceManager().hasUnderfilledShares()) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.uid = "UID";
                deviceInfo.deviceModel = "w10";
                KamiH5Activity.Companion companion = KamiH5Activity.Companion;
                companion.start(this, deviceInfo, companion.getWDeviceBindPage());
            } else {
                KamiH5Activity.Companion companion = KamiH5Activity.Companion;
                companion.start(this, null, companion.getMuchW10Page());
            }
        } else {
            KamiH5Activity.Companion companion = KamiH5Activity.Companion;
            companion.start(this, null, companion.getNoGatewayPage());
        }
    }

    /**
     * The argument is the device type code and becomes deviceModel, while uid holds the literal
     * "UID"; without a shared device the no-gateway page opens instead.
     */
    private void openKamiWithUid(String uid) {
        if (DeviceManager.getDeviceManager().hasSharedDevice()) {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.uid = "UID";
            deviceInfo.deviceModel = uid;
            KamiH5Activity.Companion companion = KamiH5Activity.Companion;
            companion.start(this, deviceInfo, companion.getQrcodePage());
        } else {
            KamiH5Activity.Companion companion = KamiH5Activity.Companion;
            companion.start(this, null, companion.getNoGatewayPage());
        }
    }

    private void openGatewayBindTutorial() {
        toActivity(GatewayBindTutorialActivity.class);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pageDuration comes from the base activity and is reported on every pause, not only when
        // leaving the screen.
        StatisticHelper.reportYiEventDuration(this, YiEvent.PageCameraTypeSelect, pageDuration);
    }

}
