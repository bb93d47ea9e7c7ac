/*
 * Owns one native echo-cancellation handle in core.handle, created by the constructor; 0 means
 * none, and then every instance method returning a code gives -1 without calling native code.
 * setParams keeps the last sample rate, channels and grade so reset can rebuild the handle with
 * them when the native reset cannot be linked.
 */
package jni;

/** 回声消除本机库的封装 */
public class EchoCanceller
{
    AcousticEchoCancellationCore	core = new AcousticEchoCancellationCore();

    int	sampleRate = 8000;//采样率
    int channels = 1;//声道数
    int grade = 4;//回消强度

    /** 生成Key
	@param[in] pbMsg 待处理数据
	@param[in] iMsgOffset pbMsg数组的偏移量
	@param[in] iMsgLen pbMsg数组的数据长度
	@return 0 = 成功(Success); <0 = 错误(Error); */
    public int generateKey(byte[] pbMsg, int iMsgOffset, int iMsgLen)
    {
    	if(core.handle!=0)
    		try {
    			return core.GenKey(core.handle, pbMsg, iMsgOffset, iMsgLen);
    		} catch (UnsatisfiedLinkError e) {
    			e.printStackTrace();
    		}
    	else
    		return -1;
    	return 0;
    }
    
    /** 验证Key
	@param[in] pbCiphertext 待处理数据
	@param[in] iCiphertextOffset pbCiphertext数组的偏移量
	@param[in] iCiphertextLen pbCiphertext数组的数据长度
	@return 本机库的结果; -1 = 句柄无效; -2 = 本机方法调用失败 */
    public int verifyKey(byte[] pbCiphertext, int iCiphertextOffset, int iCiphertextLen)
    {
    	if(core.handle!=0)
    	{
            String	sRSA = new String(pbCiphertext, iCiphertextOffset, iCiphertextLen);
    		try {
    			return core.VerifyKey(core.handle, pbCiphertext, iCiphertextOffset, iCiphertextLen);
    		} catch (UnsatisfiedLinkError e) {
    			e.printStackTrace();
    			return -2;
    		}
    	}
    	else
    		return -1;
    }

    /** Key的长度@return */
    public static int getKeyLength()
    {
    	int iLength=11;
    	try {
    		iLength = AcousticEchoCancellationCore.GetKeyLen();
    	} catch (UnsatisfiedLinkError e) {
    		e.printStackTrace();
    	}
    	return iLength;
    }

    /** 运行一次时的最少输入数据字节数@return */
    public static int getOnceRunMinByteLen()
    {
    	// A missing native method is not caught here, unlike getKeyLength, so the error reaches
    	// the caller, including AecRecorder's field initialiser.
    	return AcousticEchoCancellationCore.GetOnceRunMinByteLen();
    }

    /** 构造函数 */
    public EchoCanceller()
    {
    	core.handle = core.Create();
    }

    /** 释放内存清理及其它 */
    public int release()
    {
    	if(core.handle==0)
    		return -1;
    	long iHandle = core.handle;
    	// Zeroing before the native call makes a repeated release, including the one from
    	// finalize, return -1.
    	core.handle = 0;
    	return core.Release(iHandle);
    }

    /** 复位、硬重启，可用于参数不变的情况下的硬重启 */
    public int reset()
    {
    	if(core.handle==0)
    		return -1;
    	try {
    		return core.Reset(core.handle);
    	} catch (UnsatisfiedLinkError e) {
    		e.printStackTrace();
        	// When Reset cannot be linked, the handle is freed, recreated and given the stored
        	// parameters, and 0 is returned.
        	release();
        	core.handle = core.Create();
    		setParams(sampleRate, channels, grade);
    	}
    	return 0;
    }

    /** 设置各个参数@return 0 = 成功(Success); <0 = 错误 */
    public int setParams(int iSampleRate, int iChannels, int iGrade)
    {
    	if(core.handle==0)
    		return -1;
    	// Stored before the native call, so reset can reapply them even if Set reports an error.
    	sampleRate = iSampleRate;
    	channels = iChannels;
    	grade = iGrade;
    	return core.Set(core.handle, iSampleRate, iChannels, iGrade);
    }

    /** 主运行函数@return 0 = 成功(Success); <0 = 错误(Error); */
    public int run(byte[] pbNear, int iNearOffset, byte[] pbFar, int iFarOffset, int iSamples)
    {
    	if(core.handle==0)
    		return -1;
    	// iSamples is forwarded as given; AecRecorder passes its block length in bytes.
    	return core.Run(core.handle, pbNear, iNearOffset, pbFar, iFarOffset, iSamples);
    }

    @Override
    protected void finalize()
    {
    	try {
        	release();//手动释放本机内存
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }

}
