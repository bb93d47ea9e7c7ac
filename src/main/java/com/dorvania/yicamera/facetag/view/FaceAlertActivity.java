/*
 * Shows one face tag's name and picture and loads the alerts recorded for that face. The face id
 * comes from the "key_face_id" extra (default -1) and is looked up in FaceTagManager; if no tag is
 * found the activity finishes. Each onResume fetches the alerts again and replaces the contents of
 * alerts on the main thread.
 */
package com.dorvania.yicamera.facetag.view;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.alert.Alert;
import com.dorvania.yicamera.alertsupport.PictureLoader;
import com.dorvania.yicamera.facetag.FaceTag;
import com.dorvania.yicamera.facetag.FaceTagManager;
import com.uber.autodispose.AutoDispose;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.RoundImageView2;
import com.syvolin.base.view.StickyGridHeadersGridView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class FaceAlertActivity extends SimpleBarRootActivity {


    private RoundImageView2 tagImage;
    private TextView tagName;
    private FaceTag faceTag;

    /**
     * Cleared and refilled on each successful load, so it holds only the latest result.
     */
    private ArrayList<Alert> alerts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facetag_alert);
        StickyGridHeadersGridView gridView = findViewById(R.id.photoGridView);
        tagImage = findViewById(R.id.tagimage);
        tagName = findViewById(R.id.tagname);
        long faceId = getIntent().getLongExtra("key_face_id", -1);
        faceTag = FaceTagManager.getInstance().getFaceTagById(faceId);
        if (faceTag == null) {
            Log.e("FaceAlertActivity", "onCreate: cannot find face tag with id " + faceId);
            finish();
            return;
        }
        bindFaceTag();
    }

    private void bindFaceTag() {
        tagName.setText(faceTag.getFacename());
        PictureLoader util = new PictureLoader();
        util.loadMessageImage(this, faceTag.getFaceurl(), faceTag.getFacepwd(), faceTag.getLocalPath(), tagImage, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAlerts();
    }

    private void loadAlerts() {
        // Results are observed on the main thread and the subscription is tied to this activity's
        // scope provider through AutoDispose; failures are only logged and leave alerts unchanged.
        FaceTagManager.getInstance().getAlertsForFace(faceTag.getFaceid())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new Consumer<List<Alert>>() {
                    @Override
                    public void accept(List<Alert> e) throws Exception {
                        alerts.clear();
                        alerts.addAll(e);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        Log.e("FaceAlertActivity", "loadAlerts: failed to load alerts", t);
                    }
                });
    }
}
