package com.syvolin.cloud.newCloud.media;

import android.content.Context;
import android.view.View;
import android.widget.TableLayout;

import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Debug panel over the video: a table with the player's last prepare and seek times. The panel
 * is the given table, which CloudVideoView shows or hides on a double tap.
 */
public class InfoHud {
    private final MediaInfoTableHelper tableHelper;
    private final HudViewHolder hudViewHolder;
    private final View prepareRow;
    private final View seekRow;
    private IMediaPlayer mediaPlayer;

    public InfoHud(Context context, TableLayout tableLayout) {
        tableHelper = new MediaInfoTableHelper(context, tableLayout);
        hudViewHolder = new HudViewHolder(tableLayout);
        prepareRow = tableHelper.addDefaultRow("prepare", "");
        seekRow = tableHelper.addDefaultRow("seek", "");
    }

    public void setMediaPlayer(IMediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void setPrepareDuration(long durationMs) {
        tableHelper.updateValue(prepareRow, formatMs(durationMs));
    }

    public void setSeekDuration(long durationMs) {
        tableHelper.updateValue(seekRow, formatMs(durationMs));
    }

    public HudViewHolder getHudViewHolder() {
        return hudViewHolder;
    }

    private static String formatMs(long durationMs) {
        return String.format(Locale.US, "%d ms", durationMs);
    }

    public static final class HudViewHolder {
        public final View panel;

        HudViewHolder(View panel) {
            this.panel = panel;
        }
    }
}
