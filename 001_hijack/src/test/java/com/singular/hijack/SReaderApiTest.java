package com.singular.hijack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.singular.hijack.stubs.CardReader;

@RunWith(RobolectricTestRunner.class)
public class SReaderApiTest {
	private SReaderApi api;

	@Before
	public void setUp() {
		// attach drops answers and queued audio left by an earlier test, so every test starts with
		// a silent reader.
		CardReader.attach();
		api = new SReaderApi();
		api.Init();
		api.Start();
	}

	@After
	public void tearDown() {
		api.SetMute(false);
		api.Stop();
	}

	@Test
	public void startAndStop() throws Exception {
		SReaderApi reader = new SReaderApi();
		assertFalse(reader.isInit());
		assertTrue(reader.Init());
		assertTrue(reader.isInit());
		// A crash on an audio thread goes to the default handler rather than this thread, so it is
		// captured here and checked after the loop, with the old handler restored first.
		final Throwable[] crash = {null};
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crash[0] = e;
			}
		});
		reader.Start();
		reader.Stop();
		for (int i = 0; i < 20; i++) { // stopped at once, the audio threads must not crash
			reader.Init();
			reader.Start();
			reader.Stop();
		}
		Thread.sleep(500);
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertNull(crash[0]);
		assertFalse(reader.isInit());
		assertNull(reader.GetVersion(100));
	}

	@Test
	public void initialIsAnsweredWithAA() {
		CardReader.answer(0xAA, new byte[] {(byte) 0xAA}, 0x90, 0x00);
		assertTrue(api.Initial(5000));
	}

	@Test
	public void getVersionGivesTextAndAck() {
		CardReader.answer(0x31, "SR-1.0".getBytes(), 0x90, 0x00);
		assertEquals("SR-1.0", api.GetVersion(5000));
		assertEquals("ACK", api.GetErrorString());
	}

	@Test
	public void getKsnAndRandomGiveHex() {
		CardReader.answer(0x32, new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0}, 0x90, 0x00);
		CardReader.answer(0x33, new byte[] {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, 0x90, 0x00);
		assertEquals("ffff9876543210e0", api.GetKSN(5000));
		assertEquals("0123456789abcdef", api.GetRandom(5000));
		// attach drops the answers and queued audio, so a second GetRandom could only succeed by
		// giving back a value kept from before.
		CardReader.attach();
		try {
			api.GetRandom(500);
			fail("gave the last random again");
		} catch (Exception e) {
			assertTrue(e instanceof TimeoutException);
		}
	}

	@Test
	public void readCardGivesCardHexAndTrackStatus() {
		CardReader.answer(0x41, new byte[] {0x31, (byte) 0xBE, (byte) 0xEC, (byte) 0xF3}, 0x6F, 0x10);
		assertEquals("31beecf3", api.ReadCard(5000));
		assertEquals("T1 Empty", api.GetErrorString());
	}

	@Test(expected = TimeoutException.class)
	public void readCardWithoutAnswerTimesOut() {
		api.ReadCard(500);
	}

	@Test
	public void cancelEndsWaitingReadCard() throws Exception {
		// Starting non-null shows that ReadCard really returned null rather than never assigning.
		final String[] card = {"not returned"};
		Thread reading = new Thread(new Runnable() {
			public void run() {
				card[0] = api.ReadCard(20000);
			}
		});
		long t0 = System.currentTimeMillis();
		reading.start();
		Thread.sleep(300);
		api.Cancel();
		reading.join(20000);
		assertNull(card[0]);
		assertTrue(System.currentTimeMillis() - t0 < 10000);
		assertEquals("cancel all", api.GetErrorString());
	}

	@Test
	public void wrongEdcIsInvalidResponseFrame() {
		// A valid frame with payload 41 and status 90 00 would end in EDC F1
		// (1C^00^03^41^90^00^3F); this one ends in 00.
		CardReader.answerRaw(0x31, 0x1C, 0x00, 0x03, 0x41, 0x90, 0x00, 0x3F, 0x00);
		assertNull(api.GetVersion(5000));
		assertEquals("Invalid Response Frame", api.GetErrorString());

		CardReader.answerRaw(0x32, 0x1C, 0x00, 0x02);
		assertNull(api.GetKSN(2000));
		assertEquals("Invalid Response Frame", api.GetErrorString());
	}

	@Test
	public void muteHoldsCommandsBack() throws Exception {
		CardReader.answer(0x31, "SR-1.0".getBytes(), 0x90, 0x00);
		api.SetMute(true);
		Thread.sleep(300);
		try {
			api.GetVersion(1500);
			fail("answered while muted");
		} catch (Exception e) {
			assertTrue(e instanceof TimeoutException);
		}
		api.SetMute(false);
		assertEquals("SR-1.0", api.GetVersion(5000));
		api.SetMute(true);
		Thread.sleep(300);
		// Stops while still muted. Every live r_thread or w_thread must then end within 3 s.
		// tearDown later calls SetMute and Stop on this stopped api again.
		api.Stop();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof SReaderApi.r_thread || t instanceof SReaderApi.w_thread) {
				t.join(3000);
				assertFalse(t.isAlive());
			}
		}
	}
}
