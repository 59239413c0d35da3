/*
 * Stand-in for the audio-jack magnetic card reader (a device). It hears the command bytes in
 * what SReaderApi plays (the left channel when stereo) and answers each command code with what
 * its caller set up for it, played back through ShadowAudioRecord's source. With nothing set up
 * for a code it stays silent.
 */
package com.singular.hijack.stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowAudioRecord;

public final class CardReader {
	private static final short LOW = -32767;
	// samples of audio per read, and the pause per read and write, so the audio threads do not spin
	private static final int CHUNK = 4410;
	private static final long PAUSE_MS = 10;

	private static final Map<Integer, int[]> answers = new HashMap<Integer, int[]>();
	private static final ByteArrayOutputStream command = new ByteArrayOutputStream();
	private static short[] pending = new short[0];
	private static int pendingPos;
	// command decoder: highs counted while idle, position inside a byte (-1 idle), its halves
	private static int highRun;
	private static int bytePos = -1;
	private static int byteValue;
	private static boolean firstHalfHigh;

	private CardReader() {
	}

	/** Clears what was set up and heard, and plugs the reader into the microphone input. */
	public static synchronized void attach() {
		answers.clear();
		command.reset();
		pending = new short[0];
		pendingPos = 0;
		highRun = 0;
		bytePos = -1;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				return read(audioData, offsetInShorts, sizeInShorts);
			}
		});
	}

	/** Answers a command code (0xAA, or the byte after 0x1B) with a framed payload and status words. */
	public static synchronized void answer(int code, byte[] payload, int sw1, int sw2) {
		int len = payload.length + 2;
		int[] frame = new int[payload.length + 7];
		frame[0] = 0x1C;
		frame[1] = (len >> 8) & 0xff;
		frame[2] = len & 0xff;
		int edc = 0x1C ^ sw1 ^ sw2 ^ 0x3F ^ frame[1] ^ frame[2];
		for (int i = 0; i < payload.length; i++) {
			frame[3 + i] = payload[i] & 0xff;
			edc ^= frame[3 + i];
		}
		frame[len + 1] = sw1;
		frame[len + 2] = sw2;
		frame[len + 3] = 0x3F;
		frame[len + 4] = edc;
		answers.put(code, frame);
	}

	/** Answers a command code with these bytes as they are. */
	public static synchronized void answerRaw(int code, int... bytes) {
		answers.put(code, bytes.clone());
	}

	static int hear(short[] data, int offset, int size, int channels) {
		synchronized (CardReader.class) {
			for (int i = offset; i < offset + size; i += channels) {
				hearSample(data[i] > 0);
			}
		}
		pause();
		return size;
	}

	// A byte: 20 high, 9 bits of two 10-sample halves (a 1 when they differ), then 40 of stop and tail.
	private static void hearSample(boolean high) {
		if (bytePos < 0) {
			highRun = high ? highRun + 1 : 0;
			if (highRun == 20) {
				highRun = 0;
				bytePos = 0;
				byteValue = 0;
			}
			return;
		}
		int bit = bytePos / 20;
		if (bytePos % 20 == 5) {
			firstHalfHigh = high;
		} else if (bytePos % 20 == 15 && bit < 8 && high != firstHalfHigh) {
			byteValue |= 1 << bit;
		}
		if (++bytePos == 220) {
			bytePos = -1;
			heardByte(byteValue);
		}
	}

	private static void heardByte(int b) {
		if (command.size() == 0 && b == 0xAA) {
			play(0xAA);
		} else if (command.size() > 0 || b == 0x1B) {
			command.write(b);
			if (command.size() == 6) {
				play(command.toByteArray()[1] & 0xff);
				command.reset();
			}
		}
	}

	// Biphase mark, 10-sample halves: a few 1 bits, then per byte a 0 start bit, 8 data bits
	// (LSB first), odd parity, a 1 stop bit and one more bit; it starts and ends low beside silence.
	private static void play(int code) {
		int[] bytes = answers.get(code);
		if (bytes == null) {
			return;
		}
		int bitCount = 4 + bytes.length * 12;
		int[] bits = new int[bitCount];
		int n = 0, ones = 4;
		for (; n < 4; n++) {
			bits[n] = 1;
		}
		for (int b : bytes) {
			bits[n++] = 0;
			int parity = 1;
			for (int k = 0; k < 8; k++) {
				bits[n] = (b >> k) & 1;
				parity ^= bits[n];
				ones += bits[n++];
			}
			bits[n++] = parity;
			bits[n++] = 1;
			bits[n++] = 1;
			ones += parity + 2;
		}
		// level flips at each bit edge and mid-bit for a 1: end low as it starts
		if ((bitCount - 1 + ones) % 2 != 0) {
			bits[bitCount - 1] = 0;
		}
		short[] wave = new short[bitCount * 20 + 200];
		short level = LOW;
		int p = 0;
		for (int bit : bits) {
			Arrays.fill(wave, p, p + 10, level);
			if (bit == 1) {
				level = (short) -level;
			}
			Arrays.fill(wave, p + 10, p + 20, level);
			level = (short) -level;
			p += 20;
		}
		short[] next = Arrays.copyOf(Arrays.copyOfRange(pending, pendingPos, pending.length), pending.length - pendingPos + wave.length);
		System.arraycopy(wave, 0, next, pending.length - pendingPos, wave.length);
		pending = next;
		pendingPos = 0;
	}

	static int read(short[] data, int offset, int size) {
		pause();
		int n = Math.min(size, CHUNK);
		synchronized (CardReader.class) {
			int m = Math.min(n, pending.length - pendingPos);
			System.arraycopy(pending, pendingPos, data, offset, m);
			Arrays.fill(data, offset + m, offset + n, (short) 0);
			pendingPos += m;
		}
		return n;
	}

	private static void pause() {
		try {
			Thread.sleep(PAUSE_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
