/*
 * Lists local audio files from the media store, plays a preview of the tapped one and returns the
 * selection to the caller when the user leaves. The shared MediaPlayer goes through reset,
 * setDataSource and prepareAsync on each tap, and onPrepared starts playback. clickPosotion and
 * each item's encoded flag together track the single selected row.
 */
package com.dorvania.yicamera.activity.album;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.bean.AudioInfo;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.DividerItemDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioSelectActivity extends SimpleBarRootActivity implements BaseRecyclerAdapter.ItemClickListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{

    private RecyclerView recyclerView;
    private BaseRecyclerAdapter adapter;
    private TextView tvEmpty;
    private List<AudioInfo> audioInfoList = new ArrayList<>();
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Position of the selected row in audioInfoList, or -1 when nothing is selected.
     */
    private int clickPosotion = -1;

    private String formatPeriod(long period) {
        // Takes seconds and returns hours, minutes and seconds; e.g. 3725 gives 01:02:05. Hours
        // are not wrapped at 24.
        int hour = (int) (period / 3600);
        long second = period % 3600;
        return String.format("%02d:%02d:%02d", hour, (int) (second / 60), (int) (second % 60));
    }


    private void stopMediaPlayer() {
        // Reset returns the player to its idle state, which setDataSource requires before each new
        // file.
        mediaPlayer.reset();
    }

    private void playAudio(String path) {
        try {
            mediaPlayer.setDataSource(path);
            // Preparation is asynchronous; playback starts in onPrepared. A failed data source is
            // only logged.
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void getAllLocalAudio() {
        // Reads every external audio entry, sorted by title key.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Audio.Media.TITLE_KEY);
        if (cursor == null) return;
        if (cursor.getCount() == 0) { cursor.close(); return; }
        while (cursor.moveToNext()) {
            AudioInfo audioInfo = new AudioInfo();
            audioInfo.size =  cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
            audioInfo.name =  cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            audioInfo.duration =  cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            audioInfo.filePath =  cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            // The channel field receives the media store's is-music column value.
            audioInfo.channel = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));

            // Rows that fail the format check are dropped and never shown.
            if(audioInfo.isSupportedFormat()) {
                audioInfoList.add(audioInfo);
            }
        }
        cursor.close();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (clickPosotion != -1 && clickPosotion < audioInfoList.size()) {
            // Returns the selected item only when the position is still within the list; with no
            // selection the result is still OK but carries no extra.
            intent.putExtra("extra", audioInfoList.get(clickPosotion));
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.timelapse_selectMusicLocal);
        setContentView(R.layout.activity_audio_select);
        recyclerView = findView(com.syvolin.babycam.R.id.recyclerView);
        tvEmpty = findView(R.id.tvEmpty);
        (adapter = new BaseRecyclerAdapter(R.layout.item_audio_select) {
            @Override
            public void bindItem(SparseViewHolder holder, int position) {
                AudioInfo audioInfo = audioInfoList.get(position);
                holder.getTextView(R.id.tvAudioName).setText(audioInfo.name);
                // The encoded flag drives the selected-state icon of each row.
                holder.getImageView(R.id.ivSelect).setSelected(audioInfo.encoded);
                holder.getTextView(R.id.tvAudioDuration).setText(formatPeriod(audioInfo.duration/1000));
            }

            @Override
            public int getItemCount() {
                // Toggles the empty-state view as a side effect of each count query.
                if (audioInfoList.size() == 0) {
                    tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    tvEmpty.setVisibility(View.GONE);
                }
                return audioInfoList.size();
            }
        }).setOnItemClickListener(this);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(AudioSelectActivity.this, getResources().getColor(R.color.line_color)));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        getAllLocalAudio();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Always stops the current preview first, whichever row is tapped.
        stopMediaPlayer();
        // Tapping the selected row again clears its selection and leaves playback stopped.
        if (clickPosotion == position) {
            AudioInfo audioInfo = audioInfoList.get(position);
            if (audioInfo != null) {
                audioInfo.encoded = false;
                adapter.notifyItemChanged(position);
            }
            clickPosotion = -1;
            return;
        }
        if (clickPosotion != -1)
            audioInfoList.get(clickPosotion).encoded = false;
        AudioInfo audioInfo = audioInfoList.get(position);
        audioInfo.encoded = true;
        clickPosotion = position;
        playAudio(audioInfo.filePath);
        // Refreshes every row because both the old and the new row changed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNavigationIconClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stops playback whenever the screen pauses; any error is only logged.
            mediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player; it cannot be used after this.
        mediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

}
