/*
 * Stand-in for the phone's headset output: a Robolectric shadow of AudioTrack that hands
 * what the library plays with write(short[], ...) to the card reader stand-in (CardReader).
 */
package com.singular.hijack.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowReaderAudioTrack extends ShadowAudioTrack {
	@RealObject
	private AudioTrack track;

	/**
	 * Unlike AudioTrack, this plays nothing: samples go to CardReader, and format and isBlocking
	 * are ignored.
	 */
	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
		return CardReader.hear(audioData, offsetInShorts, sizeInShorts, track.getChannelCount());
	}
}
