/*
 * Runs full-duplex audio with echo cancellation: open creates a microphone recorder and a speaker
 * track, and start3 launches a capture thread and a playback thread. Far-end bytes from
 * writeFarEnd queue in farBuffer; the playback thread plays them in fixed blocks and copies each
 * played block, or silence once playback has begun, into outBuffer as the echo reference. The
 * capture thread passes each mic block, with a reference block when one is queued, to the echo
 * canceller and queues it in micBuffer for read. Calls go open, start3, read and writeFarEnd, then
 * close2.
 */
package jni;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** 录音、播放并做回声消除 */
public class AecRecorder
{
	final String		tag = AecRecorder.class.getSimpleName();
	Activity			activity = null;
	AudioTrack			playbackTrack = null;
	AudioRecord			recordTrack = null;
	EchoCanceller		echoCanceller = new EchoCanceller();
	
	/**
	 * Set by open and cleared by close2; both worker loops and the retry loop in writeFarEnd poll
	 * it from other threads, hence volatile.
	 */
	volatile boolean	running = false;
	Thread				captureThread = null, playbackThread = null;
	boolean				playing = false;
	boolean				aecRestart = false;
	/**
	 * Set by the playback thread once far-end audio has been played; from then on the capture
	 * thread expects a reference block in outBuffer for each mic block.
	 */
	volatile boolean	farEndActive = false;
	public int		    sampleRate = 8000;
	int					channels = 1;
	/**
	 * Block size in bytes for both worker threads and every echo-canceller run; open raises it to
	 * at least 1024.
	 */
	int					minByteLen = EchoCanceller.getOnceRunMinByteLen();
	RingBuffer			micBuffer = new RingBuffer();
	RingBuffer			farBuffer = new RingBuffer();
	RingBuffer			outBuffer = new RingBuffer();
	int					aecGrade = 4;

    /**16K*16Bit下取样为8K*16Bit
     * @param _16Kdata          16K*16Bit数据
     * @param _16KiOffset       _16Kdata数组的偏移量
     * @param _16KiLen          _16Kdata数组的数据长度
     * @param _8Kdata           存放8K*16Bit
     * @param _8KiOffset        _8Kdata数组的偏移量
     * @param _8KiLen           _8Kdata数组的需要的大小，=(_16KiLen/2)
     * @return 写入_8Kdata的字节数
     * @throws Exception 参数不合法时
     */
    public static int downsample16To8(
            byte[] _16Kdata,
            int _16KiOffset,
            int _16KiLen,
            byte[] _8Kdata,
            int _8KiOffset,
            int _8KiLen
    ) throws Exception
    {
        if(_16Kdata==null||_8Kdata==null)
            throw new Exception("_16Kdata==null||_8Kdata==null");
        if(_16KiOffset<0||_8KiOffset<0)
            throw new Exception("_16KiOffset<0||_8KiOffset<0");
        if(_16KiLen<=0||_8KiLen<=0)
            throw new Exception("_16KiLen<=0||_8KiLen<=0");
        if(_16KiLen%2==1)
            throw new Exception("_16KiLen%2==1");
        if(_8KiLen<(_16KiLen/2))
            throw new Exception("_8KiLen<(_16KiLen/2)");

        if((_16KiLen+_16KiOffset)>_16Kdata.length)
            throw new Exception("(_16KiOffset+_16KiLen)>_16Kdata.length");
        if((_8KiLen+_8KiOffset)>_8Kdata.length)
            throw new Exception("(_8KiOffset+_8KiLen)>_8Kdata.length");

        // i_16Kpos counts 16-bit samples and steps by two, keeping every other sample with its two
        // bytes in their original order; for _16KiLen=8 (four samples), samples 0 and 2 become
        // output samples 0 and 1 and 4 is returned.
        for(int i_8Kpos=0, i_16Kpos=0; i_16Kpos<(_16KiLen/2); i_16Kpos+=2, i_8Kpos++)
        {
            _8Kdata[_8KiOffset+i_8Kpos*2] = _16Kdata[_16KiOffset+i_16Kpos*2];
            _8Kdata[_8KiOffset+i_8Kpos*2+1] = _16Kdata[_16KiOffset+i_16Kpos*2+1];
        }
        return _16KiLen/2;
    }

