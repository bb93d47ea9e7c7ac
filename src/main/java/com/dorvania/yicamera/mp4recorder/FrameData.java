/*
 * Holds one encoded media packet on its way from the recorder's producer methods to its writer
 * thread: the payload bytes, a timestamp already rebased to the session start, and flags for video
 * or audio and for key frames.
 */
package com.dorvania.yicamera.mp4recorder;

public class FrameData {
	private boolean video = false;
	private boolean iFrame = false;
	private byte[] data;
	private long timestamp;

	/**
	 * @param video 是视频还是音频
	 * @param data
	 * @param timestamp
	 * @param iFrame
	 */
	public FrameData(boolean video, byte[] data, long timestamp, boolean iFrame) {
		this.video = video;
		this.data = data;
		this.timestamp = timestamp;
		this.iFrame = iFrame;
	}

	/**
	 * The recorder uses this form only for audio, so the key-frame flag stays false.
	 */
	public FrameData(boolean video, byte[] data, long timestamp) {
		this.video = video;
		this.data = data;
		this.timestamp = timestamp;
		this.iFrame = false;
	}

	public byte[] getData() {
		return data;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isKeyFrame() {
		return iFrame;
	}

	public boolean isVideo() {
		return video;
	}
}
