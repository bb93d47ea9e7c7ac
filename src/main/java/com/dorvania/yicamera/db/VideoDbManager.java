package com.dorvania.yicamera.db;

import com.dorvania.yicamera.bean.VideoInfo;

import java.util.List;

/**
 * Lazily created singleton holding one shared VideoDao reference.
 */
public class VideoDbManager {
    private static VideoDbManager instance;
    private static VideoDao videoDao;

    private VideoDbManager() {

    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized VideoDbManager getInstance() {
        if (instance == null) {
            instance = new VideoDbManager();
        }
        return instance;
    }

    public synchronized VideoDao getVideoDao() {
        return videoDao;
    }

    public class VideoDao {
        public List<VideoInfo> queryVideos(Boolean ascending) {
            throw null;
        }

        public VideoInfo queryVideo(String uid, String fileName) {
            throw null;
        }

        public void addVideo(VideoInfo info) {
            throw null;
        }

        public void addVideos(List<VideoInfo> infos) {
            throw null;
        }

        public void deleteVideo(String uid, String fileName){
            throw null;
        }
    }

}
