/*
 * Talks to an external device over the phone's audio path: queued command bytes are turned into a
 * 44.1 kHz square-wave signal by a playback thread, and a recording thread turns microphone
 * samples back into bytes. Callers run Init, then Start, then request methods such as GetKSN or
 * ReadCard. Each request writes a frame into the command ring and blocks on waitLock until the
 * handler thread drains the input ring, parses the reply into statusCode, statusDetail and
 * payload, and notifies. Stop clears running, wakes any waiters and releases both audio devices,
 * so Init must run again before the next Start. Static helpers convert hex strings and derive or
 * apply DES and 3DES keys.
 */
package com.singular.hijack;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Holds all state shared by the caller, handler, recording and playback threads: both rings, the
 * running and muted flags, and the last parsed reply.
 */
public class SReaderApi {
	public static final String TAG = "SReaderApi";
	/**
	 * Created eagerly when the class loads; the constructor is public too, so other instances can
	 * exist.
	 */
	private static SReaderApi sInstance = new SReaderApi();

	public SReaderApi() {
		statusDetail = 0;
		statusCode = 0;
	}

	public static SReaderApi getSreaderInstance() {
		  return sInstance;
		}
	
	/**
	 * Request methods wait on this monitor and ReaderHandler notifies one waiter per reply, while
	 * Stop notifies all. The handler writes payload and status before taking the lock, so a caller
	 * that wakes sees those values.
	 */
	final Object waitLock = new Object();
	int statusCode;                   /* 返回码 */	
	int statusDetail = 0;         /* 返回码细节*/		
	/**
	 * Reply bytes between the length field and the status pair, one value 0-255 per element; null
	 * when the reply had no data or failed to parse.
	 */
	int[] payload = null;         /* 数据信息 */
	
	String errorMessage="";

	// 运行标志
	volatile boolean running = false;
	
	// 静音支持
	volatile boolean muted=false;
	
	// 输入字节缓存
	private int[] inputBuffer = new int[4096];
	// 头部
	private int inputHead = 0;
	// 尾部
	private int inputTail = 0;
	
	// 放入一个字节（应由接收线程使用）
	public boolean put_input_byte(int b) {
		// One slot is always kept empty so that head == tail means empty. The ring is full when
		// tail is one behind head, or when head is 0 and tail is 4095, so it holds at most 4095
		// bytes and a byte arriving when full is refused with false.
		if (inputTail == inputHead-1 || 
			(inputTail >= inputHead+inputBuffer.length-1)) {
		   return false;	
		} else {
		   inputBuffer[inputTail] = b;
	 	   inputTail = (inputTail >= inputBuffer.length-1) ? 0 : inputTail+1;
	 	   return true;
		}
	}
	
	// 获取已经接收数据（应由应用线程使用）
	public int get_input(int[] buffer, int max) {
		// Reads the tail once, so bytes the recording thread adds during the copy are left for the
		// next call; only inputHead moves here.
		int tail = inputTail;
		if (inputHead == tail) {
			return 0;
		} else {
			int index = 0;
			int p = inputHead;
			// Example: head 4094, tail 2, max 10 copies indices 4094, 4095, 0 and 1, returns 4 and
			// leaves head at 2.
			while (p != tail && index < max) {
				buffer[index++] = inputBuffer[p++];
				p = (p >= inputBuffer.length) ? 0 : p;
			}
			inputHead = p;
			return index;
		} 		
	}
	
	// 命令缓存
	private int[] commandBuffer = new int[4096];
	/**
	 * Request methods and Cancel write these on caller threads; the playback thread compares them
	 * directly to see whether bytes are pending.
	 */
	int commandHead = 0;
	int commandTail = 0;
	
	
	// 命令缓存的剩余空间
	public int get_command_space() {
		// One slot stays empty: head 0, tail 0 gives 4095; head 10, tail 4090 gives 4096 - 4090 +
		// 10 - 1 = 15; head 100, tail 40 gives 59.
		if (commandTail < commandHead) {
			return (commandHead - commandTail - 1);
		} else {
			return (commandBuffer.length - commandTail + commandHead -1);
		}
	}
	
	// 放入命令缓存（由等待线程放入）
	public int write_command(int[] command, int length) {
		// All or nothing: a command that does not fit is not partly queued, and 0 is returned.
		if (length<=0 || length>get_command_space()) {
			// Command is too long or buffer is full
			return 0;
		} else { 
			// The copy is split at the array end: tail 4094 and length 6 put 2 ints at 4094-4095
			// and 4 at 0-3, and tail becomes 4100 - 4096 = 4.
			int p1 = Math.min(commandBuffer.length-commandTail, length);
			System.arraycopy(command, 0, commandBuffer, commandTail, p1);
			if (p1 < length) {
				System.arraycopy(command, p1, commandBuffer, 0, length-p1);
			}
			int np = commandTail+length;
			commandTail = (np >= commandBuffer.length) ? np-commandBuffer.length: np;
			return length;
		}
	}
	
	// 由发送线程取出命令缓存
	public int get_command_byte() {
		// -1 marks an empty ring, and the playback thread reads it as the end of a burst.
		if (commandHead == commandTail) {
			return -1;
		} else {		
			int b = commandBuffer[commandHead];
			commandHead =  (commandHead >= commandBuffer.length-1) ? 0 : (commandHead+1);
			return b;
		}
	}
	
	// 数据到达消息(由录制线程放入消息到消息处理线程)
	Handler handler = null;	
	
