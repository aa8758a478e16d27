/* Stand-in for libiconv: BarcodeScanner calls System.loadLibrary("iconv") before it makes a
 * scanner, so a library of that name must load on the host. The ZBar replacement decodes with
 * ZXing in Java and needs none of iconv's functions, so this library is empty. */
int iconv_stand_in;
