/*
 * Shows a two-column grid of store tiles fetched from the cloud service and opens a tapped store's
 * page in an in-app web screen. onViewCreated builds the list and adapter first and then calls
 * loadStores, which needs connectFailLayout and adapter to exist already. The server reply is
 * parsed into StoreItem objects kept in the stores list. The adapter reads that list for its
 * count, its images and its click targets. A request failure reveals the connection-failure
 * layout, while a reply without a success code or without data only hides the loading indicator.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.api.CloudApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.h5.H5Activity;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.view.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreFragment extends BaseUiFragment implements View.OnClickListener {
    private BaseRecyclerAdapter adapter;
    private RelativeLayout connectFailLayout;
    /**
     * Shared by the adapter and the load callback; only a successful, non-empty reply replaces its
     * contents.
     */
    private List<StoreItem> stores = new ArrayList<StoreItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupStoreList(view);
        loadStores();
    }

    /**
     * Sizes follow the screen width: on a 1080 px screen the side margins are 43 px (4%) and the
     * item spacing is 14 px (1.3%, cut down from 14.04). The RecyclerView must sit in a
     * RelativeLayout, because its layout params are cast to that type.
     */
    private void setupGridSpacing(RecyclerView recyclerView) {
        double horizontalMargin = 0.04;
        int pms = (int) (horizontalMargin * ScreenUtils.screenWidth);
        double pmd = 0.013 * ScreenUtils.screenWidth;
        GridSpacingItemDecoration gridSpacingItemDecoration = new GridSpacingItemDecoration(2, (int) pmd, false);
        recyclerView.addItemDecoration(gridSpacingItemDecoration);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        layoutParams.leftMargin = pms;
        layoutParams.rightMargin = pms;
        recyclerView.setLayoutParams(layoutParams);
    }

    private void resizeStoreImage(View view) {
        // The image height is 45.3% of the screen width, whatever the column width, so a 1080 px
        // screen gives 489 px.
        int imageHeight = (int) (ScreenUtils.screenWidth * 0.453);
        ImageView ivStore = view.findViewById(R.id.store_iv);
        RelativeLayout.LayoutParams ivStoreLayoutParam = (RelativeLayout.LayoutParams) ivStore.getLayoutParams();
        ivStoreLayoutParam.height = imageHeight;
        ivStore.setLayoutParams(ivStoreLayoutParam);
    }

    /**
     * The country code from RegionManager is sent to the server as the store category.
     */
    private String getStoreCategory() {
        return RegionManager.getCountryCode();
    }

    private void setupStoreList(View view) {
        connectFailLayout = findView(R.id.connect_fail_rl);
        findView(R.id.back_iv).setOnClickListener(this);
        RecyclerView recyclerStores = view.findViewById(R.id.store_rv);
        recyclerStores.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        setupGridSpacing(recyclerStores);
        // onCreateViewHolder is overridden so each newly inflated tile gets its image height set
        // once; recycled tiles keep that height.
        adapter = new BaseRecyclerAdapter(R.layout.store_item) {
            @Override
            public SparseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.store_item, viewGroup, false);
                resizeStoreImage(v);
                return new SparseViewHolder(v);
            }

            @Override
            public int getItemCount() {
                return stores.size();
            }

            @Override
            public void bindItem(SparseViewHolder holder, int position) {
                ImageView ivStore = holder.getImageView(R.id.store_iv);
                String avatarUrl = stores.get(position).iconUrl;
                // A missing iconUrl key is read by optString as an empty string, so no image load
                // starts.
                if (!TextUtils.isEmpty(avatarUrl)) {
                    ImageLoader.displayCenterCrop(getActivity(), avatarUrl, ivStore, R.drawable.default_store_bg);
                }
            }
        };
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String url = stores.get(position).mallUrl;
                // A store without a mallUrl ignores taps and reports no click statistic.
                if (!TextUtils.isEmpty(url)) {
                    StatisticHelper.reportStoreShopClick(getActivity(), stores.get(position).id, url, stores.get(position).name);
                    H5Activity.openUrl(getActivity(), url);
                }

            }
        });
        recyclerStores.setAdapter(adapter);
    }

    /**
     * Public, so it can be run again, for example after a failure; it hides the failure layout
     * before each request.
     */
    public void loadStores() {
        showLoading();
        connectFailLayout.setVisibility(View.GONE);
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // The request uses the current user's token and secret, and the user name as its first
        // argument.
        CloudApi cloudApi = new CloudApi(userInfo.loadToken(), userInfo.getTokenSecret());
        cloudApi.getMallInfo(userInfo.getUserName(), getStoreCategory(), new SessionCallback() {
            @Override
            public void handleSuccess(int responseCode, JSONObject jsonObject) {
                int code = jsonObject.optInt("code", -1);
                // A missing code is read as -1, and any code other than the success code falls to
                // the last else, which leaves the list untouched.
                if (code == Response.getSuccessCode()) {
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    // Only a non-empty data array replaces the list, so an empty reply keeps the
                    // previous stores on screen.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        stores.clear();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject json = jsonArray.optJSONObject(j);
                            StoreItem item = new StoreItem();
                            item.id = json.optString("id");
                            json.optString("createdTime");
                            item.iconUrl = json.optString("iconUrl");
                            item.mallUrl = json.optString("mallUrl");
                            item.name = json.optString("name");
                            json.optString("createdTime");
                            stores.add(item);
                        }
                        dismissLoading();
                        connectFailLayout.setVisibility(View.GONE);
                        // A full refresh, because the whole list was rebuilt.
                        adapter.notifyDataSetChanged();
                    } else {
                        dismissLoading();
                    }
                } else {
                    dismissLoading();
                }

            }

            @Override
            public void handleFailure(int statusCode, String msg) {
                dismissLoading();
                // Only request failures reach this callback and show the failure layout.
                connectFailLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back closes the whole host activity, not just this fragment.
            case R.id.back_iv:
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * Holds four string fields copied from each data entry; missing keys become empty strings.
     */
    private class StoreItem {
        String id;
        String name;
        String iconUrl;
        String mallUrl;
    }
}