	/**
	 * The message's what is 0 and arg1 carries the code: the recording thread's positive byte
	 * count, or Cancel's -1. Messages are dropped while no handler exists or after running is
	 * cleared.
	 */
	private void sendHandlerMessage(int code) {
		if (running && handler != null) {  
            handler.sendMessage(handler.obtainMessage(0, code, 0));
		} 
	}
	
	// 录制线程
	private r_thread recordThread = null;
	
	// 播放线程
	private w_thread playThread = null;
	
	// 监听线程
	private com.singular.hijack.LooperThread dispatchThread = null;
	
	// 初始化
	public boolean Init() {
		// The audio thread constructors open the recorder and the track. Any exception from them
		// gives false, and fields already assigned stay set.
		try {
			dispatchThread = new com.singular.hijack.LooperThread(this);
			
			recordThread = new r_thread();
			playThread = new w_thread();
			 
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean isInit() {
		// True only between Init and Stop, because Stop nulls both thread fields.
		return (recordThread != null && playThread != null);
	}
	
	// 启动线程
	public void Start() {	
		// A Thread can be started only once, so restarting after Stop needs a fresh Init; the
		// running check turns a repeated Start into a no-op.
		if (!isInit() || running) return;
		
		// Indices are reset before the threads start, so neither audio thread sees stale bytes.
		synchronized (this) {
            running = true;
            inputHead = 0;
            inputTail = 0;
            
            commandHead = 0;
            commandTail = 0;
        }
		
		dispatchThread.start();
		recordThread.start();
		playThread.start();		
	}
	
	/**
	 * The order matters: running is cleared first so every loop exits, the interrupts cut the
	 * one-second mute sleeps short, notifyAll frees callers blocked in a request, and only then
	 * are the audio devices released.
	 */
	public void Stop() {	
		if (!isInit() || !running) return;
		
		// 终止运行标志
		synchronized (this) {
	           running = false;
	    }
		
		// 中断两个线程
		recordThread.interrupt();
		playThread.interrupt();
		
		// 通知等待线程
		synchronized (waitLock) {
			waitLock.notifyAll();
		}
		
		// 停止消息处理线程
		dispatchThread.stopLooper();
		
		// 停止并且释放两个线程对应的Audio
		try {
            if (recordThread != null) {
            	// The thread's own lock keeps this release from overlapping a read in progress or
            	// the thread's own cleanup; whichever runs first nulls recorder, and the other
            	// skips it.
            	synchronized (recordThread.lock) {
            	   if (recordThread != null && recordThread.recorder != null) {
	                   if(AudioRecord.RECORDSTATE_STOPPED != recordThread.recorder.getRecordingState())
	           	            recordThread.recorder.stop();
	           	        recordThread.recorder.release();
	           	        recordThread.recorder = null;
            	   }
	            }
            }
	    } catch (Exception e) {
	    } finally {
	    	// Nulling the field even after a failure makes isInit false, which blocks Start until
	    	// Init runs again.
	    	recordThread = null;	
	    }
	    try {
	            if (playThread != null) {
	           	// Uses the same locking as the recorder, so the track is stopped and released at
	           	// most once.
	           	synchronized (playThread.lock) {
	           	   if (playThread != null && playThread.track != null) {
		               	if (AudioTrack.PLAYSTATE_STOPPED != playThread.track.getPlayState())
		               	      playThread.track.stop();
			                playThread.track.release();
			                playThread.track = null;
	           	   	}
	           	}
	            }
	    } catch (Exception e) {
                    
	    } finally {
	    	 playThread = null;    	
	    }
	}
	
	// 静音支持
	public void SetMute(boolean mute) {
		// Both audio threads poll this flag and sleep in one-second steps while it is set, so a
		// change takes effect within about a second.
		muted = mute;
	}
	
	/**
	 * 获取错误信息
	 * 
	 * @return 错误信息
	 */
	public String GetErrorString() {
		// The handler thread sets this to an ACK text, a status-derived error or Invalid Response
		// Frame. A new request does not clear it.
		return errorMessage;
	}
	
	  // 获取返回数据
	  private String payloadToHex() {
		    if (payload == null) return null;
	        String s = "";
            for (int j=0; j<payload.length; ++j) {
	              // Setting the top 24 bits makes toHexString return exactly eight digits, so
	              // substring(6) keeps two lowercase digits: 0x0A gives ffffff0a, then 0a. An
	              // empty payload gives an empty string.
	              String p = Integer.toHexString((payload[j]&0xff) | 0xffffff00);
                   s += p.substring(6);            
            }
            return s;
	   }
	  
	  private String payloadToText() {
		    if (payload == null) return null;
	        String s = "";
          for (int j=0; j<payload.length; ++j) {
	              // Each low byte becomes the char with the same code point, with no charset
	              // decoding.
	              s += (char)((payload[j]&0xff));
          }
          return s;
	  }
	  

	  /**
	   * 初始化底层通信站
	   * 
	   * @return 是否收到应答 AA
	   */
	public Boolean Initial(long timeout) {
        // Returns null rather than FALSE when the threads are not running.
        if (!running) return null;
		
		int[] buffer = new int[1];
		buffer[0] = 0xAA;
		// Locking this orders the enqueue against Start's index reset and other callers. When the
		// ring is full, write_command returns 0 and nothing is sent.
		synchronized (this) {
		    write_command(buffer, buffer.length);
		}
		
		synchronized (waitLock) {
			try {
				long t0 = System.currentTimeMillis();
			    // ReaderHandler or Stop wakes this wait. wait also returns silently on timeout, so
			    // the elapsed time is measured instead. A timeout of 0 waits without limit, and
			    // any elapsed time then counts as a timeout.
			    waitLock.wait(timeout);
			    long t = (System.currentTimeMillis() - t0);
			    if (t >= timeout) throw new TimeoutException();
			} catch (Exception e) {
				// Rethrows the InterruptedException or TimeoutException unchanged, so callers can
				// receive a checked exception this signature does not declare.
				throw sneakyThrow(e);
			}
		}
		
		// A failed parse or a reply with no data leaves payload null, and the comparison then
		// gives false.
		return "AA".equalsIgnoreCase(payloadToHex());
	}
	
  
    

	/**
	 * 获取底层通信站的固件版本号
	 * 
	 * @return 版本号
	 */
	public String GetVersion(long timeout) {
        if (!running) return null;
		
		// Six ints: ESC, a command code, two bytes left 0 by array initialisation, 0x2F, and a
		// last byte equal to the XOR of the first five: 0x1B ^ 0x31 ^ 0x2F = 0x05.
		int buffer[] = new int[6];
		// 命令头 ESC
        buffer[0] = 0x1b;
        // 命令码
		buffer[1] = 0x31;  
		buffer[4] = 0x2F;  
		buffer[5] = 0x05;  
	    synchronized (this) {
		    write_command(buffer, buffer.length);
		}  
		
		synchronized (waitLock) {
			try {
				long t0 = System.currentTimeMillis();
			    waitLock.wait(timeout);
			    long t = (System.currentTimeMillis() - t0);
			    if (t >= timeout) throw new TimeoutException();
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}
		
		return payloadToText();
	}
	
	/**
	 * 获取底层通信站的KSN
	 * 
	 * @return KSN
	 */
	public String GetKSN(long timeout) {
        if (!running) return null;
		
		int buffer[] = new int[6];
		// 命令头 ESC
        buffer[0] = 0x1b;
        // 命令码
		buffer[1] = 0x32;  
		buffer[4] = 0x2F;  
		// The same frame layout with command 0x32: 0x1B ^ 0x32 ^ 0x2F = 0x06.
		buffer[5] = 0x06;  
	    synchronized (this) {
		    write_command(buffer, buffer.length);
		}  
		
		synchronized (waitLock) {
			try {
				long t0 = System.currentTimeMillis();
			    waitLock.wait(timeout);
			    long t = (System.currentTimeMillis() - t0);
			    if (t >= timeout) throw new TimeoutException();
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}
		
		// Lowercase hex, two digits per byte; hexToBytes reads either case when this is passed to
		// GenerateWorkingKey.
		return payloadToHex();
	}
	
	/**
	 * 获取底层通信站的随机数
	 * 
	 * @return 随机数
	 */
	public String GetRandom(long timeout) {
        if (!running) return null;
		
		int buffer[] = new int[6];
		// 命令头 ESC
        buffer[0] = 0x1b;
        // 命令码
		buffer[1] = 0x33;  
		buffer[4] = 0x2F;  
		// 0x1B ^ 0x33 ^ 0x2F = 0x07.
		buffer[5] = 0x07;  
                    synchronized (this) {
		    write_command(buffer, buffer.length);
		}  
		
		synchronized (waitLock) {
			try {
				long t0 = System.currentTimeMillis();
			    waitLock.wait(timeout);
			    long t = (System.currentTimeMillis() - t0);
			    if (t >= timeout) throw new TimeoutException();
			} catch (Exception e) {
				throw sneakyThrow(e);
			}
		}
		
		// GenerateWorkingKey needs this to be 16 hex characters, which is an 8-byte reply.
		return payloadToHex();
	}

	
	/**
	 * 开始读卡
	 * 
	 * @return 卡数据
	 */
	public String ReadCard(long timeout) {
        if (!running) return null;
        
		int buffer[] = new int[6];
		// 命令头 ESC
        buffer[0] = 0x1b;
        // 命令码
		buffer[1] = 0x41;  
		buffer[4] = 0x2F;  
		// 0x1B ^ 0x41 ^ 0x2F = 0x75.
		buffer[5] = 0x75;  
	    synchronized (this) {
		    write_command(buffer, buffer.length);
		}  
		
		synchronized (waitLock) {
			try {
				long t0 = System.currentTimeMillis();
			    waitLock.wait(timeout);
			    long t = (System.currentTimeMillis() - t0);
			    if (t >= timeout) throw new TimeoutException();
			} catch (Exception e) {
                throw sneakyThrow(e);
			}
		}
		
		// An invalid frame returns null, and GetErrorString then reports Invalid Response Frame.
		return payloadToHex();
	}

	/**
	 * 取消读卡
	 */
	public void Cancel() {
        if (!running) return;

		int buffer[] = new int[6];
		// 命令头 ESC
		buffer[0] = 0x1b;
		// 命令码
		buffer[1] = 0x81;
		buffer[4] = 0x2F;
		// 0x1B ^ 0x81 ^ 0x2F = 0xB5.
		buffer[5] = 0xB5;
		synchronized (this) {
			write_command(buffer, buffer.length);
		}

		synchronized (waitLock) {
			try {
				// Waits a fixed 3 seconds and swallows both timeout and interruption, so Cancel
				// always goes on to reset the rings.
				long timeout = 3000;
				long t0 = System.currentTimeMillis();
				waitLock.wait(timeout);
				long t = (System.currentTimeMillis() - t0);
				if (t >= timeout) throw new TimeoutException();
			} catch (Exception e) {
			}
		}

		// arg1 -1 lands in the handler's negative branch, which does nothing, so this message
		// wakes no waiter.
		sendHandlerMessage(-1);
		
		// Discards any unread reply bytes and any unsent command bytes.
		inputHead = 0;
        inputTail = 0;
        
        commandHead = 0;
        commandTail = 0;
	}

	/**
	 *  协议所用的工具函数
	 * 
	 */
	
	// 将16进制的字符串转换为字节数组
    private static byte[] hexToBytes(String hexStr) {
    	// Reads two hex digits per byte, high nibble first: 1F gives (1 << 4) + 15 = 31. Null or
    	// empty input gives null, an odd last digit is ignored, and a non-hex digit throws
    	// NumberFormatException.
    	if (hexStr == null || hexStr.length() <= 0) return null;
        byte[] bts = new byte[hexStr.length() / 2];
        for (int i = 0; i < hexStr.length() / 2; i++) {
           int m = Integer.parseInt(hexStr.substring(2 * i, 2 * i + 1), 16);            // 取高位
            int n = Integer.parseInt(hexStr.substring(2 * i + 1, 2 * i + 2), 16);    // 取低位
            int k = (m << 4) + n;
            bts[i] = (byte) k;
        }
        return bts;
    }
 
     // 将字节数组转换为大写的16进制字符串
    private static String bytesToHex(byte[] bytes) {
         StringBuffer hexStr = new StringBuffer();
         // 把数组每一字节换成16进制连成字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            // Java bytes are signed, so 0xF5 arrives as -11 and adding 256 restores 245, printed
            // as F5. Values below 16 get a leading 0, so 7 prints as 07.
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                hexStr.append("0");
            }
            hexStr.append(Integer.toHexString(digital).toUpperCase());
         }
         return hexStr.toString();
    }
    
    // 存储当前主密钥
    private String mainKey =  "MAIN_KEY_16BYTES";
    
    // 设置主密钥
    public void SetMainKey(String key) {
    	mainKey = key;
    }
    
    // 返回主密钥
    public String GetMainKey() {
    	return mainKey;
    }
    

	/**
	 * Holds the intermediate DES result of the last GenerateWorkingKey call, not the key it
	 * returns.
	 */
	private String workingKey = null;

	/**
	 * 生成工作密钥
	 */
	 public String GenerateWorkingKey(String ksn, String randomNumber) {
		    // 用主密钥对KSN做DES运算
		    workingKey = encryptDes(mainKey, ksn);
	    	
	    	// 检查密钥
		    if (workingKey == null || workingKey.length() != 16 || randomNumber.length() != 16) return null;
		    
	        // Both arrays are 8 bytes, because each hex string was checked to be 16 characters.
	        byte[] randBuf = hexToBytes(randomNumber);        
	        byte[] keyBuf = hexToBytes(workingKey);
	        
	        // 先与4字节进行异或(按照顺序\逆序)
	        byte[] dataBuf = new byte[8];
	        // Bytes 0-3 are key bytes 4-7 XOR random bytes 3 down to 0 (dataBuf[0] = key[4] ^
	        // rand[3]). Bytes 4-7 are key bytes 3 down to 0 XOR random bytes 4-7 (dataBuf[4] =
	        // key[3] ^ rand[4]).
	        for (int i=0; i<8; ++i) {
	        	if (i < 4) {
	        		 dataBuf[i] = (byte)(keyBuf[i+4] ^ randBuf[3-i]);
	        	}	else {	        		
	        		dataBuf[i] = (byte)(keyBuf[7-i] ^ randBuf[i]);
	        	}
	        }
	        String keyResult =  bytesToHex(dataBuf);
	        
	        // 与3DES的主密钥加密
	        String encrypted =  encryptTripleDes(mainKey, keyResult);
	        if (encrypted == null) return null;
	        
	        // 将前半部分与主密钥的后面8byte组合为16byte密钥
	        byte[] key3 = new byte[16];
	        // The result is the first 8 bytes of the 3DES output followed by bytes 8-15 of
	        // mainKey's string bytes, as 32 uppercase hex characters. The offset uses the char
	        // count, which equals the byte count only for one-byte characters.
	        System.arraycopy(hexToBytes(encrypted), 0, key3, 0, 8);
	        System.arraycopy(mainKey.getBytes(), mainKey.length()-8, key3, 8, 8);
	        
	        return bytesToHex(key3);
		}
	
     
	// keyStr为密钥,input为16进制输入数据（DES解密模式）
	private String encryptDes(String keyStr, String input) {
		// DESKeySpec takes the first 8 bytes of the key string; with fewer than 8 it throws, and
		// the method returns null.
		byte[] buf = keyStr.getBytes();
		if (buf == null)
			return null;
		SecretKey key = null;
		SecureRandom sr = null;
		// 加密方式,加密工作模式,填充方式
		String oCipher = "DES/ECB/NoPadding";
		try {
			// 1.获取DES的 加密/解密 工厂
			SecretKeyFactory skf;
			// 2.获取key
			sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(buf);
			skf = SecretKeyFactory.getInstance("DES");
			key = skf.generateSecret(dks);
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		// 3.获取 加密/解密 组件
		Cipher cipher;
		try {
			cipher = Cipher.getInstance(oCipher);
			// 初始化解密组件
			cipher.init(Cipher.DECRYPT_MODE, key, sr);
			// 开始解密并返回结果
			return bytesToHex(cipher.doFinal(hexToBytes(input)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	// 3DES加密
    private String encryptTripleDes(String keyStr, String input) {
    	// The key is the string's raw bytes, not hex-decoded as in TriDesDecryption; a 24-byte key
    	// is used as it is.
    	byte[] buf = keyStr.getBytes();
    	
        	if (buf.length == 16) {      // 密钥长度16byte是，采用2个密钥加密三重DES加密
    		//  对于不足24byte的密钥（缺少的密钥为密钥本身前8位数据），
    		//  应该在生成密钥后添加前8位的数据。例如，生成后密钥为：abcdefghhgfedcba，
    		//  那么应该为其添加上前8位的数据存放为：abcdefghhgfedcbaabcdefgh 
	        byte[] temp = new byte[24];
	        System.arraycopy(buf, 0, temp, 0, 16);          // 密钥前16byte
	        System.arraycopy(buf, 0, temp, 16, 8);    // 前8位密钥
	        buf = temp;
        } 
        
        SecretKeySpec key = null;
        try {
           key = new SecretKeySpec(buf, "DESede");  // 112bit密钥
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
        	// 不使用填充方式
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding"); 
            
            // 加密模式
            cipher.init(Cipher.ENCRYPT_MODE, key);
            
            // 开始加密,通过密码库加密
            return bytesToHex(cipher.doFinal(hexToBytes(input)));
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	
	private static byte[] trim(byte b[]) {
		// 0xff代表结尾
		for (int p = 0; p < b.length; p++) {
			// Cuts at the first 0xFF byte: 12 34 FF 00 becomes 12 34, and a leading FF gives an
			// empty array. With no FF, the same array is returned.
			if (b[p] == (byte) 0xff) {
				if (p != b.length) {
					byte[] r = new byte[p];
					System.arraycopy(b, 0, r, 0, p);
					return r;
				}
			}
		}
		return b;		
	}
	  /**
	   * 3des解密
	   */
	public String TriDesDecryption(String strKey, String strIn) {
		// The key here is hex-decoded, so 32 hex digits give the 16-byte form that is then
		// expanded to 24.
		byte[] buf = hexToBytes(strKey);
		if (buf.length == 16) {
			// 密钥长度16byte是，采用2个密钥加密三重DES加密
			//  对于不足24byte的密钥（缺少的密钥为密钥本身前8位数据），
			//  应该在生成密钥后添加前8位的数据。例如，生成后密钥为：abcdefghhgfedcba，
			//  那么应该为其添加上前8位的数据存放为：abcdefghhgfedcbaabcdefgh
			byte[] temp = new byte[24];
			System.arraycopy(buf, 0, temp, 0, 16);          // 密钥前16byte
			System.arraycopy(buf, 0, temp, 16, 8);    // 前8位密钥
			buf = temp;
		}
		SecretKeySpec key = null;
		try {
			// 生成密钥
			key = new SecretKeySpec(buf, "DESede");  // 112bit密钥
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			// 不使用填充方式
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");

			// 解密模式
			cipher.init(Cipher.DECRYPT_MODE, key);

			// A 0xFF byte and everything after it are dropped, so the hex output can be shorter
			// than the decrypted blocks.
			byte[] outBuf = cipher.doFinal(hexToBytes(strIn));
			outBuf = trim(outBuf);
			return bytesToHex(outBuf);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    // 放入消息处理线程
    class ReaderHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // what -1 ends this looper's loop. sendHandlerMessage always uses what 0, so its
            // messages go to the arg1 checks below.
            if (msg.what == -1) {
            	// 停止消息循环
            	Looper.myLooper().quit();
            }
            else if (msg.arg1 == 0) {
            	// 正常退出
            	statusCode = 0;
            	payload = null;
            	synchronized (waitLock) {
            		waitLock.notify();
            	}
            } else if (msg.arg1 < 0) {
            	// 异常退出
            } else { 
            	// 有数据到达
            	int[] packet = new int[inputBuffer.length];
            	int length = get_input(packet, packet.length);
            	if (parsePacket(packet, length)) {
            		// A valid frame's status bytes set errorMessage, including ACK texts.
            		updateErrorString();
            	} else {
            		payload = null;
            		errorMessage = "Invalid Response Frame";
            	}
            	// notify wakes only one blocked request.
            	synchronized (waitLock) {
            		waitLock.notify();
            	}
               }
            }
        }
    
    /**
     * Runs a Looper with ReaderHandler on its own thread. While running is set, it restarts the
     * loop after a one-second pause; stopLooper's what -1 message makes the handler quit the
     * current loop.
     */
    private class LooperThread extends Thread {
		@Override
		public void run() {
			while (running) {
				Looper.prepare();
				synchronized (this) {
				   handler = new ReaderHandler();
				}
				Looper.loop();
			    try {
				   sleep(1000);
				} catch (InterruptedException e) {}	
			}
		}
		
		// 停止线程
		public void stopLooper() {
			// Does nothing until a handler exists.
			if (handler != null) {
              Message m = handler.obtainMessage(-1, -1, 0);		
              handler.sendMessage(m);
		    }
		}
	}
    
    // 录制线程
	public class r_thread extends Thread {
		// 录制设备句柄锁
		final Object lock = new Object();
		
		// Audio录制设备
		AudioRecord recorder = null;
		// 缓冲区最小值
		private int minBufferSize = 0;
		// 缓冲区大小，单位是short
		private int bufferSize = 0;
		// 缓冲区
		private short[] sampleBuffer;

		/* 下面变量是解码使用的状态机*/
		private int currentBit = 0;
		/**
		 * pulseLength counts samples since the last sign change, and leadCounter is nonzero after
		 * the first half of a 1 bit. bitCount, byteValue and parity accumulate the current byte
		 * frame.
		 */
		private int lastBit = 0;
		/**
		 * 0 is idle, -1 skips a run of 1 bits before a start bit, and 5 receives the data, parity
		 * and stop bits.
		 */
		private int decodeState = 0;
		private int pulseLength = 0;
		private int leadCounter = 0;
		private int bitValue = 0;
		private int bitCount = 0;
		private int byteValue = 0;
		private byte parity = 0;

		/**
		 * Counts bytes stored since the last report; it is reported and cleared after a gap with
		 * no edges.
		 */
		private int bytesReceived = 0;
		
		public r_thread() {		
			minBufferSize = AudioRecord.getMinBufferSize(
					44100,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// getMinBufferSize returns bytes; halving gives 16-bit samples, and ten times that is
			// kept (3584 bytes gives 17920 samples). AudioRecord takes bytes again, hence << 1.
			bufferSize = (minBufferSize / 2) * 10;
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize << 1);
			sampleBuffer = new short[bufferSize];
		}

		@Override
		public void run() {
			synchronized (lock) {
				if (recorder != null) recorder.startRecording();
			}
			while (running) {
				// Stop's interrupt cuts the sleep short, and the running check ends muting once
				// stopping.
				while (muted && running) {  // 静音状态
			 	  try {
					 Thread.sleep(1000);
				  } catch (InterruptedException e) {}	
				}
				if (!running) {
					break;
				} else {
                   decodeSamples();
				}
			}
			// Cleanup on a normal exit; if Stop already released the recorder, the null check
			// skips it.
			synchronized (lock) {
                if (recorder != null) {
                if (AudioRecord.RECORDSTATE_STOPPED != recorder.getRecordingState())
		            recorder.stop();
                recorder.release();
                recorder = null;
               }
			}
		}
		
		// 解码，每个采样后脉冲长度加一
		private int decodeSamples() {
			int readCount  =0;
			synchronized (lock) {
			// Holding lock across the blocking read keeps Stop from releasing the recorder
			// mid-read.
			if (recorder == null || recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
				return 0; 
			readCount = recorder.read(sampleBuffer, 0, bufferSize);
			}
			for (int i = 0; i < readCount; i++, pulseLength++) {
				// More than 46 samples without an edge (about 1 ms at 44.1 kHz) is an idle gap,
				// and a finished burst is reported. Resetting to 24 repeats the check every 23
				// samples and makes the next edge fall outside both bit windows.
				if (pulseLength > 46) {
					pulseLength = 24;
					if (bytesReceived > 0 && decodeState == 0) {
						// 收到一块数据
						sendHandlerMessage(bytesReceived);
						bytesReceived = 0;
					}
				}
				// Only the sign matters: negative samples count as 0, and zero or positive ones as
				// 1.
				currentBit = (sampleBuffer[i] < 0 ? 0 : 1);
				if (lastBit != currentBit) {
					// Edge
					int pl = pulseLength;
					pulseLength = 0;
					lastBit = currentBit;
					// Pulses of 8-12 samples are half-bits and 18-22 are full bits, matching the
					// encoder's 10- and 20-sample segments. Two short pulses make a 1, so the
					// first only arms leadCounter. Any other width resets the byte state machine.
					if (pl > 7 && pl < 13) {
						bitValue = 1;
						if (leadCounter == 0) {
							leadCounter = 10;
							continue;
						} else {
							leadCounter = 0;
						}
					} else if (pl > 17 && pl < 23) {
						bitValue = 0;
						leadCounter = 0;
					} else {
						decodeState = 0;
						continue;
					}
					/* bitValue = 1 or 0  */

					switch (decodeState) {
					case 0:
						// When idle, a 0 bit is the start bit; 1 bits move to state -1, which
						// skips them until a 0 arrives.
						if (bitValue == 0) {
							bitCount = 0;
							parity = 0;
							byteValue = 0;
							decodeState = 5;
						} else {
							bitCount = 0;
							decodeState = -1;
						}
						break;
					case -1:
						if (bitValue == 0) {
							bitCount = 0;
							parity = 0;
							byteValue = 0;
							decodeState = 5;
						} else {
							bitCount++;
							decodeState = -1;
						}
						break;
					case 4:
						if (bitValue == 1) {
							bitCount = 0;
							parity = 0;
							byteValue = 0;
							decodeState = 5;
						} else {
							decodeState = 0;
						}
						break;
					case 5:
						if (bitCount < 8) {
							// Bits arrive least significant first: each shifts right and enters at
							// bit 7, so the bits 1,0,0,0,0,0,0,0 end as 0x01.
							byteValue = (byteValue >> 1) + (bitValue << 7);
							bitCount++;
							parity += bitValue;
						} else if (bitCount == 8) {
							// Odd parity: the parity bit must differ from the low bit of the count
							// of 1s, so 0x01 needs parity 0. A mismatch drops the byte.
							if (bitValue != (parity & 1)) {
								bitCount++;
							} else {
								decodeState = 0;
							}
						} else if (bitCount == 9) {
							// A 1 stop bit stores the byte; bitCount then reaches 10, so the next
							// bit goes to the reset branch.
							if (bitValue == 1) {
								bitCount++;
								put_input_byte(byteValue);
								bytesReceived++;
							} else {
								bitCount = 0;
								decodeState = 0;
							}
						} else {
							bitCount = 0;
							decodeState = 0;
						}
						break;
					}
				}
				}
			return readCount;
		}
	}

	/*
	 * 播放线程，将命令缓存编码为音频输出
	 */
	public class w_thread extends Thread {
		// 播放设备句柄锁
		final Object lock = new Object();
		
		// Audio播放设备
		AudioTrack track = null;
		// 缓冲区最小值
		private int minBufferSize = 0;
		// 缓冲区大小，单位是short
		private int bufferSize = 0;
		// 缓冲区
		private short[] sampleBuffer;

		/* 下面变量是编码使用的状态机*/
		private int[] waveform = new int[512];  // 播放波形
		private int waveformIndex = 0;       // waveform的当前指针
		private int waveformLength = 0;     // waveform的长度
		/**
		 * -1 means idle, so the next byte gets a preamble; 6 means a burst is in progress.
		 */
		private int sendState = -1;

		// 编码函数,返回填充的数量
		public int EncodeOneByte(int startPos, int data, boolean pre) {
			// Returns the number of samples written from startPos. A frame is an optional
			// 200-sample preamble, 20 high samples, 8 data bits least significant first, parity,
			// stop and 20 low samples. That is 240 samples without the preamble and 440 with it,
			// within the 512-sample array.
			int p = startPos;
			// Starting at 1 makes the parity bit 1 for an even count of 1s, so data plus parity
			// always has an odd count: 0x03 counts to 3, so the parity bit is 1.
			int parity = 1;
			int level = 0, level1 = 0;
			// 越界
			if (data < 0 || data > 255)
				return 0;

			if (data == 256) {
				// 同步头
				for (int j = 0; j < 40; j++) {
					waveform[p++] = -32767;
				}
				for (int j = 0; j < 8; ++j) {
					for (int k = 0; k < 10; ++k) {
						waveform[p++] = 32767;
					}
					for (int k = 0; k < 10; ++k) {
						waveform[p++] = -32767;
					}
				}
				waveformLength = p;
				return p - startPos;
			}

			// 如果需要，加入同步头
			if (pre) {
				// 同步头
				for (int j = 0; j < 40; j++) {
					waveform[p++] = -32767;
				}
				for (int j = 0; j < 8; ++j) {
					for (int k = 0; k < 10; ++k) {
						waveform[p++] = 32767;
					}
					for (int k = 0; k < 10; ++k) {
						waveform[p++] = -32767;
					}
				}
			}

			// 连续20位高电平
			for (int k = 0; k < 20; ++k) {
				waveform[p++] = 32767;
			}
			for (int k = 0; k < 8; ++k) {
				int c = data & (1 << k);
				if (c > 0)
					parity++;
				// Each bit is 20 samples and starts at the opposite level from where the last one
				// ended, so every boundary is an edge. A 1 bit flips again after 10 samples; a 0
				// bit holds its level. The first bit starts low because the lead-in ends high.
				if (k == 0) {
					level = -32767;
				} else {
					if (level1 == 32767)
						level = -32767;
					else
						level = 32767;
				}
				level1 = c > 0 ? -level : level;
				for (int l = 0; l < 10; ++l) {
					waveform[p++] = level;
				}
				for (int l = 0; l < 10; ++l) {
					waveform[p++] = level1;
				}
			}

			parity &= 1;
			if (level1 == 32767)
				level = -32767;
			else
				level = 32767;
			level1 = parity > 0 ? -level : level;

			for (int l = 0; l < 10; ++l) {
				waveform[p++] = level;
			}
			for (int l = 0; l < 10; ++l) {
				waveform[p++] = level1;
			}

			// 停止位
			for (int k = 0; k < 10; ++k) {
				waveform[p++] = -32767;
			}
			for (int k = 0; k < 10; ++k) {
				waveform[p++] = 32767;
			}
			// 终止位
			for (int k = 0; k < 20; ++k) {
				waveform[p++] = -32767;
			}

			// The run loop reads from index 0 up to this length, and it always encodes at startPos
			// 0.
			waveformLength = p;
			return p - startPos;
		}

		public w_thread() {
			minBufferSize = AudioTrack.getMinBufferSize(
					44100,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// bufferSize is still 0 here, so it becomes the minimum size in 16-bit samples;
			// AudioTrack takes bytes, hence << 1.
			bufferSize = (bufferSize>minBufferSize/2) ? bufferSize : minBufferSize/2;
			track = new AudioTrack(
					AudioManager.STREAM_MUSIC, 44100,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize << 1, AudioTrack.MODE_STREAM);
			sampleBuffer = new short[bufferSize]; 
			track.setStereoVolume(1f, 1f);
		}

		@Override
		public void run() {
			synchronized (lock) {
				if (track != null) track.play();
			}
			while (running) {
				while (muted && running) {  // 静音状态
				 	  try {
						 Thread.sleep(1000);
					  } catch (InterruptedException e) {}	
	                }
				// 每次填充buffer,循环写入线程
				int localBufferSize = bufferSize;
				Arrays.fill(sampleBuffer, (short) 0);
				for (int i = 0, p = 0; i < localBufferSize; i++) {
					// Once a frame is used up, the next command byte is encoded. It gets a
					// preamble only if the state was idle, so back-to-back bytes share one
					// preamble.
					if (waveformIndex == waveformLength) {
						// 取完数据后重新设置，并根据发送状态取数据准备编码
						waveformLength = 0;
						waveformIndex = 0;
						if (commandHead != commandTail) {
							int data = get_command_byte();
							if (data != -1) {
								EncodeOneByte(0, data, sendState == -1);
								sendState = 6;
							} else { // 发送状态机回到初始状态
								sendState = -1;
							}
						} else { // 发送状态机回到初始状态
							sendState = -1;
						}
					}
					// A slot with no frame is silent and returns the state to idle, so a byte
					// queued after a gap gets a fresh preamble.
					if (sendState == 6 && waveformLength > 0) { // 等待的状态下发送一个数据
						sampleBuffer[i] = (short) waveform[waveformIndex++];
					} else {
						sampleBuffer[i] = 0;
						sendState = -1; // 待发送的数据包已经结束 - 返回初始状态
					}
				}
				// 写入
	        	synchronized (lock) {
					// In stream mode write blocks until the data is queued, which paces this loop
					// to the playback rate.
					if (track != null && AudioTrack.PLAYSTATE_STOPPED != track.getPlayState()) {
						track.write(sampleBuffer, 0, localBufferSize);
						track.flush();
					}
	    		}
			}
			synchronized (lock) {
	               if (track != null) {
	               if (AudioTrack.PLAYSTATE_STOPPED != track.getPlayState())
			            track.stop();
	               track.release();
	               track = null;
	              }
			}
		}
	}
	
	// 解释数据包: 0x1C, 2字节长度, 数据, 状态码, 状态细节, 0x3F结束标志, 校验字节
	boolean parsePacket(int[] packet, int length) {
		// Frame: 0x1C, two big-endian length bytes, dataLength - 2 payload bytes, status, detail,
		// 0x3F, checksum. Example with no payload: 1C 00 02 90 00 3F B1, where B1 = 1C ^ 00 ^ 02 ^
		// 90 ^ 00 ^ 3F, gives status 144 and detail 0.
		int checksum = 0;
		int dataXor = 0;
		int endMark = 0;
		// statusCode and statusDetail are stored before the end-mark and checksum tests, so they
		// can change even when false is returned.
		payload = null;
		if (length < 3) {
			return false;
		}
		if (packet[0] != 28) {
			return false;
		}
		int dataLength = (packet[1] & 0xff) << 8 | packet[2] & 0xff;
		if (dataLength < 2) {
			return false;
		}
		if (dataLength != 2) {
			// The payload and both status bytes must be present; a missing end mark stays 0 and
			// fails below.
			if (length - 3 < dataLength) {
				return false;
			}
			payload = new int[dataLength - 2];
			System.arraycopy(packet, 3, payload, 0, dataLength - 2);
			for (int j = 0; j < dataLength - 2; j++) {
				dataXor ^= payload[j];
			}
			// dataLength 5 puts three payload bytes at indices 3-5, status at 6 and detail at 7.
			statusCode = packet[dataLength + 1];
			statusDetail = packet[dataLength + 2];
			if (length > dataLength + 3) {
				endMark = packet[dataLength + 3];
				if (length > dataLength + 4) {
					checksum = packet[dataLength + 4];
				}
			}
		} else {
			if (length < 5) {
				return false;
			}
			statusCode = packet[3];
			statusDetail = packet[4];
			if (length > 5) {
				endMark = packet[5];
				if (length > 6) {
					checksum = packet[6];
				}
			}
		}
		if (endMark != 63) {
			return false;
		}
		// The checksum must equal the XOR of every frame byte before it, with the payload folded
		// in through dataXor.
		if (checksum != (0x1c ^ statusCode ^ statusDetail ^ endMark ^ packet[1] ^ packet[2] ^ dataXor)) {
			return false;
		}
		return true;
	}

	// 根据返回码设置错误信息
	void updateErrorString() {
		// Also left in place when a known code arrives with a detail value that is not listed.
		errorMessage = "Unkown";
		switch (statusCode) {
		case 80:
			if (statusDetail == 0) {
				errorMessage = "Response Timeout";
				return;
			}
			break;
		case 87:
			if (statusDetail == 0) {
				errorMessage = "Command EDC Error";
				return;
			}
			break;
		case 109:
			if (statusDetail == 0) {
				errorMessage = "Command Instruction Error";
				return;
			}
			break;
		case 110:
			if (statusDetail == 0) {
				errorMessage = "Command length Error";
				return;
			}
			break;
		case 111:
			// Detail values combine per track: 16, 32 and 64 mean T1, T2, T3 empty, and 1, 2 and 4
			// mean errors, with sums naming pairs. Anything else, such as 112 or 8, gives Data
			// Error in Decode.
			if (statusDetail == 16) {
				errorMessage = "T1 Empty";
				return;
			}
			if (statusDetail == 32) {
				errorMessage = "T2 Empty";
				return;
			}
			if (statusDetail == 64) {
				errorMessage = "T3 Empty";
				return;
			}
			if (statusDetail == 48) {
				errorMessage = "T1,T2 Empty";
				return;
			}
			if (statusDetail == 96) {
				errorMessage = "T2,T3 Empty";
				return;
			}
			if (statusDetail == 80) {
				errorMessage = "T1,T3 Empty";
				return;
			}
			if (statusDetail == 1) {
				errorMessage = "T1 Error";
				return;
			}
			if (statusDetail == 2) {
				errorMessage = "T2 Error";
				return;
			}
			if (statusDetail == 4) {
				errorMessage = "T3 Error";
				return;
			}
			if (statusDetail == 3) {
				errorMessage = "T1,T2 Error";
				return;
			}
			if (statusDetail == 6) {
				errorMessage = "T2,T3 Error";
				return;
			}
			if (statusDetail == 5) {
				errorMessage = "T1,T3 Error";
				return;
			}
			if (statusDetail == 7) {
				errorMessage = "T1,T2,T3 Error";
				return;
			}
			errorMessage = "Data Error in Decode";
			break;
		case 144:
			if (statusDetail == 0) {
				// Status 144 is success, and errorMessage is set to the ACK text rather than
				// cleared.
				errorMessage = "ACK";
				return;
			}
			if (statusDetail == 1) {
				errorMessage = "Power On ACK";
				return;
			}
			if (statusDetail == 2) {
				errorMessage = "Card Data ready ACK";
				return;
			}
			break;
		default:
			break;
		}
	}

	// 不声明受检异常地重新抛出
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets T be inferred as RuntimeException at each call, so checked
		// exceptions pass through undeclared. It never returns; the return type only lets callers
		// write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
