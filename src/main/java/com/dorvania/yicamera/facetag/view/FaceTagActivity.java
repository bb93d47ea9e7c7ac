/*
 * Lets the user name a detected face as a new tag, rename or delete an existing tag, or attach the
 * face image to a tag already saved, all for one camera identified by the "uid" extra. onCreate
 * reads the intent extras into the shared fields faceTag, faceImage, alertId and camera, and
 * initView picks the screen mode from which of faceImage and faceTag are set. Creating, appending
 * and deleting each call FaceTagManager, rebuild and upload the feature package for the camera,
 * push the tags to the device through syncFaceTagsToDevice, then set a result and finish; renaming
 * only updates the tag and syncs. Every FaceTagManager result is observed on the main thread and
 * bound to the activity scope through AutoDispose.
 */
package com.dorvania.yicamera.facetag.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.album.FaceViewerActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.facetag.FaceImage;
import com.dorvania.yicamera.facetag.FaceTag;
import com.dorvania.yicamera.facetag.FaceTagManager;
import com.dorvania.yicamera.alertsupport.PictureLoader;
import com.dorvania.yicamera.util.ImageLoader;
import com.bumptech.glide.request.RequestOptions;
import com.uber.autodispose.AutoDispose;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.RoundImageView2;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.List;

/**
 * Handles its own clicks and the alert switch changes, so onClick and onSwitchChanged are the
 * entry points for every user action after initView has wired the views.
 */
public class FaceTagActivity extends BaseActivity implements View.OnClickListener, zjSwitch.OnSwitchChangedListener {
    private static final String TAG = "FaceTagActivity";
    private TextView titleView;
    private TextView cancelView;
    private TextView saveView;
    private RoundImageView2 faceView;
    private TextView faceNameView;

    private EditText tagNameEdit;

    private TextView addToExistView;
    private TextView deleteTagView;
    private zjSwitch notificationSwitch;
    /**
     * Id of the tag chosen in AddToFaceTagActivity; it is read again inside the append callback in
     * onActivityResult.
     */
    private long selectedFaceId;

    /**
     * Null while the shown face has no tag yet, and that null is what sends saveFaceTag down the
     * creation path and makes initView show "add to existing" instead of "delete".
     */
    private FaceTag faceTag;

    /**
     * Alert id from the intent, copied into each new or appended tag so the tag stays linked to
     * the alert the face came from.
     */
    private String alertId;

    /**
     * Detected face with its image, feature and info file paths; when set, its local image is
     * shown and its files are packed into the feature package on save.
     */
    private FaceImage faceImage;

    private String uid;

