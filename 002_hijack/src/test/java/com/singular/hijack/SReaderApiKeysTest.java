/*
 * Checks the SReaderApi key helpers without audio: the default main key, a working key from a
 * random and a KSN, decryption of a card block with it, and a new key after SetMainKey.
 */
package com.singular.hijack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SReaderApiKeysTest {
	@Test
	public void workingKeyAndDecryption() {
		SReaderApi api = new SReaderApi();
		assertEquals("MAIN_KEY_16BYTES", api.GetMainKey());
		String key = api.GenerateWorkingKey("0123456789ABCDEF", "FFFF9876543210E0");
		assertEquals("F7F04169D10914955F31364259544553", key);
		assertEquals("3B343131313D3235313231303F", api.TriDesDecryption(key, "6EA38B00CC0A79B450A2BA8305B6986C"));
		// A 4-digit KSN is expected to give null.
		assertNull(api.GenerateWorkingKey("0123456789ABCDEF", "FFFF"));
		api.SetMainKey("0123456789ABCDEF");
		assertEquals("296DA1BFB93EFF643839414243444546", api.GenerateWorkingKey("0123456789ABCDEF", "FFFF9876543210E0"));
	}
}