    /**8K*16Bit上采样为16K*16Bit
     * @param _8Kdata           8K*16Bit数据
     * @param _8KiOffset        _8Kdata数组的偏移量
     * @param _8KiLen           _8Kdata数组的需要的大小
     * @param _16Kdata          存放16K*16Bit数据
     * @param _16KiOffset       _16Kdata数组的偏移量
     * @param _16KiLen          _16Kdata数组的需要的大小，=(_8KiLen*2)
     * @return 写入_16Kdata的字节数
     * @throws Exception 参数不合法时
     */
    public static int upsample8To16(
        byte[] _8Kdata,
        int _8KiOffset,
        int _8KiLen,
        byte[] _16Kdata,
        int _16KiOffset,
        int _16KiLen
    ) throws Exception
    {
        if(_16Kdata==null||_8Kdata==null)
            throw new Exception("_16Kdata==null||_8Kdata==null");
        if(_16KiOffset<0||_8KiOffset<0)
            throw new Exception("_16KiOffset<0||_8KiOffset<0");
        if(_16KiLen<=0||_8KiLen<=0)
            throw new Exception("_16KiLen<=0||_8KiLen<=0");
        if(_8KiLen%2==1)
            throw new Exception("_8KiLen%2==1");
        if(_16KiLen<(_8KiLen*2))
            throw new Exception("_16KiLen<(_8KiLen*2)");

        if((_16KiLen+_16KiOffset)>_16Kdata.length)
            throw new Exception("(_16KiOffset+_16KiLen)>_16Kdata.length");
        if((_8KiLen+_8KiOffset)>_8Kdata.length)
            throw new Exception("(_8KiOffset+_8KiLen)>_8Kdata.length");

        //每个8K采样写两次
        for(int i_16Kpos=0, i_8Kpos=0; i_8Kpos<(_8KiLen/2); i_16Kpos++, i_8Kpos++)
        {
            // For _8KiLen=4 (two samples), output bytes 0 to 3 hold sample 0 twice and bytes 4 to
            // 7 hold sample 1 twice, and 8 is returned.
            _16Kdata[_16KiOffset+i_16Kpos*4] = _8Kdata[_8KiOffset+i_8Kpos*2];
            _16Kdata[_16KiOffset+i_16Kpos*4+1] = _8Kdata[_8KiOffset+i_8Kpos*2+1];
            _16Kdata[_16KiOffset+i_16Kpos*4+2] = _8Kdata[_8KiOffset+i_8Kpos*2];
            _16Kdata[_16KiOffset+i_16Kpos*4+3] = _8Kdata[_8KiOffset+i_8Kpos*2+1];
        }
        return _8KiLen*2;
    }

	protected class CaptureRunnable implements Runnable
	{
		@Override
		public void run()
		{
			byte[]	pbNear = new byte[minByteLen];
			byte[]	pbFar = new byte[minByteLen];
			int iRet, iLen;
			
			echoCanceller.setParams(sampleRate, channels, aecGrade);
			Log.w(tag, "m_iOnceRunMinByteLen=" + minByteLen);
			while(running)
			{
				// Only a full block is processed; a short read or a negative error code ends this
				// thread's loop for good.
				if( (iLen=recordTrack.read(pbNear, 0, minByteLen)) == minByteLen )
				{
					if(farEndActive)
					{
						// read2 gives all or nothing: when less than one reference block is
						// queued, the canceller is reset and this mic block goes on without
						// cancellation.
						if(outBuffer.read2(pbFar, 0, minByteLen)!=minByteLen)
						{
							Log.w(tag, "GetFar != m_iOnceRunMinByteLen");
							Log.w(tag, "Restart Aec! bTrackFlag=" + farEndActive);
							echoCanceller.reset();
						}
						else
						{
							if( (iRet=echoCanceller.run(pbNear, 0, pbFar, 0, minByteLen))<0 )
								Log.w(tag, "AEC Run Fail!iRet=" + iRet);
						}
					}
					// Queued whether or not cancellation ran, so read() sees an unbroken mic
					// stream; it is the same array that was passed to run.
					micBuffer.write2(pbNear, 0, minByteLen);
					if(aecRestart)
					{
						aecRestart = false;
						Log.w(tag, "Restart Aec! bAecRestartFlag=" + aecRestart);
						echoCanceller.reset();
					}
				} else {
					Log.w(tag, "AudioRecord.read() != m_iOnceRunMinByteLen,iRet=" + iLen);
					break;
				}
			}
		} 
	};

