/* Stand-in for ZBar's Java binding (net.sourceforge.zbar): the configuration keys BarcodeScanner sets. */
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256, Y_DENSITY = 257;
}
