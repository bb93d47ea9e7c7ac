/*
 * Fixed 1 MiB byte FIFO that copies a whole range in or out or refuses it with a negative code,
 * never part of one. The lap counters tell full from empty when the indices meet: with equal laps
 * the data is readIndex up to writeIndex; with the writer one lap ahead it runs from readIndex to
 * the end, then from 0 to writeIndex.
 */
package jni;

import android.util.Log;

/** 以下实现一个先入先出消息队列功能 */
public class RingBuffer
{
	protected byte[]	buffer = new byte[1024 * 1024];
	protected int		readIndex = 0;
	protected int		writeIndex = 0;
	protected long		readWraps = 0;
	protected long		writeWraps = 0;
	
	/** 把pbData的数据放入队列，返回iLen为成功，小于0为失败 */
	public int write2(byte[] pbData, int iOffset, int iLen)
	{
		int	wrappedLen, endIndex = writeIndex + iLen;	
		int iRead = readIndex;
		
		// Each wrap in write2 increments writeWraps, and each wrap in read2 increments readWraps;
		// write2 compares the two to decide whether the data fits.
		if(readWraps > writeWraps)
			return -1;
		else if(readWraps < writeWraps)
		{
			// Free space ends at readIndex, so writing exactly up to it fills the buffer, which
			// the lap difference still marks as full.
			if(endIndex > iRead)
				return -2;
			
			ArrayUtils.copy(pbData, iOffset, buffer, writeIndex, iLen);
			writeIndex += iLen;
		}
		else if(readWraps == writeWraps)
		{
			if(endIndex < buffer.length)
			{
				ArrayUtils.copy(pbData, iOffset, buffer, writeIndex, iLen);
				writeIndex += iLen;
			}
			else if(endIndex == buffer.length)
			{
				ArrayUtils.copy(pbData, iOffset, buffer, writeIndex, iLen);
				writeIndex = 0;
				writeWraps++;
			}
			else if(endIndex > buffer.length)
			{
				// The wrapped tail must fit before readIndex: writeIndex 1048000 and iLen 1024
				// give endIndex 1049024 and wrappedLen 448, so readIndex must be at least 448.
				if(buffer.length + iRead < endIndex) //丢包
					return -3;
				wrappedLen = endIndex - buffer.length;
				ArrayUtils.copy(pbData, iOffset, buffer, writeIndex, iLen-wrappedLen);
				writeIndex = 0;
				writeWraps++;
				ArrayUtils.copy(pbData, iOffset + iLen-wrappedLen, buffer, 0, wrappedLen);
				writeIndex += wrappedLen;
			}
		}
		else
		{
			Log.w("jni.ByteString", "read() function Unknown Error!");
			return -1;
		}
		return iLen;
	}
	
	/** 从队列取出数据到pbData，返回iLen为成功，小于0为失败 */
	public int read2(byte[] pbData, int iOffset, int iLen)
	{
		int	wrappedLen, endIndex = readIndex + iLen;
		// With the writer a lap ahead, writeIndex 100 and readIndex 1048000 give
		// 1048576+100-1048000 = 676 queued bytes.
		int avail = (writeWraps > readWraps ? buffer.length : 0) + writeIndex - readIndex;
		if(iLen > avail)
			return -2;
		
		if(endIndex < buffer.length)
		{
			ArrayUtils.copy(buffer, readIndex, pbData, iOffset, iLen);
			readIndex += iLen;
		}
		else if(endIndex == buffer.length)
		{
			ArrayUtils.copy(buffer, readIndex, pbData, iOffset, iLen);
			readIndex = 0;
			readWraps++;
		}
		else if(endIndex > buffer.length)
		{
			wrappedLen = endIndex - buffer.length;
			ArrayUtils.copy(buffer, readIndex, pbData, iOffset, iLen-wrappedLen);
			readIndex = 0;
			readWraps++;
			ArrayUtils.copy(buffer, 0, pbData, iOffset + iLen-wrappedLen, wrappedLen);
			readIndex += wrappedLen;
		}
		else
		{
			Log.w("jni.ByteString", "write() function Unknown Error!");
			return -1;
		}
		return iLen;
	}
}