	protected class PlaybackRunnable implements Runnable
	{
		@Override
		public void run()
		{
			byte[] pbFar = new byte[minByteLen];
			byte[] pbSilence = new byte[minByteLen];
			boolean	head = false;

			ArrayUtils.fill(pbSilence, 0, 0, minByteLen);
			for(; running;)
			{
				if(farBuffer.read2(pbFar, 0, minByteLen)==minByteLen)
				{
					if(!head)
					{
						// On the first block, every further full block already queued is read and
						// dropped, leaving the newest in pbFar, so playback starts without the
						// backlog gathered before this thread ran.
						head=true;
						while(farBuffer.read2(pbFar, 0, minByteLen)==minByteLen);
					}
					outBuffer.write2(pbFar, 0, minByteLen);
					playbackTrack.write(pbFar, 0, minByteLen);
					farEndActive = true;
				}
				else
				{
					// Before any far-end audio the thread idles; afterwards it feeds silence to
					// both the speaker and outBuffer so every mic block still has a reference
					// block.
					if(!farEndActive)
					{
						try{Thread.sleep(10);}catch(Exception e){}
					}
					else
					{
						outBuffer.write2(pbSilence, 0, minByteLen);
						playbackTrack.write(pbSilence, 0, minByteLen);
						try{Thread.sleep(1);}catch(Exception e){}
					}
				}
			}
		}
	};

	public byte[] generateKey()
	{
		// The buffer is two bytes longer than the native key length; getKeyLength falls back to 11
		// when the native call is unavailable.
		int iLength = EchoCanceller.getKeyLength() + 2;
		byte[]	pbMsg = new byte[iLength];
		int iRet;

		for(int i=0; i<iLength; i++)
			pbMsg[i] = 0;
		if( (iRet=echoCanceller.generateKey(pbMsg, 0, iLength)) == 0)
			return pbMsg;
		else
			return null;
	}
	public int verifyKey(byte[] pbMsg, int iOffset, int iLength)
	{
		return echoCanceller.verifyKey(pbMsg, iOffset, iLength);
	}
	/**
	 * Returns -1 when not open. running is cleared first so both worker loops and any writeFarEnd
	 * wait end before the devices and canceller are released.
	 */
	public int close2()
	{
		if(!running)
			return -1;
		
		running = false;	
		// The worker threads use the tracks and the echo canceller: wait until both have left their loops.
		try { if(captureThread!=null) captureThread.join(); if(playbackThread!=null) playbackThread.join(); }
		catch(InterruptedException e) { Thread.currentThread().interrupt(); }

		if(playbackTrack!=null)
		{
			for(int i=0; playbackTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && i<100; i++)
			{
			}
			playbackTrack.stop();
			playbackTrack.release();
			playbackTrack = null;
		}

		if(recordTrack!=null)
		{
			recordTrack.stop();
			recordTrack.release();
			recordTrack = null;
		}
		
		if(echoCanceller!=null)
		{
			echoCanceller.release();
			// Dropped after release; open builds a new canceller when this is null, and clearing
			// playing below lets start3 run again.
			echoCanceller = null;
		}
		
		playing = false;
		Log.w(tag, "close();");
		return 0;
	}
	
	/**
	 * Swaps in an empty far-end queue, discarding anything not yet played; the playback thread
	 * reads from whichever object the field holds.
	 */
	public void resetBuffers()
	{
		farBuffer = new RingBuffer();
	}
	