    /**
     * Stays null when no device matches uid, and then syncFaceTagsToDevice does nothing.
     */
    private AntsCamera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facetag);

        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        // The device lookup by uid decides whether a camera handle exists for pushing tag changes
        // to the device.
        DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (deviceInfo != null) {
            camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        }

        // Read first so that a face image extra, handled next, takes precedence over it.
        if (intent.hasExtra("key_face_tag")) {
            faceTag = (FaceTag) intent.getSerializableExtra("key_face_tag");
        }
        if (intent.hasExtra("key_face_image")) {
            faceImage = (FaceImage) intent.getSerializableExtra("key_face_image");
            if (faceImage != null) {
                // When both extras are present, the passed tag is replaced by the tag found for
                // the image; if none is found faceTag becomes null and the screen switches to
                // creation mode.
                faceTag = FaceTagManager.getInstance().getFaceTagByImage(faceImage);
            }
        }

        alertId = getIntent().getStringExtra("key_alert_id");

        initView();
    }

    private void deleteFaceTag() {
        showLoading();
        // Sign the request with the account credentials, leaving the listed fields out
        faceTag.calcHmacWithoutArgs(UserManager.getInstance().getUserInfo().getUserId(), UserManager.getInstance().getUserInfo().getToken() + "&" + UserManager.getInstance().getUserInfo().getTokenSecret(),
                "faceurl", "facepwd", "localPath", "uid", "facename", "alertid", "facetag", "facealertswitch");
        // The Boolean reports whether the server-side delete succeeded; only on true is the face's
        // feature removed locally and the package re-uploaded, and removeFaceFeature runs before
        // uploadFeaturePackageForUid so the uploaded package no longer holds this face.
        FaceTagManager.getInstance().deleteFaceTag(faceTag).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean shouldUploadZip) throws Exception {
                        if (shouldUploadZip) {
                            // Refreshes the alert items from the manager after the delete has been
                            // accepted.
                            FaceTagManager.getInstance().fetchAlertItems();
                            FaceTagManager.getInstance().removeFaceFeature(faceTag.faceid);
                            FaceTagManager.getInstance().uploadFeaturePackageForUid(uid).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider())).subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean success) throws Exception {
                                    dismissLoading();
                                    if (success) {
                                        // The device is synced only after the package upload
                                        // succeeded, so it never receives a tag list ahead of the
                                        // matching feature data.
                                        syncFaceTagsToDevice();
                                        getHelper().showMessage(R.string.album_delete_success);
                                        Intent intent = new Intent();
                                        // The caller learns through key_face_delete that the tag
                                        // is gone rather than edited.
                                        intent.putExtra("key_face_delete", true);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    } else {
                                        getHelper().showMessage(R.string.album_delete_fail);
                                    }

                                }
                            });
                        } else {
                            dismissLoading();
                            getHelper().showMessage(R.string.album_delete_fail);
                        }
                    }
                });
    }

    private boolean isFaceTagListFull() {
        List<FaceTag> faceTagList = FaceTagManager.getInstance().loadFaceTags();
        // A null list counts as not full; with 20 stored tags, size 20 >= 20 makes the list full
        // and no 21st tag can be created.
        boolean isListFull = faceTagList != null && faceTagList.size() >= 20;

        if (isListFull) {
            // Both dialog buttons do nothing, so the dialog only informs the user and the caller
            // stops on the returned flag.
            getHelper().showConfirmDialog(R.string.face_edit_save_full_pop, new OnDialogButtonClickListener() {
                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                }
            });
        }
        return isListFull;
    }

    private void saveFaceTag() {
        if (faceTag == null) {
            // The 20-tag limit is checked only when creating; renaming an existing tag never hits
            // it.
            if (isFaceTagListFull()) {
                return;
            }
            // Trimming means "  Ann " is saved as "Ann" and a name of only spaces counts as empty
            // and shows the enter-name tip.
            String newFaceName = tagNameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(newFaceName)) {
                getHelper().showMessage(R.string.face_please_enter_name_tip);
                return;
            } else if (FaceTagManager.getInstance().hasFaceName(newFaceName)) {
                getHelper().showMessage(R.string.face_edit_conflict_name_pop);
                return;
            }
            // The new tag keeps the local image path and, when a face image is present, its
            // directory as facetag, so both the tag and its image stay tied to this camera.
            final FaceTag newTag = new FaceTag(newFaceName, uid);
            newTag.setLocalImage(faceImage.imagePath);
            newTag.setAlertid(alertId);
            if (faceImage != null) {
                newTag.setFacetag(faceImage.directory);
            }
            // New tags are always stored with alerts on, whatever the switch shows.
            newTag.facealertswitch = 1;

            showLoading();
            FaceTagManager.getInstance().createFaceTag(faceImage.imagePath, newTag)
                    .onErrorReturn(new Function<Throwable, Long>() {
                        @Override
                        public Long apply(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            // -1 marks a failed creation
                            return -1L;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider()))
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long faceId) throws Exception {
                            // The boxed Long is unboxed for the comparison, so the stored -1L
                            // sentinel is matched by value.
                            if (faceId != -1) {
                                newTag.setFaceid(faceId);

                                // The face's feature, image and info files are registered under
                                // the id the server returned before the upload, so the uploaded
                                // package contains the new face.
                                FaceTagManager.getInstance().addFaceFeatureAndPackUp(faceId, faceImage.featurePath, faceImage.imagePath, faceImage.infoPath);

                                FaceTagManager.getInstance().uploadFeaturePackageForUid(uid).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider())).subscribe(new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean success) throws Exception {
                                        dismissLoading();
                                        if (success) {
                                            getHelper().showMessage(R.string.save_success);
                                            syncFaceTagsToDevice();
                                            Intent resultIntent = new Intent();
                                            // The caller receives the new face id under
                                            // key_face_id, the same key used by the edit and
                                            // append paths.
                                            resultIntent.putExtra("key_face_id", newTag.faceid);
                                            setResult(Activity.RESULT_OK, resultIntent);
                                            finish();
                                        } else {
                                            getHelper().showMessage(R.string.save_failed);
                                        }
                                    }
                                });
                            } else {
                                dismissLoading();
                                getHelper().showMessage(R.string.save_failed);
                                // Logged in addition to the toast so a failed creation can be told
                                // apart from a failed upload.
                                Log.e(TAG, "saveFaceTag: createFaceTag failed");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Covers errors that still reach the subscriber after onErrorReturn,
                            // closing the loading state and reporting failure.
                            throwable.printStackTrace();
                            dismissLoading();
                            getHelper().showMessage(R.string.save_failed);
                        }
                    });
        } else { // an existing face tag is being edited
            // Same trim and empty-name rule as for a new tag.
            String newFaceName = tagNameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(newFaceName)) {
                getHelper().showMessage(R.string.face_please_enter_name_tip);
                return;
            }

            // Duplicate check for a rename gets the edited tag as well as the new name.
            if (FaceTagManager.getInstance().isFaceNameDuplicated(faceTag, newFaceName)) {
                getHelper().showMessage(R.string.face_edit_conflict_name_pop);
                return;
            }
            // The uid of this screen and alert flag 1 are written into the tag before the update,
            // so any switch change made through onSwitchChanged is replaced by 1 here.
            faceTag.uid = uid;
            faceTag.setFacename(newFaceName);
            faceTag.facealertswitch = 1;
            showLoading();
            // A rename only updates the tag record; no feature package is rebuilt or uploaded
            // because the face data is unchanged.
            FaceTagManager.getInstance().updateFaceTag(faceTag).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider()))
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean success) throws Exception {
                            dismissLoading();
                            if (success) {
                                syncFaceTagsToDevice();
                                Intent resultIntent = new Intent();
                                // faceTag is already known to be non-null in this branch, so the
                                // result always carries the face id.
                                if (faceTag != null) {
                                    resultIntent.putExtra("key_face_id", faceTag.faceid);
                                }
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                                // The success message is requested right after finish() is called.
                                getHelper().showMessage(R.string.save_success);
                            } else {
                                getHelper().showMessage(R.string.save_failed);
                            }
                        }
                    });
        }
    }

    /**
     * Pushes the current face tags to the device, and only when onCreate found a camera for uid.
     */
    private void syncFaceTagsToDevice() {
        if (camera != null) {
            // The connection with a fresh nonce is set up before the sync command is sent on it.
            camera.connectWithUpdateNonce();
            camera.getCommandHelper().syncDoorBellFaceTag(null);
        }
    }

    private void openAddToExist() {
        Intent intent = new Intent(this, AddToFaceTagActivity.class);
        intent.putExtra("uid", uid);
        // The selected tag comes back in onActivityResult under key_selected_face_id.
        startActivityForResult(intent, 1022);
    }

    private void openFaceViewer() {
        // Opens the viewer only when there is something to show, passing whichever of the image
        // and the tag exist along with uid.
        if (faceTag != null || faceImage != null) {
            Intent intent = new Intent(this, FaceViewerActivity.class);
            if (faceImage != null) {
                intent.putExtra("key_face_image", faceImage);
            }
            if (faceTag != null) {
                intent.putExtra("key_face_tag", faceTag);
            }
            intent.putExtra("uid", uid);
            startActivity(intent);
        }
    }

    private void initView() {
        titleView = findViewById(R.id.title);
        cancelView = findViewById(R.id.cancel);
        saveView = findViewById(R.id.save);
        faceView = findViewById(R.id.face);
        faceNameView = findViewById(R.id.facename);

        tagNameEdit = findViewById(R.id.tagname);
        tagNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        addToExistView = findViewById(R.id.addToExist);
        deleteTagView = findViewById(R.id.deleteTag);
        // Underlines the "add to existing" text by setting the paint flags of that view.
        addToExistView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        notificationSwitch = findViewById(R.id.notification_switch);
        notificationSwitch.setOnSwitchChangedListener(this);

        cancelView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        faceView.setOnClickListener(this);
        addToExistView.setOnClickListener(this);
        deleteTagView.setOnClickListener(this);

        // Three modes: image with tag edits the tag, image without tag creates one or adds to an
        // existing tag, and no image edits a tag shown from its remote picture.
        if (faceImage != null) {
            if (faceTag != null) {
                deleteTagView.setVisibility(View.VISIBLE);
                addToExistView.setVisibility(View.GONE);
                titleView.setText(R.string.video_clip_title);
                faceNameView.setText(faceTag.facename);
                tagNameEdit.setText(faceTag.facename);
                notificationSwitch.setChecked(faceTag.facealertswitch == 1);
            } else {
                deleteTagView.setVisibility(View.GONE);
                addToExistView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.face_edit_title);
                faceNameView.setText(R.string.face_edit_name);
            }
            // The local face image is loaded center-cropped, with a default picture shown until it
            // arrives.
            ImageLoader.displayWithOptions(this, faceImage.imagePath, faceView, new RequestOptions()
                    .placeholder(R.drawable.img_camera_pic_def)
                    .centerCrop(), null);
        } else {
            // This branch reads faceTag directly, so a caller that passes no face image must pass
            // a face tag.
            deleteTagView.setVisibility(View.VISIBLE);
            addToExistView.setVisibility(View.GONE);
            titleView.setText(R.string.video_clip_title);
            faceNameView.setText(faceTag.facename);
            tagNameEdit.setText(faceTag.facename);
            notificationSwitch.setChecked(faceTag.facealertswitch == 1);

            PictureLoader loader = new PictureLoader(false);
            // Without a local image the picture is loaded from the tag's faceurl, using its
            // facepwd and its generated local path.
            loader.loadMessageImage(this, faceTag.faceurl, faceTag.getFacepwd(), faceTag.generateLocalPath(), faceView, null);
        }
    }

    // Adds the current face image to the face tag picked in AddToFaceTagActivity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so any RESULT_OK reply carrying key_selected_face_id
        // starts the append.
        if (resultCode == Activity.RESULT_OK) {
            // -1 is the default when the reply holds no selection, and then nothing happens.
            selectedFaceId = data.getLongExtra("key_selected_face_id", -1);
            if (selectedFaceId != -1) {
                showLoading();
                // A fresh tag replaces faceTag, carrying only alertId, the image directory, the
                // chosen face id and uid, so later switch changes apply to this new object.
                faceTag = new FaceTag();
                faceTag.setAlertid(alertId);
                if (faceImage != null) {
                    faceTag.setFacetag(faceImage.directory);
                }
                faceTag.setFaceid(selectedFaceId);
                faceTag.uid = uid;

                // The chosen tag's alert setting is copied over so that appending a face does not
                // change it; if the tag is not found the field is left at the new tag's default.
                final FaceTag faceTagById = FaceTagManager.getInstance().getFaceTagById(selectedFaceId);
                if (faceTagById != null) {
                    faceTag.facealertswitch = faceTagById.facealertswitch;
                }

                // As in creation, an append error becomes -1 and is handled by the faceId check
                // below.
                FaceTagManager.getInstance().appendFaceTag(faceImage.imagePath, faceTag)
                        .onErrorReturn(new Function<Throwable, Long>() {
                            @Override
                            public Long apply(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                                return -1L;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider()))
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long faceId) throws Exception {
                                if (faceId != -1) {
                                    // The feature is stored under selectedFaceId, the tag picked
                                    // by the user, not under the id returned by appendFaceTag.
                                    FaceTagManager.getInstance().addFaceFeatureAndPackUp(selectedFaceId,
                                            faceImage.featurePath, faceImage.imagePath, faceImage.infoPath);

                                    FaceTagManager.getInstance().uploadFeaturePackageForUid(uid).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider())).subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean success) throws Exception {
                                            dismissLoading();
                                            if (success) {
                                                syncFaceTagsToDevice();
                                                getHelper().showMessage(R.string.save_success);
                                                Intent resultIntent = new Intent();
                                                // faceTag.faceid was set from selectedFaceId, so the
                                                // caller gets the id of the tag the face was added
                                                // to.
                                                resultIntent.putExtra("key_face_id", faceTag.faceid);
                                                setResult(Activity.RESULT_OK, resultIntent);
                                                finish();
                                            } else {
                                                getHelper().showMessage(R.string.save_failed);
                                            }
                                        }
                                    });
                                } else {
                                    dismissLoading();
                                    getHelper().showMessage(R.string.save_failed);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {

                            }
                        });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each clickable view id maps to one action; other ids are ignored.
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.save:
                saveFaceTag();
                break;
            case R.id.face:
                openFaceViewer();
                break;
            case R.id.addToExist:
                openAddToExist();
                break;
            case R.id.deleteTag:
                deleteFaceTag();
                break;
        }
    }

    @Override
    public void onSwitchChanged(zjSwitch switchButton, boolean isChecked) {
        AntsLog.d(TAG, "--------- onSwitchChanged = " + isChecked);
        if (faceTag != null) {
            // Only changes the in-memory tag; nothing is sent until a save, and with no tag yet
            // the change has no effect.
            faceTag.facealertswitch = isChecked ? 1 : 0;
        }
    }
}
