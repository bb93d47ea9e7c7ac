package glnk.client;

/**
 * Owns one DataChannel and its JNIDataAdapter. After release() both fields are null, so any later
 * call throws NullPointerException.
 */
public final class GlnkChannel {

	private DataChannel mChannel = null;
	private JNIDataAdapter dataAdapter = null;
	

	
	/**
	 * Both objects are built on the calling thread. The adapter posts connection events to this
	 * thread's Looper, or to the main Looper if the thread has none.
	 */
	public GlnkChannel(IDataSourceForJava dsImpl) {
		this.mChannel = new DataChannel(GlnkClient.getInstance(), 608714);
		this.dataAdapter = new JNIDataAdapter(dsImpl,this.mChannel);
	}

	public void release() {
		this.mChannel.release();
		this.dataAdapter.release();
		this.mChannel = null;
		this.dataAdapter = null;
	}

	public int searchRemoteFile(int year, int month,int day, int h1, int m1, int h2, int m2){
		return this.mChannel.searchRemoteFile(year, month, day, h1, m1, h2, m2);
	}
	
	/**
	 * 发送语音数据。
	 * @param type 数据类型
	 * @param data 二进制流
	 */
	public int sendAudioData(int type, byte[] data) {
		return this.mChannel.sendAudioData(type, data);
	}
	
	/*
	 * 发送直通设备的语音数据。
	 * 
	 * @param headerData 数据头 
	 * @param audioData 音频数据
	 */
	public int sendAudioDataByManu(byte[] headerData, byte[] audioData) {
		return this.mChannel.sendAudioDataByManu(headerData, audioData);
	}

	/**
	 * 发送数据给设备端。
	 * 
	 * @param data
	 *            待发送的命令
	 */
	public int sendData(byte[] data) {
		return this.mChannel.sendData(data);
	}
	
	public int sendData(int type, byte[] data){
		return this.mChannel.sendData(type, data);
	}
	
	/**
	 * 发送配置数据给设备端。
	 * 
	 * @param data
	 *            待发送的数据
	 */
	public int sendManuData(byte[] data) {
		return this.mChannel.sendManuData(data);
	}

	/**
	 * 发送控制焦距命令。
	 * @param cmd 控制命令
	 * @param speed 表示转动速度
	 */
	public int sendPTZCmd(int cmd, int speed) {
		return this.mChannel.sendPTZCmd(cmd, speed);
	}
	
	/**
	 * 启动对讲请求
	 */
	public int startTalking(){
		// This class sends talk command 1 to start and 2 to stop, and no other values.
		return this.mChannel.sendTalkCmd(1);
	}
	
	/**
	 * 结束对讲
	 */
	public int stopTalking(){
		return this.mChannel.sendTalkCmd(2);
	}

	/**
	 * 设置登录用户与密码鉴权方式。
	 * @param mode 鉴权方式
	 */
	public void setAuthMode(int mode) {
		this.mChannel.setAuthMode(mode);
	}
	
	/**
	 * 设置通道登录相关的信息。
	 * @param GID 数字GID
	 * @param user 用户名
	 * @param passwd 密码
	 * @param subdev 子设备
	 * @param authType 鉴权类型
	 * @param authData 鉴权相关数据
	 */
	public int setMetaData(String GID, String user, String passwd, int subdev, int authType, int authData) {
		return this.mChannel.setMetaData(GID, user, passwd, subdev, authType, authData);
	}

	/**
	 * 设置通道连接允许模式的变更
	 * @param enable false 为不允许，true表示允许模式变更。
	 */
	public void setModeChangeable(boolean enable) {
		this.mChannel.setModeChangeable(enable);
	}

	/**
	 * 设置自动连接模式。
	 * @param enable 为true时表示自动重连，false表示不自动重连
	 */
	public void setReconnectable(boolean enable) {
		this.mChannel.setReconnectable(enable);
	}
	
	/**
	 * 启动通道连接
	 */
	public int start(){
		return this.mChannel.start();
	}
	
	public void stop(){
		this.mChannel.stop();
	}

}
