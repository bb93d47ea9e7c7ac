/*
 * Backs the camera type picker: a flat list of catalog items is shown as category header rows and
 * device rows, followed by one blank trailing view. getItemViewType maps each position to header
 * (0), device (1) or placeholder (2), onCreateViewHolder builds the matching holder, and
 * onBindViewHolder binds only when item and holder types agree. A device row holds a type and, if
 * it has one, its paired type side by side, and badges a slot whose code matches the last bound
 * camera type read from preferences, only when RegionManager.isChina() is true. A tap on either
 * slot goes to the OnDeviceTypeSelectListener with the DeviceType stored in that slot's tag.
 */
package com.dorvania.yicamera.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceAllType;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.util.CenteredImageSpan;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.util.PreferenceManager;

import java.util.List;

public class CameraTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the application context rather than the one passed in; it serves string lookups,
     * inflation and resources.
     */
    private Context context;
    /**
     * Read once in the constructor; rows compare each type's code to it, so a later change to the
     * preference shows up only in a new adapter.
     */
    private String lastBindType;
    private OnDeviceTypeSelectListener typeSelectListener;
    /**
     * Mixed list of CategoryType and DeviceType entries; a null list still yields the single
     * placeholder item.
     */
    private List<DeviceAllType.CatalogItem> types;

    public class CategoryHeaderViewHolder extends RecyclerView.ViewHolder {
        public View headerView;
        public TextView nameText;

        public CategoryHeaderViewHolder(View view) {
            super(view);
            this.headerView = view;
            this.nameText = view.findViewById(R.id.tvHeadName);
        }

        public void bind(DeviceAllType.CategoryType categoryType) {
            // The tag carries the bound category, so code holding the header view can read back
            // which category it shows.
            this.headerView.setTag(categoryType);
            this.nameText.setText(categoryType.getCatalogRes());
        }
    }

    public class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(View view) {
            super(view);
        }
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        public ImageView cameraImage;
        public FrameLayout cameraLayout;
        public TextView cameraName;
        public ImageView cameraImage2;
        public FrameLayout cameraLayout2;
        public TextView cameraName2;
        public ImageView lastBindIcon;
        public TextView lastBindText;
        public ImageView lastBindIcon2;
        public TextView lastBindText2;

        public DeviceViewHolder(View view) {
            super(view);
            this.cameraLayout = view.findViewById(R.id.flCamera);
            this.cameraImage = view.findViewById(R.id.ivCameraPic);
            this.cameraName = view.findViewById(R.id.tvCameraName);
            this.lastBindIcon = view.findViewById(R.id.ivCameraLastBind);
            this.lastBindText = view.findViewById(R.id.tvCameraLastBind);
            this.cameraLayout2 = view.findViewById(R.id.flCamera2);
            this.cameraImage2 = view.findViewById(R.id.ivCameraPic2);
            this.cameraName2 = view.findViewById(R.id.tvCameraName2);
            this.lastBindIcon2 = view.findViewById(R.id.ivCameraLastBind2);
            this.lastBindText2 = view.findViewById(R.id.tvCameraLastBind2);
        }

        // Each row shows one device type and, if present, its paired type
        public void bind(DeviceAllType.DeviceType type) {
            int resourceId = type.getIconRes();
            this.cameraImage.setImageResource(resourceId);
            // The G2 icon gets a label image after its name: one extra character is appended and
            // the span covers exactly that last character, e.g. a name of length 5 becomes length
            // 6 with the span over 5..6; flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
            if (R.drawable.choose_camera_type_g2 == resourceId) {
                SpannableStringBuilder builder = new SpannableStringBuilder(CameraTypeAdapter.this.context.getString(type.getNameRes()) + "1");
                builder.setSpan(new CenteredImageSpan(CameraTypeAdapter.this.context, R.drawable.choose_camera_type_g2_label, 2), builder.length() - 1, builder.length(), 33);
                this.cameraName.setText(builder);
            }else {
                this.cameraName.setText(type.getNameRes());
            }
            // The badge views are set in both branches on every bind, so a recycled row never
            // keeps the badge of an earlier type.
            if (type.getCode().equals(CameraTypeAdapter.this.lastBindType) && RegionManager.isChina()) {
                this.lastBindIcon.setVisibility(View.VISIBLE);
                this.lastBindText.setVisibility(View.VISIBLE);
            } else {
                this.lastBindIcon.setVisibility(View.GONE);
                this.lastBindText.setVisibility(View.GONE);
            }
            // The click handler reads the type back from the tag at click time, so it reports the
            // type of the latest bind.
            this.cameraLayout.setTag(type);
            this.cameraLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    DeviceAllType.DeviceType deviceType = (DeviceAllType.DeviceType) v.getTag();
                    if (CameraTypeAdapter.this.typeSelectListener != null) {
                        CameraTypeAdapter.this.typeSelectListener.onDeviceTypeSelected(deviceType);
                    }
                }
            });
            // A paired type fills the second slot the same way as the first and then returns
            // early, skipping the blanking code that follows.
            final DeviceAllType.DeviceType pairedDevice = type.getPairedDevice();
            if (pairedDevice != null) {
                resourceId = pairedDevice.getIconRes();
                this.cameraImage2.setImageResource(resourceId);
                if (R.drawable.choose_camera_type_g2 == resourceId) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(CameraTypeAdapter.this.context.getString(pairedDevice.getNameRes()) + "1");
                    builder.setSpan(new CenteredImageSpan(CameraTypeAdapter.this.context, R.drawable.choose_camera_type_g2_label, 2), builder.length() - 1, builder.length(), 33);
                    this.cameraName2.setText(builder);
                } else {
                    this.cameraName2.setText(pairedDevice.getNameRes());
                }
                if (pairedDevice.getCode().equals(CameraTypeAdapter.this.lastBindType) && RegionManager.isChina()) {
                    this.lastBindIcon2.setVisibility(View.VISIBLE);
                    this.lastBindText2.setVisibility(View.VISIBLE);
                } else {
                    this.lastBindIcon2.setVisibility(View.GONE);
                    this.lastBindText2.setVisibility(View.GONE);
                }
                // Made visible explicitly because an earlier bind without a pair may have left
                // these INVISIBLE.
                this.cameraImage2.setVisibility(View.VISIBLE);
                this.cameraName2.setVisibility(View.VISIBLE);
                this.cameraLayout2.setTag(pairedDevice);
                this.cameraLayout2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DeviceAllType.DeviceType deviceType = (DeviceAllType.DeviceType) v.getTag();
                        if (CameraTypeAdapter.this.typeSelectListener != null) {
                            CameraTypeAdapter.this.typeSelectListener.onDeviceTypeSelected(deviceType);
                        }
                    }
                });
                return;
            }
            // No pair: image and name become INVISIBLE so the slot keeps its space, the badge goes
            // GONE, and the tag and click listener are cleared so a tap on the empty slot does
            // nothing.
            this.cameraImage2.setVisibility(View.INVISIBLE);
            this.cameraName2.setVisibility(View.INVISIBLE);
            this.lastBindIcon2.setVisibility(View.GONE);
            this.lastBindText2.setVisibility(View.GONE);
            this.cameraLayout2.setTag(null);
            this.cameraLayout2.setOnClickListener(null);
        }
    }

    public interface OnDeviceTypeSelectListener {
        void onDeviceTypeSelected(DeviceAllType.DeviceType deviceType);
    }

    public CameraTypeAdapter(Context context, List<DeviceAllType.CatalogItem> types) {
        this.context = context.getApplicationContext();
        this.types = types;
        this.lastBindType = PreferenceManager.getInstance().getString("LAST_BIND_CAMERA_TYPE");
    }

    public void setOnTypeSelectListener(OnDeviceTypeSelectListener listener) {
        this.typeSelectListener = listener;
    }

    // One extra trailing item for the blank placeholder view
    public int getItemCount() {
        // One more than the list size, e.g. 5 catalog items give 6 positions with position 5 as
        // the placeholder; a null list gives 1.
        return (this.types == null ? 0 : this.types.size()) + 1;
    }

    // 0: category header, 1: device row, 2: trailing placeholder
    public int getItemViewType(int position) {
        // Any position at or past the end of the list is the placeholder, matching the extra item
        // counted in getItemCount.
        if (this.types == null || position >= this.types.size()) {
            return 2;
        }
        // Anything that is not a CategoryType is treated as a device row.
        return !(((DeviceAllType.CatalogItem) this.types.get(position)) instanceof DeviceAllType.CategoryType) ? 1 : 0;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder has nothing to bind.
        if (this.types == null || position >= this.types.size()) {
            return;
        }
        DeviceAllType.CatalogItem bindItem = (DeviceAllType.CatalogItem) this.types.get(position);
        // Both checks must agree; an item and holder of different kinds are left unbound rather
        // than cast.
        if (bindItem instanceof DeviceAllType.CategoryType && holder instanceof CategoryHeaderViewHolder) {
            ((CategoryHeaderViewHolder) holder).bind((DeviceAllType.CategoryType) bindItem);
        } else if (bindItem instanceof DeviceAllType.DeviceType && holder instanceof DeviceViewHolder) {
            ((DeviceViewHolder) holder).bind((DeviceAllType.DeviceType) bindItem);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            return new CategoryHeaderViewHolder(LayoutInflater.from(this.context).inflate(R.layout.layout_camera_type_select_item_head, viewGroup, false));
        }
        if (viewType == 1) {
            return new DeviceViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_rv_camera_type, viewGroup, false));
        }
        // Blank view whose height is derived from the screen height
        View view = new View(this.context);
        // Height is the screen height minus the height_30dp, height_40dp and height_140dp
        // dimensions; for example, with a 2000 px screen and those resolving to 90, 120 and 420
        // px, the blank view is 1370 px tall.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.screenHeight - this.context.getResources().getDimensionPixelSize(R.dimen.height_30dp) - this.context.getResources().getDimensionPixelSize(R.dimen.height_40dp) - this.context.getResources().getDimensionPixelSize(R.dimen.height_140dp)));
        return new PlaceholderViewHolder(view);
    }
}