    @Override
    protected void finalize()
    {
    	try {
        	close2();//手动释放本机内存
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
    
	public int open(int iSampleRate, int iChannels, int iBufferTime, int iTimeout, int iGrade)
	{
		// Runs before the running check: if the native length were 160 it would become 320, 640
		// and then 1280, and later calls leave it unchanged.
		while(minByteLen<1024)
			minByteLen *= 2;
		if(running)
			return -1;
		
		int		iTrackSize=0,iRecordSize=0,iChannelConfig=0;
		String	astrPermissions[] = new String[]{
				Manifest.permission.RECORD_AUDIO, //录音权限
		};
		
		switch (iChannels) {
		case 1: iChannelConfig=AudioFormat.CHANNEL_IN_MONO; break;
		case 2: iChannelConfig=AudioFormat.CHANNEL_IN_STEREO; break;
		default: return -2;//不支持的声道个数；
		}
		int iChannelConfigOut = iChannelConfig==AudioFormat.CHANNEL_IN_MONO ? 
				AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

		Log.w(tag, "OnceRunMinByteLen=" + minByteLen);
		//最小缓存长度
		iTrackSize = AudioTrack.getMinBufferSize(iSampleRate, iChannelConfigOut, AudioFormat.ENCODING_PCM_16BIT);
		//最小缓存长度
		iRecordSize = AudioRecord.getMinBufferSize(iSampleRate, iChannelConfig, AudioFormat.ENCODING_PCM_16BIT);
		Log.w(tag, "iTrackSize=" + iTrackSize + ",iRecordSize=" + iRecordSize);
		// Rounds each minimum size up to the smallest multiple that holds one block: with a
		// minimum of 640 and a block of 1024, 1024/640 is 1 with remainder 384, giving 2*640 =
		// 1280.
		iTrackSize = (minByteLen/iTrackSize+(minByteLen%iTrackSize>0?1:0))*iTrackSize;
		iRecordSize = (minByteLen/iRecordSize+(minByteLen%iRecordSize>0?1:0))*iRecordSize;
		Log.w(tag, "iTrackSize=" + iTrackSize + ",iRecordSize=" + iRecordSize);

		if(iBufferTime <= 0)
			iBufferTime = iRecordSize/minByteLen;
		
		//动态申请录音权限
		if(activity!=null)
		{
			//检测是否有需要的权限，如果没有，就弹出权限申请框
		    if(ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
		    		PackageManager.PERMISSION_GRANTED)// 没有权限则申请权限
		        ActivityCompat.requestPermissions(activity, astrPermissions, 1);

		    // Polls every 100 ms and breaks once i exceeds iTimeout/100; iTimeout=1000 allows at
		    // most 12 sleeps, about 1.2 s, during which the calling thread blocks.
		    int iMaxLoop = iTimeout/100;
			for(int i=0; ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
		    		PackageManager.PERMISSION_GRANTED; i++)//等待权限申请结果
			{
				try{Thread.sleep(100);}catch(Exception ex){};
				if(i>iMaxLoop) //防止一直等待
					break;
			}
		}
	
		recordTrack = new AudioRecord(MediaRecorder.AudioSource.MIC, iSampleRate, iChannelConfig, AudioFormat.ENCODING_PCM_16BIT, iRecordSize);
		if(recordTrack.getState() == AudioRecord.STATE_UNINITIALIZED)
		{
			if(activity!=null)
				ToastUtils.show(activity, "没有录音权限", Toast.LENGTH_SHORT);
			recordTrack.release();
			recordTrack = null;
			return -3;
		}
		
		playbackTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iSampleRate, iChannelConfigOut, 
				AudioFormat.ENCODING_PCM_16BIT, iTrackSize, AudioTrack.MODE_STREAM);
		if(playbackTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
		{
			if(activity!=null)
				ToastUtils.show(activity, "音响初始化错误！", Toast.LENGTH_SHORT);
			playbackTrack.release();
			playbackTrack = null;
			recordTrack.release();
			recordTrack = null;
			return -4;
		}
		
		sampleRate = iSampleRate;
		channels = iChannels;
		aecGrade = iGrade;
		if(echoCanceller==null)
			echoCanceller = new EchoCanceller();
		running = true;

		Log.i(tag, "m_iAECGrade=" + aecGrade);
		return 0;
	}
	
	public int read(byte[] pbBuffer, int iOffset, int iLen)
	{
		if(!running)
			return -1;
		if(pbBuffer==null || iOffset<0 || iLen<0 || iOffset+iLen<0 || iOffset+iLen>pbBuffer.length)
			return -2;
		// Returns iLen only when that many mic bytes are queued; otherwise -2 with nothing taken,
		// so callers poll.
		return micBuffer.read2(pbBuffer, iOffset, iLen);
	}
	
	public int writeFarEnd(byte[] pbBuffer, int iOffset, int iLen)
	{
		if(!running)
			return -1;
		if(pbBuffer==null || iOffset<0 || iLen<0 || iOffset+iLen<0 || iOffset+iLen>pbBuffer.length)
			return -2;
		// When the queue is full the caller blocks, retrying every 5 ms until the whole range
		// fits, or returning -3 once close2 clears running; a range is never written in part.
		if(farBuffer.write2(pbBuffer, iOffset, iLen)!=iLen)
		{
			while(running && farBuffer.write2(pbBuffer, iOffset, iLen)!=iLen)
				try{Thread.sleep(5);}catch(Exception ex){}
			if(!running) return -3;
		}
		return iLen;
	}
	
	public int setSpeakerphone(boolean bOn)
	{
		if(activity==null)
			return -1;
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(bOn);
		return 0;
	}
	
	public int start3()
	{
		if(!running)
			return -1;

		if(playbackTrack==null || recordTrack==null)
			return -2;
		
		if(recordTrack.getState() == AudioRecord.STATE_UNINITIALIZED)
		{
			if(activity!=null)
				ToastUtils.show(activity, "没有录音权限", Toast.LENGTH_SHORT);
			return -3;//录音未初始化
		}

		if(playing)
			return -4;//已播放
		playing = true;
		setSpeakerphone(true);
		// Both devices are started before the threads that read and write them are launched.
		playbackTrack.play();
		recordTrack.startRecording();
		(captureThread = new Thread(new CaptureRunnable())).start();
        (playbackThread = new Thread(new PlaybackRunnable())).start();
        return 0;
	}
}
