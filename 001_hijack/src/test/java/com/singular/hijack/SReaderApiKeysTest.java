/*
 * Checks the SReaderApi key helpers without any audio: the default main key, the working key built
 * from a fixed KSN and random, and decryption of a 16-byte card block into 13 bytes of hex.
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
		String key = api.GenerateWorkingKey("FFFF9876543210E0", "0123456789ABCDEF");
		assertEquals("8554F00BB44A7F865F31364259544553", key);
		assertEquals("3B343131313D3235313231303F", api.TriDesDecryption(key, "31BEECF3FBBD8E80EB8E217E8AA5EB3F"));
		// A 4-digit random and a 12-digit KSN are each expected to give null rather than a key.
		assertNull(api.GenerateWorkingKey("FFFF9876543210E0", "0123"));
		assertNull(api.GenerateWorkingKey("FFFF98765432", "0123456789ABCDEF"));
		api.SetMainKey("0123456789ABCDEF");
		assertEquals("EB481766B985B3B13839414243444546", api.GenerateWorkingKey("FFFF9876543210E0", "0123456789ABCDEF"));
	}
}
