/*
 * Produces a fading RGB color from one of five scripts of eight colors each. The colors are stored
 * script by script in three parallel tables. nextColor adds elapsed milliseconds to a running
 * clock and gives each node 1000 ms, blending linearly toward the next node and from the last node
 * back to the first. setScriptIdx picks the script, reset rewinds the clock, and getRGB and
 * keepNodeColor read and overwrite single nodes.
 */
package com.milanor.ledcolorpicker;

public class ColorFade {

	private int cidx;
	private float progress;
	private float interval = 1000;// 1Hz
	private int spidx;
	private byte[] mRGB = { 0, 0, 0 };
	private int alpha = 0;

	private int time_ms;
	private final int low = 1;
	private final int hi = 255;
	private final int dimmer = 255;
	private final int mCountOfBrench = 5;
	private final int mCountOfNode = 8;
	private int[] redTable = new int[] { low, hi, low, hi, low, hi, low, hi, // 0
			0, 0, 0, 0, 0, 0, 0, 0, // 1
			0, 0, 0, 0, 0, 0, 0, 0, // 2
			low, hi, low, hi, low, hi, low, hi, // 3
			low, hi, low, hi, low, hi, low, hi, // 4
	};
	private int[] greenTable = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, // 0
			low, hi, low, hi, low, hi, low, hi, // 1
			0, 0, 0, 0, 0, 0, 0, 0, // 2
			low, hi, low, hi, low, hi, low, hi, // 3
			0, 0, 0, 0, 0, 0, 0, 0, // 4
	};
	private int[] blueTable = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, // 0
			0, 0, 0, 0, 0, 0, 0, 0, // 1
			low, hi, low, hi, low, hi, low, hi, // 2
			0, 0, 0, 0, 0, 0, 0, 0, // 3
			low, hi, low, hi, low, hi, low, hi, // 4
	};

	private final byte[] mRGB_Set_A = { (byte) 0xFF, (byte) 0x6B, (byte) 0x64, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, // ff6b64ff
			(byte) 0XFF, (byte) 0XFF, };
	private final byte[] mRGB_Set_R = { (byte) 0XFF, (byte) 0XFF, (byte) 0XFF, (byte) 0XFF, (byte) 0XFF, (byte) 0XFF, (byte) 0XFF,
			(byte) 0XFF, };
	private final byte[] mRGB_Set_G = { (byte) 0X14, (byte) 0X71, (byte) 0X0A, (byte) 0X8A, (byte) 0XFF, (byte) 0XFF, (byte) 0XFF,
			(byte) 0XFF, };
	private final byte[] mRGB_Set_B = { (byte) 0X01, (byte) 0X01, (byte) 0X00, (byte) 0X02, (byte) 0XFF, (byte) 0XFF, (byte) 0XFF,
			(byte) 0XFF, };
	/**
	 * clen is 8, the node count of one script, so a full cycle lasts 8000 ms.
	 */
	private int clen = mRGB_Set_A.length;

	public ColorFade() {
	}

	public void reset() {
		time_ms = 0;
	}

	/**
	 * Values of 5 or more fall back to script 0.
	 */
	public void setScriptIdx(int idx) {
		spidx = idx;
		if (spidx >= mCountOfBrench)
			spidx = 0;
	}

	
	public byte[] nextColor(int ms) {// ms just tell difference value
		int offset = 0, tmpR, tmpG, tmpB;
		time_ms += ms;

		// Example: with spidx 1 and time_ms 2500, cidx is 2 and progress is 0.5, giving global
		// index 10. Green is then 1 + (255 - 1) * 0.5 = 128, and red and blue are 0.
		cidx = (int) (time_ms / interval);
		progress = (time_ms % interval) / interval;
		// check the time
		if (cidx > clen - 1) {// past the last node, restart from the first color
			mRGB[0] = (byte) redTable[spidx * mCountOfNode];
			mRGB[1] = (byte) greenTable[spidx * mCountOfNode];
			mRGB[2] = (byte) blueTable[spidx * mCountOfNode];
			alpha = dimmer & 0xFF;
			reset();
		} else {
			cidx = offset + spidx * mCountOfNode + cidx; // we have 8 set color
															// of A, R, G, B
														// doesn't include dimmer
			if (cidx + 1 >= (spidx + 1) * mCountOfNode) {// last node of the script, blend to its first
				offset = spidx * mCountOfNode;
				tmpR = (int) (redTable[cidx] + (redTable[offset] - redTable[cidx]) * progress);
				tmpG = (int) (greenTable[cidx] + (greenTable[offset] - greenTable[cidx]) * progress);
				tmpB = (int) (blueTable[cidx] + (blueTable[offset] - blueTable[cidx]) * progress);
				// The byte cast keeps the low 8 bits, so 255 is stored as -1, and readers need to
				// mask it with 0xFF.
				mRGB[0] = (byte) tmpR;// R
				mRGB[1] = (byte) tmpG;// G
				mRGB[2] = (byte) tmpB;// B
			} else {
				tmpR = (int) (redTable[cidx] + (redTable[cidx + 1] - redTable[cidx]) * progress);
				tmpG = (int) (greenTable[cidx] + (greenTable[cidx + 1] - greenTable[cidx]) * progress);
				tmpB = (int) (blueTable[cidx] + (blueTable[cidx + 1] - blueTable[cidx]) * progress);
				mRGB[0] = (byte) tmpR;// R
				mRGB[1] = (byte) tmpG;// G
				mRGB[2] = (byte) tmpB;// B
			}
			alpha = dimmer & 0xFF;
		}
		// The same three-byte array comes back from every call and is overwritten by the next
		// call.
		return mRGB;
	}

	/**
	 * This is 255 after any nextColor call and 0 before the first one.
	 */
	public int getAlpha() {
		return alpha;
	}

	public int getRGB(int scptIdx, int nodeIdx) {
		// The top byte is always 0x64.
		return 0x64000000 | (redTable[(scptIdx * mCountOfNode + nodeIdx)] & 0xFF) << 16
				| (greenTable[(scptIdx * mCountOfNode + nodeIdx)] & 0xFF) << 8
				| (blueTable[(scptIdx * mCountOfNode + nodeIdx)] & 0xFF) << 0;
	}

	// scptIdx = 0~4
	// nodeIdx = 0~7
	public void keepNodeColor(int scptIdx, int nodeIdx, int rgb) {
		// Only the low 24 bits of rgb are stored, so the 0x64 top byte added by getRGB is dropped
		// when the value is written back.
		redTable[(scptIdx * mCountOfNode + nodeIdx)] = rgb >> 16 & 0xFF;
		greenTable[(scptIdx * mCountOfNode + nodeIdx)] = rgb >> 8 & 0xFF;
		blueTable[(scptIdx * mCountOfNode + nodeIdx)] = rgb >> 0 & 0xFF;
	}

}
