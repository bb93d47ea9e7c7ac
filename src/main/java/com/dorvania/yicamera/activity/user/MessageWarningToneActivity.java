/*
 * Lets the user choose between two message alert tones and hands the choice back to the caller as
 * the activity result. The incoming tone-name extra sets the initial selection: a missing or empty
 * value selects the normal row, and any other value selects the second row. Selecting the second
 * row plays a sound from a SoundPool that is loaded in onCreate and released in onDestroy. The
 * back key and the navigation icon both return the selected tone's display string under the same
 * extra key.
 */
package com.dorvania.yicamera.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;

public class MessageWarningToneActivity extends SimpleBarRootActivity {
    private ImageView normalToneIcon, yiToneIcon;
    private SoundPool soundPool;
    private int soundId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_warning_tone);
        setTitle(R.string.profile_settings_newMsg_yitone);
        LabelLayout normalToneRow = findView(R.id.normalTone);
        LabelLayout yiToneRow = findView(R.id.yiTone);
        normalToneRow.setOnClickListener(this);
        yiToneRow.setOnClickListener(this);
        normalToneIcon = normalToneRow.getIconView();
        yiToneIcon = yiToneRow.getIconView();
        String tone = getIntent().getStringExtra("MESSAGE_WARNING_TONE_NAME");
        if (TextUtils.isEmpty(tone)) {
            normalToneIcon.setSelected(true);
            yiToneIcon.setSelected(false);
        } else {
            normalToneIcon.setSelected(false);
            yiToneIcon.setSelected(true);
        }
        loadRingSound();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseSoundPool();
    }

    @Override
    public void onBackPressed() {
        // The back key is routed through the navigation handler so that the result is set before
        // the screen closes on both paths.
        onNavigationIconClick(null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.normalTone:
                normalToneIcon.setSelected(true);
                yiToneIcon.setSelected(false);
                break;
            case R.id.yiTone:
                normalToneIcon.setSelected(false);
                // Only the second tone gets a preview. Choosing the normal tone plays nothing.
                playTone();
                yiToneIcon.setSelected(true);
                break;
        }
    }

    @Override
    public void onNavigationIconClick(View view) {
        Intent data = new Intent();
        // The result carries a localized display string, not an identifier. The string for the
        // normal tone is returned unless the second row's icon is selected.
        String toneName = getString(R.string.system_follow);
        if (yiToneIcon.isSelected()) {
            toneName = getString(R.string.profile_settings_newMsg_yitone);
        }
        data.putExtra("MESSAGE_WARNING_TONE_NAME", toneName);
        setResult(Activity.RESULT_OK, data);
        super.onNavigationIconClick(view);
    }

    private void loadRingSound() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        // SoundPool loads asynchronously, so soundId is returned before the sound is necessarily
        // ready to play.
        soundId = soundPool.load(this, R.raw.ring_sound, 1);
    }

    private void playTone() {
        if (soundPool != null) {
            soundPool.play(soundId, 1f, 1f, 0, 0, 1f);
        }
    }

    private void releaseSoundPool() {
        if (soundPool != null) {
            soundPool.release();
            // The field is cleared after release, so a later playTone call skips the released
            // pool.
            soundPool = null;
        }
    }
}
