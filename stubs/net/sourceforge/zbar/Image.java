/* Stand-in for ZBar's Java binding (net.sourceforge.zbar): a frame to scan; only "Y800" (greyscale,
 * one byte per pixel, row after row) is read, so a camera's NV21 preview frame serves as it is. */
package net.sourceforge.zbar;

public class Image {
	final int width, height;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
