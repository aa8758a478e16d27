/* Stand-in for ZBar's Java binding (net.sourceforge.zbar): scans an Image for codes by handing its
 * luminance to ZXing (com.google.zxing:core), which reads QR codes and the 1D symbologies. */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {
	private final MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet();

	/* ZBar's densities only thin out the rows and columns its line scanner reads (speed); ZXing reads
	 * the whole frame, so the settings the callers make change nothing here. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of codes found (0 or 1); getResults() then holds them. */
	public int scanImage(Image image) {
		results = new SymbolSet();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				0, 0, image.width, image.height, false);
		try {
			results.add(new Symbol(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
		} catch (ReaderException e) {
			// no code in this frame
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
