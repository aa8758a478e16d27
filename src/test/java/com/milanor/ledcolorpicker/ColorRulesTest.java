/*
 * Checks three parts of the colour screen against fixed expected values: the 20-byte frames packet
 * builds for colours, zone codes, dimming and alarms, the colours ColorFade steps through over
 * time, and the colour VisualizerView takes from an FFT capture. Each test builds its own objects.
 * Within a test, packet state set by setZcPackage and setAlarmOn carries into later iproData
 * calls, so the assertions depend on running in the order written.
 */
package com.milanor.ledcolorpicker;

import static org.junit.Assert.*;

import android.media.audiofx.Visualizer;

import com.milanor.tc.packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;

/** The rules the colour screen rests on: packet's frames, ColorFade's fades, VisualizerView's colours. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.cynerex.MusicListTest.DeviceVisualizer.class)
public class ColorRulesTest {
	/**
	 * Narrows each int to a byte so the tests can write unsigned values such as 0xAA or 255; for
	 * example, 200 becomes the byte -56.
	 */
	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
		return r;
	}

	/**
	 * Builds an expected 20-byte frame by filling it with fill, copying start over the front, then
	 * forcing byte 0 to head. For example, frame(0xAA, 0x11, 0xAA, 0xA1, 0, 0, 200, 1, 255) gives
	 * AA A1 00 00 C8 01 FF followed by thirteen 0x11 bytes.
	 */
	static byte[] frame(int head, int fill, int... start) {
		byte[] r = new byte[20];
		Arrays.fill(r, (byte) fill);
		System.arraycopy(b(start), 0, r, 0, start.length);
		r[0] = (byte) head;
		return r;
	}

	@Test
	public void colourZoneAndDimmerFrames() {
		packet p = new packet();
		// Type 0 puts the three colour bytes at positions 4 to 6 and pads the rest with 0x11.
		assertArrayEquals(frame(0xAA, 0x11, 0xAA, 0xA1, 0, 0, 200, 1, 255), p.iproData(0, b(200, 1, 255)));
		p.setZcPackage(b(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), 4); // 6 bytes from index 4, then 0xFF padding
		assertArrayEquals(frame(0xAA, 0xFF, 0xAA, 2, 4, 5, 6, 7, 8, 9), p.iproData(4, b(2, 3)));
		p.setZcPackage(b(1, 2), 2); // index past the end keeps the last zone code
		assertArrayEquals(frame(0xAA, 0xFF, 0xAA, 0, 4, 5, 6, 7, 8, 9), p.iproData(4, b(0, 1)));
		assertArrayEquals(frame(0xAA, 0xFF, 0xAA, 0x1F), p.iproData(4, b(5, 5))); // equal bytes: write
		assertArrayEquals(frame(0xAA, 0, 0xAA, 0x21), p.iproData(5, b(1)));
		// Only the first five bytes are compared, so the padding that follows an unrecognised type
		// stays unchecked.
		assertArrayEquals(b(0xAA, 0xA2, 0xB1, 0xB1, 250), Arrays.copyOf(p.iproData(666, b(250)), 5));
	}

	@Test
	public void alarmFrames() {
		packet p = new packet();
		// The clone copies this frame's bytes before any later iproData call, so the assertions
		// below look at this frame only.
		byte[] f = p.iproData(10, b(0, 17, 30, 0x04)).clone();
		ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
		// The expected alarm moment is today at 17:30 local time, taken from the hour and minute
		// bytes 17 and 30, and moved to tomorrow once that time has passed.
		ZonedDateTime at = ZonedDateTime.of(LocalDate.now(), LocalTime.of(17, 30), ZoneId.systemDefault());
		if (at.isBefore(now)) at = at.plusDays(1);
		// The frame counts seconds as the epoch second minus a fixed offset, so the test subtracts
		// the same offset.
		int sec = (int) (at.toEpochSecond() - 946656000);
		// ByteBuffer reads big-endian by default, so bytes 4 to 7 hold the most significant byte
		// first.
		assertEquals(sec, ByteBuffer.wrap(f, 4, 4).getInt());
		assertArrayEquals(b(0xAA, 0xC0, 0, 0), Arrays.copyOf(f, 4));
		assertArrayEquals(b(0, 0, 0xFF, 0x77, 0, 0xFF), Arrays.copyOfRange(f, 8, 14)); // orange
		assertArrayEquals(b(0, 0, 0, 0, 0), Arrays.copyOfRange(p.iproData(10, b(1, 5, 0, 0xFF)), 8, 13)); // off
		assertArrayEquals(b(0xA5, 0), Arrays.copyOfRange(p.iproData(10, b(1, 5, 0, 0x05)), 8, 10));
		p.setAlarmOn(3, true);
		p.setAlarmOn(0, true);
		// With alarms 3 and 0 on, byte 2 of a type-12 frame is 0x09, meaning bits 0 and 3 are set;
		// turning alarm 0 off below leaves 0x08.
		assertArrayEquals(frame(0xAA, 0, 0xAA, 0xC2, 0x09, 0xFE), p.iproData(12, null));
		p.setAlarmOn(0, false);
		assertTrue(p.IsAlarmOn(3));
		assertFalse(p.IsAlarmOn(0));
		assertEquals(0x08, p.iproData(12, null)[2]);
		assertArrayEquals(b(0xAA, 0xC1), Arrays.copyOf(p.iproData(11, null), 2)); // delete
	}

	static int rgb(byte[] c) {
		// Packs three colour bytes into 0xRRGGBB. Masking each byte with 0xFF stops bytes above
		// 127 from sign-extending into the higher bits.
		return (c[0] & 0xFF) << 16 | (c[1] & 0xFF) << 8 | (c[2] & 0xFF);
	}

	@Test
	public void fadeBlendsWrapsAndKeepsEditedNodes() {
		ColorFade f = new ColorFade();
		f.setScriptIdx(1);
		assertEquals(0x000100, rgb(f.nextColor(0)));
		assertEquals(0x008000, rgb(f.nextColor(2500))); // node 2, halfway from 1 to 255
		assertEquals(0x00FF00, rgb(f.nextColor(500))); // node 3
		assertEquals(0x000100, rgb(f.nextColor(5000))); // past node 7: back to the first node
		f.keepNodeColor(1, 0, 0xC80000); // a node above 127 blends from its real value
		f.reset();
		// After reset, the kept node reads back as 0x64C80000, with the edited colour in its low
		// three bytes.
		assertEquals(0x64C80000, f.getRGB(1, 0));
		assertEquals(0x647F00, rgb(f.nextColor(500)));
		f.reset();
		assertEquals(0x647F00, rgb(f.nextColor(7500))); // the last node blends towards the first
		f.setScriptIdx(7); // past the fifth script: script 0
		f.reset();
		assertEquals(0x800000, rgb(f.nextColor(500)));
	}

	@Test
	public void visualizerTakesTheStrongestBinsColour() {
		VisualizerView v = new VisualizerView(RuntimeEnvironment.getApplication());
		v.setVisualizer(new Visualizer(0));
		// Each pair is a bin index and the colour expected when that bin is strongest. A bin is
		// written as its real part at 2k and its imaginary part at 2k+1, giving a magnitude of
		// about 98. The extra 30 in bin 5 is weaker, so the result must follow the bin being
		// tested.
		int[][] want = { { 13, 0xFF00FF }, { 4, 0x00FF00 }, { 6, 0xFF0000 }, { 21, 0x00FFFF } };
		for (int[] w : want) {
			byte[] fft = new byte[1024];
			fft[2 * w[0]] = 90;
			fft[2 * w[0] + 1] = -40;
			fft[10] = 30; // a weaker bin 5
			// The picked colour is read back from the static LED_R, LED_G and LED_B fields that
			// the capture callback sets.
			v.onFftDataCapture(null, fft, 44100);
			assertEquals(w[1], rgb(new byte[] { VisualizerView.LED_R, VisualizerView.LED_G, VisualizerView.LED_B }));
		}
	}
}
