package com.singular.hijack;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.singular.hijack.stubs.CardReader;

/** Reads a card end to end, as an app does, from the reader stand-in set up with -Dversion, -Dksn, -Drandom, -Dcard. */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	@Test
	public void run() {
		CardReader.attach();
		CardReader.answer(0xAA, new byte[] {(byte) 0xAA}, 0x90, 0x00);
		CardReader.answer(0x31, System.getProperty("version", "SR-1.0").getBytes(), 0x90, 0x00);
		CardReader.answer(0x32, hex(System.getProperty("ksn", "FFFF9876543210E0")), 0x90, 0x00);
		CardReader.answer(0x33, hex(System.getProperty("random", "0123456789ABCDEF")), 0x90, 0x00);
		CardReader.answer(0x41, hex(System.getProperty("card", "31BEECF3FBBD8E80EB8E217E8AA5EB3F")), 0x90, 0x00);

		SReaderApi api = new SReaderApi();
		api.Init();
		api.Start();
		System.out.println("Initial: " + api.Initial(5000) + " (" + api.GetErrorString() + ")");
		System.out.println("GetVersion: " + api.GetVersion(5000) + " (" + api.GetErrorString() + ")");
		String ksn = api.GetKSN(5000);
		System.out.println("GetKSN: " + ksn + " (" + api.GetErrorString() + ")");
		String random = api.GetRandom(5000);
		System.out.println("GetRandom: " + random + " (" + api.GetErrorString() + ")");
		String card = api.ReadCard(5000);
		System.out.println("ReadCard: " + card + " (" + api.GetErrorString() + ")");
		String key = api.GenerateWorkingKey(ksn, random);
		System.out.println("GenerateWorkingKey: " + key);
		System.out.println("TriDesDecryption: " + api.TriDesDecryption(key, card));
		api.Stop();
	}

	private static byte[] hex(String s) {
		// The 10 prefix makes a positive number led by byte 0x10, so toByteArray keeps leading
		// zero bytes and adds no sign byte; dropping that byte leaves the input's bytes, e.g. 0123
		// gives 10 01 23, then 01 23. The input needs an even number of hex digits.
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		return Arrays.copyOfRange(b, 1, b.length);
	}
}
