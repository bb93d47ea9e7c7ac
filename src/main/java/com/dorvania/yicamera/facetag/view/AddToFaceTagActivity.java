/*
 * Lets the user pick one of the camera's existing face tags and returns its face id to the caller.
 * onCreate needs the "uid" extra, registers faceTagListener with FaceTagManager and asks it to
 * fetch tags; each delivered tag with a face URL is appended to allFaceTags and, if it matches the
 * keyword in etName, to filteredFaceTags, the list the adapter shows. Typing rebuilds
 * filteredFaceTags from allFaceTags, and tapping a row asks for confirmation before finishing with
 * RESULT_OK and "key_selected_face_id".
 */
package com.dorvania.yicamera.facetag.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.alertsupport.PictureLoader;
import com.dorvania.yicamera.facetag.FaceImage;
import com.dorvania.yicamera.facetag.FaceTag;
import com.dorvania.yicamera.facetag.FaceTagCallback;
import com.dorvania.yicamera.facetag.FaceTagManager;
import com.dorvania.yicamera.facetag.FaceTagPayload;
import com.dorvania.yicamera.soundfile.SimpleRecyclerAdapter2;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.RoundImageView2;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class AddToFaceTagActivity extends SimpleBarRootActivity {

    private String tagUid;

    /**
     * Every listable tag received so far; the search filter rebuilds the shown list from this one.
     */
    private List<FaceTag> allFaceTags = new ArrayList<>();
    /**
     * The same list object backs the adapter, so it is changed in place with clear and add and
     * followed by a notify call rather than replaced.
     */
    private List<FaceTag> filteredFaceTags = new ArrayList<>();
    private RecyclerView recyclerView;

    public class FaceTagViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView2 imageView;
        private TextView nameView;

        public FaceTagViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            imageView = itemView.findViewById(R.id.image);
        }

        /**
         * Called from bindView for each shown row, so the click listener is replaced to confirm
         * for this row's tag.
         */
        public void bind(final FaceTag tag) {
            if (tag == null) return;
            PictureLoader util = new PictureLoader();
            util.loadMessageImage(itemView.getContext(), tag.getFaceurl(), tag.getFacepwd(), tag.generateLocalPath(), imageView, null);
            nameView.setText(tag.getFacename());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tag != null) {
                        getHelper().showConfirmDialog(getString(R.string.add_new_face_tip, tag.facename), new OnDialogButtonClickListener() {
                            @Override
                            public void onDialogLeftBtnClick(SimpleDialog dialog) {

                            }

                            @Override
                            public void onDialogRightBtnClick(SimpleDialog dialog) {
                                Intent intent = new Intent();
                                // Only the face id goes back to the caller; the tag object itself
                                // is not passed.
                                intent.putExtra("key_selected_face_id", tag.getFaceid());
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        });
                    } else {
                        Log.e("AddToFaceTagActivity", "onClick: Item is null ");
                    }
                }
            });
        }
    }

    /**
     * Built as a field initializer over filteredFaceTags, so it holds that list from construction
     * on.
     */
    private SimpleRecyclerAdapter2<FaceTagViewHolder, FaceTag> adapter = new SimpleRecyclerAdapter2<FaceTagViewHolder, FaceTag>(AntsApplication.getInstance(), filteredFaceTags, R.layout.item_facetag) {
        @Override
        public void bindView(FaceTagViewHolder holder, FaceTag item) {
            if (holder != null) {
                holder.bind(item);
            }
        }

        @Override
        public FaceTagViewHolder buildViewHolder(View view) {
            return new FaceTagViewHolder(view);
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addto_facetaglist);
        setTitle(getString(R.string.face_edit_add_exist));

        recyclerView = findViewById(R.id.facetaglist);
        tagUid = getIntent().getStringExtra("uid");
        // Without a uid nothing is fetched and the listener is not registered; the activity closes
        // at once.
        if (TextUtils.isEmpty(tagUid)) {
            Log.e("AddToFaceTagActivity", "onCreate: empty uid");
            finish();
            return;
        }
        EditText etName = findView(com.dorvania.yicamera.yilife.R.id.etName);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                AntsLog.d("AddToFaceTagActivity", "--------------------${}" + s.toString());
                String filterKeyword = s.toString();
                // Matching is a case-sensitive substring test on facename: "An" keeps "Anna" but
                // not "anna"; an empty keyword shows every tag, and tags without a name never
                // match a non-empty keyword.
                filteredFaceTags.clear();
                if (!TextUtils.isEmpty(filterKeyword)) {
                    for (FaceTag tag : allFaceTags) {
                        if (!TextUtils.isEmpty(tag.facename) && tag.facename.contains(filterKeyword)) {
                            filteredFaceTags.add(tag);
                        }
                    }
                } else {
                    filteredFaceTags.addAll(allFaceTags);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));

        // Registered before the fetch is requested and removed again in onDestroy.
        FaceTagManager.getInstance().addListener(faceTagListener);
        FaceTagManager.getInstance().fetchFaceTagsFromRemote(tagUid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FaceTagManager.getInstance().removeListener(faceTagListener);
    }

    private FaceTagCallback faceTagListener = new FaceTagCallback() {
        @Override
        public void onFaceTags(List<FaceTag> faceTags) {
            if (faceTags != null && faceTags.size() > 0) {
                // Reads the current keyword so tags arriving after the user typed are filtered the
                // same way afterTextChanged filters them.
                String keyword = ((EditText) findView(com.dorvania.yicamera.yilife.R.id.etName)).getText().toString();
                for (FaceTag tag : faceTags) {
                    // Tags without a face URL are never listed. Results are appended to allFaceTags
                    // as they arrive, and to the shown list when they match the current keyword.
                    if (!TextUtils.isEmpty(tag.getFaceurl())) {
                        // Each delivery is appended, not swapped in, so the same tag delivered
                        // twice appears twice.
                        allFaceTags.add(tag);
                        if (TextUtils.isEmpty(keyword) || (!TextUtils.isEmpty(tag.facename) && tag.facename.contains(keyword))) {
                            filteredFaceTags.add(tag);
                        }
                    }
                }
            }
            // Notifies even when the delivery is null or empty.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFaceImages(List<FaceImage> faceImages) {

        }

        @Override
        public void onFaceTagPayloads(List<FaceTagPayload> faceTabPayloads) {

        }
    };
}
