/* Stand-in for ZBar's Java binding (net.sourceforge.zbar): the codes found by the last scan. */
package net.sourceforge.zbar;

public class SymbolSet extends java.util.ArrayList<Symbol> {
}
