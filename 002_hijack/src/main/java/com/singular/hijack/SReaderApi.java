/*
 * Drives a card reader connected through the audio jack. Queued command bytes become square-wave
 * tones on the left channel of an AudioTrack, and microphone samples are demodulated back into
 * bytes. Command methods push a request frame into the command ring buffer, which PlayThread
 * drains, and then block on the shared lock. RecordThread fills the UART ring buffer and posts a
 * byte count to UartHandler on LooperThread, which parses the frame into response, sw1, sw2 and
 * errorString and notifies the lock. Init must run before Start, and Stop discards the audio
 * threads, so each Start needs a fresh Init. The key helpers at the end derive a working key from
 * a random value and a KSN, then use it to 3DES-decrypt card data.
 */
package com.singular.hijack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.security.SecureRandom;
import java.util.concurrent.TimeoutException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SReaderApi {
	/**
	 * Shared instance returned by getSreaderInstance; the constructor is public, so other
	 * instances with their own buffers and threads can still be made.
	 */
	private static SReaderApi instance = new SReaderApi();
	/**
	 * Monitor that command callers wait on and that UartHandler notifies after each parsed frame
	 * or cancel message; Stop also notifies it so blocked callers stop waiting.
	 */
	private final Object lock = new Object();
	/**
	 * sw1 and sw2 hold the two status bytes of the last parsed frame and are zeroed by a cancel
	 * message.
	 */
	private int sw1;
	private int sw2;
	/**
	 * Payload bytes between the length field and the status bytes of the last frame; null when the
	 * frame had no payload, was rejected or a cancel arrived.
	 */
	private int[] response; 
	private String errorString;
	/**
	 * Set by Start and cleared by Stop; both audio loops exit once it turns false, and the command
	 * methods return null while it is false.
	 */
	private volatile boolean running;
	/**
	 * While true both audio threads idle in one-second sleeps instead of producing or consuming
	 * samples.
	 */
	private volatile boolean muted;
	/**
	 * Ring buffer filled by RecordThread through putUartByte and drained by readUartBytes on the
	 * handler thread; one slot is always left empty so equal indices mean empty.
	 */
	private int[] uartBuffer;
	private int uartReadIndex;
	private int uartWriteIndex;
	/**
	 * Ring buffer for outgoing command bytes, filled by writeCmd and drained one byte at a time by
	 * pollCmdByte in PlayThread.
	 */
	private int[] cmdBuffer;
	private int cmdReadIndex;
	private int cmdWriteIndex;
	/**
	 * Created inside LooperThread.run, so it stays null until that thread starts; sendDataLength
	 * drops messages while it is null.
	 */
	private UartHandler handler;
	private LooperThread looperThread;
	private RecordThread recordThread;
	private PlayThread playThread;
	/**
	 * Key string used by GenerateWorkingKey; its encoded bytes are the key material, so its length
	 * and character encoding matter.
	 */
	private String mainKey;
    /**
     * Last value decrypted from the random in GenerateWorkingKey.
     */
    private String counter;

	   /**
     * Handler that parses received response frames and wakes the waiting caller
     */	
	final class UartHandler extends Handler{
	    private SReaderApi owner;
		   
	    public UartHandler(Looper mLooper){
		    super(mLooper);
		    owner = SReaderApi.this;
	   }

	   /**
	    * A positive msg.arg1 means that many bytes were decoded: they are read, the frame is
	    * validated and the result fields are set. Layout checked: 0x1c, a two-byte big-endian
	    * length counting payload plus two status bytes, payload, sw1, sw2, ETX 0x3f, then an XOR
	    * check byte. Example: length 5 gives 3 payload bytes at indices 3..5, sw1 at 6, sw2 at 7,
	    * ETX at 8 and the check byte at 9, ten bytes in all.
	    */
	   @Override  
	   public final void handleMessage(Message msg) {     
	        int len;
	        int i;
	        boolean valid = true;
				     					     	 
   	        if((len=msg.arg1) > 0){//UART data
      	        int[] buffer = new int [len];
    	        
    	        // readUartBytes can return fewer bytes than announced, so len becomes the count
    	        // actually read and every later bound uses it.
    	        len = owner.readUartBytes(buffer, len);
    	        // Cleared first so that every rejection path leaves no stale payload for the
    	        // waiting caller.
    	        owner.response=null;
    	        if(len<3){
    	        	valid=false;
    	        	Log.e("SReaderApi", "Response len is invalid!!");
    	        }    	        
   	        	if(valid && buffer[0]!=0x1c){
   	        		Log.e("SReaderApi", "Response Frame is invalid!!1");
   	        		valid = false;
   	        	}
   	        	
    	        int data_len=0;
    	        int EDC=0;
    	        int ETX=0;
    	        int rxEDC=0;
   	        	if(valid){
   	        		// Big-endian length: buffer[1]=0x00 and buffer[2]=0x05 give 5.
   	        		data_len=(((buffer[1]&0xff)<<8)|(buffer[2]&0xff));   	
   	        		if(data_len<2){
   	        			Log.e("SReaderApi", "Respone Frame is invalid!!2");
   	        			valid=false;
   	        		}    	        		
   	        	}
   
   	        	if(valid){
   	        		// A length of 2 means status bytes only; larger values carry data_len-2
   	        		// payload bytes starting at index 3.
   	        		if(data_len != 2) {   	        			
   	        			if(buffer.length-3 >= data_len){
   	        				owner.response = new int [data_len - 2];
   	        				System.arraycopy(buffer, 3, owner.response, 0, data_len - 2);
   	        				// EDC collects the XOR of the payload bytes; it is folded into the
   	        				// frame check below as a single term.
   	        				EDC=0;
   	        				for(i=0;i<data_len - 2;i++){
   	        					EDC ^= owner.response[i];
   	        				}
   	        				owner.sw1 = buffer[data_len + 1];
   	        				owner.sw2 = buffer[data_len + 2];
   	        				
	        				// ETX and the check byte are read only if len reaches them; otherwise
	        				// they stay 0, and an ETX of 0 fails the 0x3f test below, so a
	        				// truncated frame is rejected.
	        				if(len > data_len+3){
	        					ETX =  buffer[data_len + 3];
	        					if(len > data_len+4){
	        						rxEDC = buffer[data_len + 4];
	        					}	        					
	        				}
	        				
   	        			}else{
   	        				Log.e("SReaderApi", "Invalid data length!!");
   	        				valid =false;
   	        			}
   	        		}else if(len < 5){
   	        			Log.e("SReaderApi", "Invalid data length!!");
   	        			valid =false;
   	        		}else{
   	        			owner.sw1 = buffer[3];
       	        		owner.sw2 = buffer[4];
       	        		if(len > 5){
       	        				ETX =  buffer[5];

	        					if(len > 6){
	        						rxEDC = buffer[6];
	        					}	        					
	        				}	        				
   	        		}

	        		if((valid)){
   	        			if(ETX != 0x3f){
   	        				Log.e("SReaderApi", "Respone Frame is invalid!!3");
   	        				valid = false;   	        				
   	        			}	        		    
	        		}
	        		
	        		if(valid){	        	
	        		   // The check byte must equal the XOR of the start byte, both length bytes,
	        		   // every payload byte, sw1, sw2 and ETX; XOR ignores order, so the payload
	        		   // XOR can be added as one term.
	        		   if(rxEDC != (0x1c ^ owner.sw1 ^ owner.sw2 ^ ETX ^ buffer[1] ^ buffer[2] ^ EDC)){
	        			   Log.e("SReaderApi", "EDC is invalid!!!");
	        			   valid = false;
	        		   }	
	        		}
   	        	}
    	        
    	        if(valid){
    	        	Log.v("SReaderApi", "sw1="+owner.sw1+" sw2="+owner.sw2);
    	        	// Default text for status pairs not listed; each case overrides it only for
    	        	// the listed sw2 values, e.g. 0x6f 0x30 gives "T1,T2 Empty" while 0x90 0x05
    	        	// keeps the default.
    	        	owner.errorString="Unkown";
    	        	switch(owner.sw1){
    	        	case 0x6e:
    	        		if(owner.sw2 == 0x00)owner.errorString="Command length Error";
    	        		break;
    	        	case 0x6d:
    	        		if(owner.sw2 == 0x00) owner.errorString="Command Instruction Error";
    	        		break;
    	        	case 0x57:
   	        			if(owner.sw2 == 0x00) owner.errorString="Command EDC Error";
    	        		break;
    	        	case 0x6f:
   	        			if(owner.sw2 == 0x10) owner.errorString="T1 Empty";
   	        			else if(owner.sw2 == 0x20) owner.errorString="T2 Empty";
   	        			else if(owner.sw2 == 0x40) owner.errorString="T3 Empty";
   	        			else if(owner.sw2 == 0x30) owner.errorString ="T1,T2 Empty";
   	        			else if(owner.sw2 == 0x60) owner.errorString ="T2,T3 Empty";
   	        			else if(owner.sw2 == 0x50) owner.errorString ="T1,T3 Empty";
   	        			else if(owner.sw2 == 0x01) owner.errorString="T1 Error";
   	        			else if(owner.sw2 == 0x02) owner.errorString="T2 Error";
    	        		else if(owner.sw2 == 0x04) owner.errorString ="T3 Error";
   	        			else if(owner.sw2 == 0x03) owner.errorString ="T1,T2 Error";
    	        		else if(owner.sw2 == 0x06) owner.errorString ="T2,T3 Error";
   	        			else if(owner.sw2 == 0x05) owner.errorString ="T1,T3 Error";
   	        			else if(owner.sw2 == 0x07) owner.errorString ="T1,T2,T3 Error";
   	        			else owner.errorString ="Data Error in Decode";
    	        		break;
    	        	case 0x90:
   	        			if(owner.sw2 == 0x00) owner.errorString ="ACK";
    	        		else if(owner.sw2 == 0x01) owner.errorString ="Power On ACK";
    	        		else if(owner.sw2 == 0x02) owner.errorString ="Card Data ready ACK";
    	        		break;
    	        	case 0x50:
    	        		if(owner.sw2 == 0x00) owner.errorString="Response Timeout";
    	        		break;
    	        	}
    	        }else if(len== -1){ //Cancel all job... Finish function waiting
    	        	owner.response=null;
    	        	owner.errorString="cancel all";
    	        	owner.sw1=0;
    	        	owner.sw2=0;
    	        }else{
    	        	owner.response = null;
    	        	owner.errorString = "Invalid Response Frame";   	
    	        }
	        }else{ //Cancel all job... Finish function waiting
	        	owner.response=null;
	        	owner.errorString="cancel all";
	        	owner.sw1=0;
	        	owner.sw2=0;
	        }
   	        
   	        // Cancels and rejected frames wake every waiter, since none of them has a usable
   	        // result; a frame with a payload wakes a single waiter.
   	        synchronized(owner.lock){
   	        	if(len < 0 || owner.response == null){
   	        		owner.lock.notifyAll();
   	        	}else{
   	        		owner.lock.notify();
   	        	}
   	        }
   	    }   
	}
	/**
	 * Hosts the Looper that UartHandler runs on, so frame parsing and notification happen off the
	 * audio threads.
	 */
	private final class LooperThread extends Thread{
		private Looper looper;
		private SReaderApi owner;	
		
		private LooperThread(){
			looper = null;
			owner = SReaderApi.this;
		}		
		
		public final void run(){
			// Looper.prepare must precede myLooper and the handler so the handler binds to this
			// thread's queue; loop then blocks until quit.
			Looper.prepare();				    
			looper = Looper.myLooper();
			handler = new UartHandler(looper);
	        Looper.loop();
		}		
		
		/**
		 * Does nothing if run has not yet created the looper.
		 */
		public final void quit(){
			if(looper != null){
				looper.quit();
			}
		}
	};
	
	public static SReaderApi getSreaderInstance(){
	    return instance;
	}
	
	   /**
     * Thread that encodes queued command bytes into audio and plays them
     */	
	public final class PlayThread extends Thread{		
		private int readBufferSize;
		private int writeBufferSize;
		/**
		 * Frames per write: the larger of half the minimum record and half the minimum play buffer
		 * sizes (bytes / 2 per 16-bit sample), times 20; e.g. minimums of 4096 and 3528 bytes give
		 * max(2048, 1764) * 20 = 40960 frames.
		 */
		private int bufferFrames;
		/**
		 * Interleaved stereo, left at even indices and right at odd ones, hence 2 * bufferFrames
		 * shorts.
		 */
		private short[] samples;
		/**
		 * Position 0..19 in the right-channel wave, kept across buffers so the wave continues
		 * without a jump.
		 */
		private int phase;
		/**
		 * Samples for one command byte; the longest sequence, with preamble, is 400 entries, which
		 * fits the 512 allocated.
		 */
		private int[] toneSequence;
		/**
		 * sequencePos is the next entry to emit and toneCount the sequence length; the sequence is
		 * finished when they are equal.
		 */
		private int sequencePos;
		private int toneCount;
		/**
		 * -1 while idle, so the next byte gets a preamble; 6 while a byte is being sent.
		 */
		private int state;
		private SReaderApi owner;
		/**
		 * Serializes use of player between this thread and Stop so the AudioTrack is stopped and
		 * released once.
		 */
		private final Object bufferLock = new Object();
		AudioTrack player;

		public PlayThread() throws Exception{		
			super();
			toneSequence = new int[1024/2];
			phase = 0;
			sequencePos = 0;
			toneCount = 0;
			state = -1;
			player = null;		
			owner = SReaderApi.this;		

			readBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			bufferFrames = readBufferSize/2;
			Log.v("SReaderApi", "readbufferSize="+readBufferSize);
			
			writeBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			bufferFrames = bufferFrames > writeBufferSize/2 ? bufferFrames : writeBufferSize/2;
			Log.v("SReaderApi", "writebufferSize="+writeBufferSize);
			bufferFrames *= 20;
			// Track buffer size is 2 channels * 2 bytes * bufferFrames, matching one full write of
			// samples.
			player = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, 2*2*(bufferFrames), AudioTrack.MODE_STREAM);
			samples = new short[2*(bufferFrames)];			
		
			player.setStereoVolume(1.0f, 1.0f);
		}

		/**
		 * Each pass fills one buffer with a fixed wave on both channels, overwrites the left
		 * channel with command tones and writes it; the blocking stream write paces the loop to
		 * playback speed.
		 */
		@Override
		public final void run(){
			Log.v("SReaderApi", "w_thread running..");
			int i,p;
			double factor;
			synchronized(bufferLock){
				if(player != null) player.play();
			}

			while(owner.running){
				// Muting is polled once a second, so it takes effect up to a second late; Stop's
				// interrupt cuts the sleep short so the loop sees running false.
				while(owner.muted && owner.running){
					try{
						sleep(1000);
					}catch(InterruptedException e){
						Log.e("SReaderApi", "INTERRUPT!");
					}
				}

				for(i=0,p=0;i<bufferFrames;i++){
					// Phase advances a quarter cycle per sample: phases 0, 1, 2, 3 give sine
					// values 1, 0, -1, 0, so the right channel repeats -32767, 0, 32767, 0, a
					// 4-sample period; 20 is a multiple of 4, so the wrap keeps the pattern.
					factor = Math.sin(Math.PI * (phase * 0.5 + 0.5));
					// This left-channel value is always overwritten by the tone loop below.
					samples[p++] = -32767;
					samples[p++] = (short)(factor * (-32767));
										
					phase ++;
					phase = (phase >= 20) ? 0 : phase ;
				}
	
				// only the left channel is replaced by command tones; the right one keeps the wave written above
				for(i=0,p=0; i<bufferFrames;i++,p+=2){
					// When the current sequence is finished, the next queued byte is fetched and
					// encoded into toneSequence starting from index 0.
					if(sequencePos == toneCount){
						toneCount = 0;
						sequencePos = 0;
						if(owner.cmdReadIndex != owner.cmdWriteIndex){
							int bits;
							if((bits = owner.pollCmdByte()) != -1){
								// A preamble is added only when the previous fetch found the queue
								// empty (state -1), so back-to-back bytes are sent without one.
								int enforce_preamble = (state == -1) ? 1 : 0;

								if(bits >= 0 && bits <= 255){
									if(bits == 256){ // enforced Preamble
										for(int c1=0;c1<40;c1++){
											toneSequence[toneCount++] = -32767;
										}
										for(int c1=0;c1<4;c1++){
											for(int c2=0;c2<10;c2++){
												toneSequence[toneCount++] = 32767;
											}
											for(int c2=0;c2<10;c2++){
												toneSequence[toneCount++] = -32767;
											}	
										}
									}else{
										int tone=-32767;
										int bit;
										int parity=1; // odd parity
								
										// Preamble of 40 low samples followed by four 20-sample
										// high/low cycles, 120 samples.
										if(enforce_preamble != 0){
											for(int c1=0;c1<40;c1++){
												toneSequence[toneCount++] = -32767;
											}
											for(int c1=0;c1<4;c1++){
												for(int c2=0;c2<10;c2++){
													toneSequence[toneCount++] = 32767;
												}
												for(int c2=0;c2<10;c2++){
													toneSequence[toneCount++] = -32767;
												}	
											}
										}

										// 20 high samples ahead of the data bits, so the first
										// data half, which starts low, begins with an edge.
										for(int c1=0;c1<20;c1++){
											toneSequence[toneCount++] = 32767;
										}
										
										// Bits go out LSB first, 20 samples each in two 10-sample
										// halves; the level flips between halves for a 1 and
										// always flips at the bit end, so a 1 carries a mid-bit
										// edge and a 0 is one 20-sample level.
										for(int c1=0;c1<8;c1++){
											bit = bits & 1;
											bits >>= 1;

											parity += bit;
											for(int c2=0;c2<10;c2++){
												toneSequence[toneCount++] = tone;
											}
											if(bit>0){
												tone = -tone;
											}
											for(int c2=0;c2<10;c2++){
												toneSequence[toneCount++] = tone;
											}
											tone = -tone;										
										}

										// Parity starts at 1 and counts the ones, so this bit is 1
										// when the byte has an even number of ones: 0x1b has four,
										// parity 5, bit 1; the ones including parity always total
										// an odd count.
										bit = parity & 1;
										for(int c2=0;c2<10;c2++){
											toneSequence[toneCount++] = tone;
										}
										if(bit>0){
											tone = -tone;
										}
										for(int c2=0;c2<10;c2++){
											toneSequence[toneCount++] = tone;
										}

										// Trailer of 10 low, 10 high and 20 low samples; without a
										// preamble one byte takes 20 + 160 + 20 + 40 = 240
										// samples, about 5.4 ms at 44100 Hz.
										for(int c2=0;c2<10;c2++){
											toneSequence[toneCount++] = -32767;
										}

										for(int c2=0;c2<10;c2++){
											toneSequence[toneCount++] = 32767;
										}

										for(int c1=0;c1<20;c1++){
											toneSequence[toneCount++] = -32767;
										}
									}
								}
								state = 6; // sending start								
							}else{
								state = -1;								
							}
						}else{
							state = -1;							
						}						
					}
					// Outside a sequence the left channel is written as 0.
					if((state == 6) && (toneCount>0)){
						samples[p] = (short)toneSequence[sequencePos++];
					}else{
						samples[p] = 0;
					}		
				}
				  		

				// The null and play-state checks under bufferLock keep this thread from writing
				// after Stop has stopped or released the player.
				synchronized(bufferLock){
					if(player != null && player.getPlayState() != AudioTrack.PLAYSTATE_STOPPED){					
						player.write(samples, 0, 2*(bufferFrames));						
					}
				}
			}
			Log.v("SReaderApi", "w_thread exit..");
			
			// Releases the player if Stop has not already done so; both sides null the field under
			// the same lock, so release happens once.
			synchronized(bufferLock){
				if(player != null){				
					Log.v("SReaderApi", "finalize player");
					player.stop();
					player.release();
					player = null;
				}
			}
		}
	}
	   /**
     * Thread that demodulates recorded audio into UART bytes
     */	
	public final class RecordThread extends Thread{  
		AudioRecord recorder;
		private int readBufferSize;
		private int writeBufferSize;
		private int bufferFrames;
		private short[] samples;

		/**
		 * currentBit and previousBit are the signs of the current and previous samples, 1 for zero
		 * or above.
		 */
		private int currentBit; 
		private int previousBit;  
		/**
		 * 0 is idle, -1 counts leading 1 symbols and 5 receives a byte; any pulse of the wrong
		 * width resets it to 0.
		 */
		private int decodeState; 
		/**
		 * Samples since the last sign change, each about 22.7 µs at 44100 Hz.
		 */
		private int step;  
		/**
		 * Nonzero after the first of two half pulses; the second one completes a 1 symbol.
		 */
		private int	pendingHalf;   
		/**
		 * Value of the last symbol: 1 for a pair of half pulses, 0 for one full pulse.
		 */
		private int	pulseLong; 
		/**
		 * Position in the byte: 0..7 data, 8 parity, 9 stop, 10 the symbol that ends the byte.
		 */
		private int	bitCount; 
		private int	shiftByte;		
		/**
		 * Counts ones among the data bits; only its low bit is used, so byte overflow does not
		 * matter.
		 */
		private byte parityCount; 
		/**
		 * Bytes decoded since the last count was reported to the handler.
		 */
		private int	byteCount; 
		private SReaderApi owner;
		private final Object bufferLock = new Object();
		
		public RecordThread() throws Exception{ 
			
			super();
			currentBit = 0;
			previousBit = 0;
			decodeState = 0;
			step = 0;
			pendingHalf = 0;
			pulseLong = 0;
			bitCount = 0;
			shiftByte = 0;
			parityCount = 0;
			byteCount = 0;
			recorder = null;
			owner = SReaderApi.this;
			
			readBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			bufferFrames = readBufferSize/2;
			Log.v("SReaderApi", "readbufferSize="+readBufferSize);
			
			writeBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			bufferFrames = bufferFrames > writeBufferSize/2 ? bufferFrames : writeBufferSize/2;
			Log.v("SReaderApi", "writebufferSize="+writeBufferSize);
			bufferFrames *= 20;
			// Mono record buffer of 2 * bufferFrames bytes, so one read can fill samples.
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,44100,AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2*bufferFrames);	  
			samples = new short[bufferFrames];
		}	
	   /**
     *処理部分
     */	
		@Override
		 public final void run(){
			Log.v("SReaderApi", "r_thread running..");
			synchronized(bufferLock){
				if(recorder != null) recorder.startRecording();
			}
			while(owner.running){
				while(owner.muted && owner.running){
					try{
						sleep(1000);											
					}catch(InterruptedException e){
						Log.e("SReaderApi", "INTERRUPT!");						
					}					
				}
				demodulate();					
			}
			Log.v("SReaderApi", "r_thread exit..");		
			
			synchronized(bufferLock){
				if(recorder != null){
					Log.v("SReaderApi", "finalize recorder");
					recorder.stop();
					recorder.release();
					recorder = null;			
				}
			}
		}	
	   /**
     *デモジュレ部分
     */		
		private int demodulate(){
			int l;
	   
			// Reads under bufferLock so Stop cannot release the recorder mid-read; returns 0 once
			// the recorder is gone or stopped, and a negative code from read leaves the loop below
			// empty.
			synchronized(bufferLock){
				if(recorder == null || recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED){
					return 0;
				}
				l = recorder.read(samples, 0, bufferFrames);		
			}

			for(int i=0;i<l;i++){	   	   
				// More than 46 samples (about 1 ms) without an edge ends a burst. step is pinned
				// at 24 so it cannot overflow, and the next edge then falls outside both pulse
				// ranges and resets the decoder. Decoded bytes are reported only while the decoder
				// is idle.
				if(step > 46){
					step = 24;
					if((byteCount > 0) && (decodeState == 0)){
						owner.sendDataLength(byteCount);
						byteCount = 0;
					}   	   
				}   	   

				currentBit = (samples[i] < 0) ? 0 : 1;
				if(previousBit != currentBit){
					int steplength = step; 	   
					step = 0;
					previousBit = currentBit; 	   	   

					// Pulses are classified with a tolerance of two samples around 10 (half) and
					// 20 (full): 11 samples is a half, while 15 or 25 is rejected.
					if((steplength > 7) && (steplength < 13)){   //half bit   	   
						pulseLong = 1;
						if(pendingHalf == 0){
							pendingHalf = 10;   	   	   	   	   	   	   	   
							// These continue paths skip the step++ at the loop end, so they
							// increment step themselves to keep the count in samples.
							step++;
							continue;
						}
                        pendingHalf = 0; 	   	   	   
					}else if ((steplength > 17) && (steplength < 23)){   //full bit		
						pulseLong = 0;   	   		 	   	   
						pendingHalf = 0;
					}else{
						decodeState = 0;
						step++;
						continue;
					}	       		
	     	   
					switch(decodeState){   	   
					// From idle, a 1 symbol starts counting the preamble and a 0 symbol starts a
					// byte directly.
					case 0:   
						if(pulseLong!=0){   
							decodeState = -1;   
							bitCount = 0;   
						}else{						
							decodeState = 5;
							bitCount = 0;  
							parityCount = 0;
							shiftByte = 0;
						}   	        				   	   	   	   	   
						break;	   	   	   	   
					// Ones are counted until the first 0, which acts as the start of a byte.
					case -1:   
						if(pulseLong==0){	   	   	   
							decodeState = 5;   
							bitCount = 0; 
							parityCount=0;
							shiftByte=0;						
						}else{   
							bitCount++;
							decodeState = -1;   
						}	    	   	   	   	   	   
						break;   	           
					case 4:
						if(pulseLong==1){
							decodeState = 5;
							bitCount = 0;
							parityCount=0;
							shiftByte=0;
						}else{
							decodeState = 0;
						}
						break;
					case 5:   
						if (bitCount < 8) {  
							// Each symbol enters at bit 7 and shifts down, so after 8 symbols the
							// first one received is bit 0: symbols 1,1,0,1,1,0,0,0 give 0x1b.
							shiftByte = ((shiftByte) >> 1) + (pulseLong << 7);		
							bitCount++;
							parityCount += pulseLong; 	           	        		   
						}else if(bitCount == 8){//parity check
							// Parity passes when the parity symbol differs from the low bit of the
							// ones count, i.e. the ones including parity are odd; a failure drops
							// the byte and returns to idle.
							if(pulseLong != (parityCount & 1)){						
								bitCount++;	   	   	   	   	   	   	   
							}else{	   	   	   	   	   	   
								decodeState = 0;  
								bitCount = 0;	   	   	   	   	   			  
							}	   	   		   	   	   	   
						}else if(bitCount==9){//stop bit					
							// The byte is stored only after valid parity and a stop symbol of 1;
							// putUartByte drops it when the ring is full.
							if(pulseLong==1){								
								bitCount++;		   					   	   	   	   	   	   	   		
								Log.v("SReaderApi", "put_input_byte..");								
								owner.putUartByte(shiftByte);		
								byteCount ++;
							}else{
								decodeState = 0;
								bitCount = 0;
							}   	   		
						}else{
							// The symbol after the stop bit ends the byte and returns to idle
							// either way; the two branches differ only in the log.
							decodeState = 0;
							if(pulseLong==0 && currentBit==1){
								bitCount = 0;
								Log.v("SReaderApi", "guardbit=1");
							}else{
								bitCount = 0;
								Log.v("SReaderApi", "guardbit=0");
							}	   	   	   	   	  	   	   
						}	    	   	   	   	   	   
						break;   	           	   	   	 	   	   	   	   
						default:
							break;
					}   		
				}  	 	   	   	   	   
				step++;// at 44100, each sample is 22us
    	  	   			 		
			}		
			return l;	   
		}

	}   
	
	/**
	 * Full when the write index sits just behind the read index, including the wrapped case read
	 * 0, write 4095; e.g. read 10, write 9 is full, so the byte is dropped and false returned.
	 */
	public boolean putUartByte(int uartByte){
		if((uartWriteIndex == uartReadIndex-1) || uartWriteIndex >= (uartReadIndex+uartBuffer.length-1)){
			return false;
		}
		uartBuffer[uartWriteIndex++]=uartByte;
		if(uartWriteIndex>=uartBuffer.length){
			uartWriteIndex=0;
		}	
		Log.v("SReaderApi", "uartByte=0x"+Integer.toHexString(uartByte));
		return true;		
	}
	
	public final int readUartBytes(int[] textbuf, int len){
		int count=0;
		// The write index is read once, so bytes the recorder appends during the copy wait for the
		// next call.
		int wPos = uartWriteIndex;
				
		if(uartReadIndex==wPos)return count;
		int hPos;	
		hPos=uartReadIndex;
		// Copies up to len bytes, wrapping at the array end; returns 0 when empty.
		while(hPos != wPos && count < len){
			textbuf[count++] = uartBuffer[hPos++];
			if(hPos >= uartBuffer.length)hPos = 0;
		}
		uartReadIndex = hPos;		
		return count; 		
	}
	
    private int writeCmd(int[] cmdbuf, int len){		
		int w_len=0;
		int remains;		    		
		
		if(len <= 0)return w_len;
	   
		// Free slots, minus the one kept empty: length 4096, write 10, read 3 gives 4096 - 10 + 3
		// - 1 = 4088; write 3, read 10 gives 6.
		remains=(cmdWriteIndex < cmdReadIndex) ? (cmdReadIndex-cmdWriteIndex-1) : (cmdBuffer.length-cmdWriteIndex+cmdReadIndex-1);
		// A frame that does not fit is not queued at all, and 0 is returned.
		if(len > remains) return w_len;
				
		// The copy is split at the array end: write 4094 and len 6 put 2 bytes at the end and 4 at
		// the start, leaving the index at 4.
		int len1 = Math.min(cmdBuffer.length-cmdWriteIndex, len);
		System.arraycopy(cmdbuf, 0, cmdBuffer, cmdWriteIndex, len1);
		if(len1 < len)
			System.arraycopy(cmdbuf, len1, cmdBuffer, 0, len-len1);

		w_len = len;
	   
		cmdWriteIndex += w_len;
		if(cmdWriteIndex >= cmdBuffer.length)
			cmdWriteIndex -= cmdBuffer.length;
		return  w_len;
	}
   
	public final int pollCmdByte(){
		int cmdByte;
		// -1 signals an empty queue; PlayThread then goes idle.
		if(cmdReadIndex == cmdWriteIndex) return -1;
		
		cmdByte = cmdBuffer[cmdReadIndex++];
		if(cmdReadIndex >= cmdBuffer.length)
			cmdReadIndex = 0;		
		return cmdByte;
	}
	
	/**
	 * Posts the byte count (or -1 for a cancel) as arg1 to UartHandler; dropped while stopped or
	 * before LooperThread has created the handler.
	 */
	private void sendDataLength(int datalen){
		if(running && handler != null){
			handler.sendMessage(handler.obtainMessage(0, datalen, 0));
		}
	}	

	/**
	 * Allocates the ring buffers and sets defaults; no threads or audio objects exist until Init.
	 */
	public SReaderApi(){
		errorString = "";
		running = false;
		muted = false;
		uartBuffer = new int[4096];
		uartReadIndex = 0;
	    uartWriteIndex = 0;		    
		cmdBuffer = new int[4096];
		cmdReadIndex = 0;
	    cmdWriteIndex = 0;		
		handler = null;
		looperThread = null;
		recordThread = null;
		playThread = null;
		mainKey = "MAIN_KEY_16BYTES";
		counter=null;

		response = null;
		sw2 = sw1 = 0;
	}
	
	/**
	 * Constructing RecordThread and PlayThread builds the AudioRecord and AudioTrack, which can
	 * throw; then false is returned and fields assigned before the failure keep their new objects.
	 */
	public boolean Init(){
		try{
			looperThread = new LooperThread();
			recordThread = new RecordThread();
			playThread = new PlayThread();
		}catch(Exception e){
			Log.e("SReaderApi", "new thread error!");
			return false;
		}		
		return true;		
	}
	
	/**
	 * Checks the audio threads only, not looperThread.
	 */
	public boolean isInit(){
		if(recordThread != null && playThread != null){
			return true;
		}else{
			return false;
		}		
	}
	
	/**
	 * Indexes are reset under this monitor, the one command methods hold while queuing, before the
	 * threads start. A Thread starts once, and Stop nulls the audio threads so isInit turns false,
	 * so Start after Stop needs Init again.
	 */
	public void Start(){
		if(isInit() && !running){
			synchronized(this){
				running = true;
				uartReadIndex=0; 
				uartWriteIndex=0;
				cmdReadIndex=0; 
				cmdWriteIndex=0;
			}		
			looperThread.start();
			recordThread.start();
			playThread.start();			
		}else{
			Log.e("SReaderApi", "thread is not create or already run!!");
		}		
	}
	
	public void Stop(){
		if(!isInit() || !running){
			return;
		}

		Log.v("SReaderApi", "Stop....");

		synchronized(this){
			running = false;
		}

		Log.v("SReaderApi", "Stop1....");
		// The interrupts cut the one-second muted sleeps short so both loops see running false.
		recordThread.interrupt();
		playThread.interrupt();
				
		Log.v("SReaderApi", "Stop2....");
		
		// Wakes every command caller blocked on lock so none keeps waiting after the stop.
		synchronized(lock){
			lock.notifyAll();
		}

		looperThread.quit();

		try{
			Log.v("SReaderApi", "Stop3....");			

			// Recorder and player are released here under each thread's bufferLock, possibly
			// before those threads exit; their exit code then finds null and skips. The thread
			// fields are nulled in finally even if release throws.
			if(recordThread != null){
				synchronized(recordThread.bufferLock){
					if(recordThread != null && recordThread.recorder != null){
						Log.v("SReaderApi", "Stop recorder");	
						recordThread.recorder.stop();
						Log.v("SReaderApi", "release recorder");						
						recordThread.recorder.release();
						recordThread.recorder = null;
					}
				}
			}
		}catch(Exception e){
			Log.e("SReaderApi", "Stop recorder err!");	
		}finally{
			recordThread = null;
		}

		try{
			Log.v("SReaderApi", "Stop4....");			
			
			if(playThread != null){
				synchronized(playThread.bufferLock){
					if(playThread != null && playThread.player != null){
						Log.v("SReaderApi", "Stop player");
						playThread.player.stop();
						Log.v("SReaderApi", "release playser");
						playThread.player.release();
						playThread.player = null;
					}
				}
			}
		}catch(Exception e){
			Log.e("SReaderApi", "Stop player err!");
		}finally{
			playThread = null;
		}		
	};
 
	public void SetMute(boolean set){
		muted = set;
	}
	
	public String GetErrorString(){
		return errorString;
	} 	
	
	/**
	 * Each byte is ORed into 0xffffff00 so toHexString always gives 8 characters whose last two
	 * are the byte with a leading zero: 0x0a gives "ffffff0a", then "0a"; lowercase, or null
	 * without payload.
	 */
	private String getResponseHex(){
		if(response == null)return null;
	    String hex = "";
	    int i;
	    for(i=0;i<response.length;i++){
	    	hex += Integer.toHexString(0xffffff00|(response[i]&0xff)).substring(6);
       	}	   
	    return hex;
	}
	
	/**
	 * Each payload byte becomes the char with the same code, 0..255.
	 */
	private String getResponseAscii(){
		if(response == null)return null;
	    String version = "";
	    int i;
	    for(i=0;i<response.length;i++){
	    	version += (char)(response[i]&0xff);
	    }
	    return version;
	    
	}
	
	/**
	 * Queues a request frame, then waits on lock for UartHandler; elapsed time is measured by wall
	 * clock, and waking at or after timeout throws TimeoutException. timeout must be positive:
	 * with 0, wait has no limit and elapsed >= 0 always throws. Returns the payload as text, or
	 * null without payload.
	 */
	public String GetVersion(long timeout) throws Exception{
		if(!running) return null;

		int[] frame_header={0x1b,0x31,0,0,0x2f,0x05};		
	   	synchronized(this){
			writeCmd(frame_header, frame_header.length);
		}

		// Any notify on lock ends the wait, including one from Stop or a cancel, and the result is
		// read from the shared fields.
		synchronized(lock){
			try{
				long now_time = System.currentTimeMillis();
				lock.wait(timeout);
				long elapsed = System.currentTimeMillis() - now_time;
				if(elapsed >= timeout){
					throw new TimeoutException();
				}			    			    	
			}catch(Exception e){
				Log.e("SReaderApi", "GetVersion error!");
				throw e;						
			}	
		}

		return getResponseAscii();		
	}
	
	/**
	 * Same handshake as GetVersion; the payload is returned as hex, the form GenerateWorkingKey
	 * expects for VB_KSN.
	 */
	public String GetKSN(long timeout) throws Exception{
		if(!running) return null;

		int[] frame_header={0x1b,0x32,0,0,0x2f,0x06};		
	   	synchronized(this){
			writeCmd(frame_header, frame_header.length);
		}

		synchronized(lock){	
			try{
				long now_time = System.currentTimeMillis();
				lock.wait(timeout);
				long elapsed = System.currentTimeMillis() - now_time;
			    if(elapsed >= timeout){ //time out
			    	throw new TimeoutException();
			    }			    	
			}catch(Exception e){
				Log.e("SReaderApi", "GetKSN error!");
				throw e;					
			}
		}
					    			    
	    return getResponseHex();
	}	
	
	/**
	 * Same handshake; the hex payload is the random input of GenerateWorkingKey.
	 */
	public  String GetRandom(long timeout) throws Exception{
		if(!running) return null;

		int[] frame_header={0x1b,0x33,0,0,0x2f,0x07};		
	   	synchronized(this){
			writeCmd(frame_header, frame_header.length);
		}
		
		synchronized(lock){	
			try{
				long now_time = System.currentTimeMillis();
				lock.wait(timeout);
				long elapsed = System.currentTimeMillis() - now_time;
				
				if(elapsed >= timeout){ //time out
			    	throw new TimeoutException();
			    }			    	
			}catch(Exception e){
				Log.e("SReaderApi", "GetRandom error!");
				throw e;						
			}
		}
	    
	    return getResponseHex();
	}	
	
	/**
	 * Same handshake; the hex payload is the en_data input of TriDesDecryption.
	 */
	public  String ReadCard(long timeout) throws Exception{
		if(!running) return null;

		int[] frame_header={0x1b,0x41,0,0,0x2f,0x75};		
	   	synchronized(this){
			writeCmd(frame_header, frame_header.length);
		}

		synchronized(lock){			
			try{
				long now_time = System.currentTimeMillis();
				lock.wait(timeout);
				long elapsed = System.currentTimeMillis() - now_time;
				if(elapsed >= timeout){ //time out
			    	throw new TimeoutException();
			    }			    
			}catch(Exception e){
				Log.e("SReaderApi", "GetData error!"+e);
				throw e;			 
		   }			 
		}
	 		 
	    return getResponseHex();
	}	
	
	/**
	 * Waits a fixed 3 seconds for the reply and swallows every exception, timeouts included.
	 */
	public  void Cancel(){
		if(!running) return;

		Log.e("SReaderApi", "do Cancel!....");

		int[] frame_header={0x1b,0x81,0,0,0x2f,0xb5};
		synchronized(this){
			writeCmd(frame_header, frame_header.length);
		}

		synchronized(lock){	
			try{				
			    long now_time = System.currentTimeMillis();
			    lock.wait(3000);
			    long elapsed = System.currentTimeMillis() - now_time;						    
			    if(elapsed >= 3000){
			    	throw new TimeoutException();
			    }
			    if(sw1 == 0x90 && sw2 == 0x00) Log.v("SReaderApi", "Cancel success!");
			}catch(Exception e){						
			    Log.e("SReaderApi", "Cancel error!");						
		    }
		}

		// Posting -1 makes the handler clear the result and notifyAll, so any other waiting caller
		// gets "cancel all". The ring resets then discard queued commands and undelivered bytes.
		sendDataLength(-1);	
		uartReadIndex=0; 
   	    uartWriteIndex=0;
   		cmdReadIndex=0; 
   		cmdWriteIndex=0;		  	
	}
	
	/**
	 * Parses pairs of hex digits in either case; an odd trailing character is ignored, null or
	 * empty gives null, and a non-hex character throws NumberFormatException. Example: "1B" gives
	 * a=1, b=11, byte 0x1B.
	 */
	private static byte[] hexToBytes(String hexStr) {
		if (hexStr == null || hexStr.length() <= 0) {
			return null;
		}
		byte[] bTemp = new byte[hexStr.length() / 2];
		for (int i = 0; i < hexStr.length() / 2; i++) {			
			int a = Integer.parseInt(hexStr.substring(2 * i, 2 * i + 1), 16);
			int b = Integer.parseInt(hexStr.substring(2 * i + 1, 2 * i + 2),
					16);
			bTemp[i] = (byte) ((a << 4) + b);
		}
		return bTemp;
	}

	/**
	 * Two uppercase digits per byte: {0x0a, (byte)0xff} gives "0AFF".
	 */
	private static String bytesToHex(byte[] buf) {
		StringBuffer stringBuffer = new StringBuffer();
		String str = null;
		for (int i = 0; i < buf.length; i++) {
			str = Integer.toHexString(buf[i] & 0xFF);
			if (str.length() == 1) {
				stringBuffer.append('0').append(str);
			} else {
				stringBuffer.append(str);
			}
		}
		return stringBuffer.toString().toUpperCase();
	}

	public void SetMainKey(String main_key) {
		mainKey = main_key;
	}
	
	public String GetMainKey() {
		return mainKey;
	}
		
    /**
     * random: the response of GetRandom function
     * VB_KSN: the response of GetKSN function 
     */	
		
	public String GenerateWorkingKey(String random,String VB_KSN){		
		Log.v("SReaderApi", "random="+random);
		// DES-decrypts the random with the main key; decryptDes returns null on failure, which the
		// check below turns into a null result.
		counter=decryptDes(mainKey,random);
		Log.v("SReaderApi", "counter="+counter);
		// Counter and KSN must each be 16 hex characters, 8 bytes; a null VB_KSN throws
		// NullPointerException here unless counter has already failed.
		if (counter == null || counter.length() != 16 || VB_KSN.length() != 16) {
			Log.e("SReaderApi", "counter or ksn length is not 8");
			return null;
		} else {
			int i;
			Log.v("SReaderApi", "ksn="+VB_KSN);
			byte[] ksn = hexToBytes(VB_KSN);
			byte[] cnt = hexToBytes(counter);
			byte[] mix = new byte[8];
			// The first half reverses KSN bytes 0..3 against counter bytes 4..7 (i=0:
			// ksn[3]^cnt[4], i=3: ksn[0]^cnt[7]). The second half keeps KSN bytes 4..7 against
			// counter bytes 3..0 (i=4: ksn[4]^cnt[3], i=7: ksn[7]^cnt[0]).
			for (i = 0; i < 8; i++) {
				if (i < 4)// mix[i]=ksn[3-i]^cnt[i+4]
					mix[i] = (byte) (ksn[3 - i] ^ cnt[i + 4]);
				else
					//mix[7:4]=ksn[7:4]^cnt[3:0]
					mix[i] = (byte) (ksn[i] ^ cnt[7 - i]);
			}
			byte[] TempKey_b;
			String TempKey_s;
			// Encrypting the 8-byte mix gives one 8-byte block.
			TempKey_s = tripleDesEncrypt(mainKey, bytesToHex(mix));
			if (TempKey_s == null) return null;
			TempKey_b = hexToBytes(TempKey_s);
			byte[] Encryption_b = new byte[16];
			// Working key is the encrypted block followed by the last 8 bytes of the main key's
			// encoding. The offset length()-8 counts characters, which matches bytes only when
			// each character encodes as one byte. The result is 32 hex characters, the form
			// TriDesDecryption accepts.
			System.arraycopy(TempKey_b, 0, Encryption_b, 0, 8);
			System.arraycopy(mainKey.getBytes(), mainKey.length() - 8,
					Encryption_b, 8, 8);
			return bytesToHex(Encryption_b);
		}
	}
	
    /**
     * DESKeySpec takes the first 8 bytes of the key string; fewer than 8 throws and yields null.
     * With ECB and no padding, en_data must decode to a multiple of 8 bytes or doFinal throws and
     * yields null; output is uppercase hex.
     */
    private String decryptDes(String mainkey,String en_data) {
    	
        byte[] de_key = mainkey.getBytes();
    	if(de_key == null){
    		 Log.e("SReaderApi", "Decryption_data key is null!!!");
    		return null;
    	}
    	SecureRandom sr = null;
    	SecretKey key = null;
    	try {   
            sr = new SecureRandom();   
            DESKeySpec dks = new DESKeySpec(de_key);   

            SecretKeyFactory keyFactory = SecretKeyFactory .getInstance("DES");   
            key = keyFactory.generateSecret(dks);
    	}catch (Exception e) {   
            e.printStackTrace();   
            return null;
        }  
    	// do the decryption with that key   
        try {				         
            Cipher dcipher = Cipher.getInstance("DES/ECB/NoPadding");   
            dcipher.init(Cipher.DECRYPT_MODE, key, sr);
            
            byte[] dec= hexToBytes(en_data);   
            
            byte[] decrypted = dcipher.doFinal(dec);
            return bytesToHex(decrypted);  
 	
       } catch (Exception e) {   
            e.printStackTrace();   
            return null;
       }            
    }
    
    /**
     * A 16-byte key is expanded to 24 as K1,K2,K1 by appending its first 8 bytes; other lengths
     * are passed on unchanged, and any exception yields null. With no padding, clear_data must
     * decode to a multiple of 8 bytes.
     */
    private String tripleDesEncrypt(String enc_key, String clear_data) {
    	Log.v("SReaderApi", "mix="+clear_data);
    	byte[] ekey = enc_key.getBytes();
    	byte[] en_key = ekey;
		SecretKey key = null;		
		if (ekey.length == 16) {
			en_key = new byte[24];
			System.arraycopy(ekey, 0, en_key, 0, 16);
			System.arraycopy(ekey, 0, en_key, 16, 8);
		}
		try {
			key = new SecretKeySpec(en_key, "DESede");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// do the encryption with that key
		try {
			Cipher ecipher = Cipher.getInstance("DESede/ECB/NoPadding");
			ecipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] dec = hexToBytes(clear_data);
            byte[] encrypted = ecipher.doFinal(dec);
            return bytesToHex(encrypted);     
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}        
    }  	
	/**
	 * Cuts at the first 0xFF byte: 31 32 FF FF gives 31 32, and an array without 0xFF is returned
	 * as is. A real data byte of 0xFF also ends the text there.
	 */
	private static byte[] trimPadding(byte[] txt){
		int i;
		byte[] newtxt;
		
		int plainTextLen;		
		for(i=0;i<txt.length;i++){
			if(txt[i]==(byte)0xff){
				break;
			}
		}
		if(i == txt.length){
			return txt;
		}else{
			plainTextLen = i;
		}
		
	
		newtxt = new byte[plainTextLen];
		System.arraycopy(txt, 0, newtxt, 0, plainTextLen);
		
		return newtxt;		
	}
	
    /**
     * dnc_key: the working key from the GenerateWorkingKey 's response 
     * en_data: the data return from SReader 
     */	
    public String TriDesDecryption(String dnc_key, String en_data) {
        // The key is decoded outside the try, so a null or empty dnc_key throws
        // NullPointerException instead of returning null. A 16-byte key is expanded like in
        // tripleDesEncrypt, and the decrypted blocks are cut at the first 0xFF and returned as
        // uppercase hex, or null on failure.
        String pad_dec=null;
        byte[] dn_key = hexToBytes(dnc_key);
		SecretKey key = null;		
		if (dn_key.length == 16) {
			byte[] ndn_key = new byte[24];
			System.arraycopy(dn_key, 0, ndn_key, 0, 16);
			System.arraycopy(dn_key, 0, ndn_key, 16, 8);
			dn_key=ndn_key;
		}
		try {
			key = new SecretKeySpec(dn_key, "DESede");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// do the decryption with that key
		try {
			Cipher dcipher = Cipher.getInstance("DESede/ECB/NoPadding");
			dcipher.init(Cipher.DECRYPT_MODE, key);

			byte[] dec = hexToBytes(en_data);
            byte[] decrypted = dcipher.doFinal(dec);
            /*****trim the padding byte*******/
            pad_dec = bytesToHex(trimPadding(decrypted));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return pad_dec;
    }
}
