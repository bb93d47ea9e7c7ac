/*
 * Contract for an entry in a video list: type, path, localized title and subtitle, status and
 * flags, identity comparison, resolution and size, timestamp, list index, and the key
 * VideoDownloadTask uses to decrypt downloads.
 */
package com.syvolin.yiplayer;

import android.content.Context;
import android.util.Pair;

public interface VideoItem {
    //视频类型
    int getType();
    void setType(int type);

    //视频路径
    String getPath();

    //视频名称
    String getTitle(Context context);

    //title的副标题
    String getSubtitle(Context context);

    //status状态
    void setStatus(int status);
    int getStatus();
    //是否可用
    boolean isEnabled();
    //是否正在播放的item
    boolean isPlaying();
    //是否被选中
    boolean isSelected();
    //判断与给定的item是否相同
    boolean isSameItem(VideoItem videoItem);

    //分辨率
    Pair<String, String> getResolution();
    int getWidth();
    int getHeight();

    //时间戳
    long getPosition();

    //加密key，用于解密下载的数据
    String getKey();

    //列表中的位置
    int getIndex();
}
