/*
 * Passes the name and value straight to NamedItem, adding no members.
 */
package GalviLin;

class NamedWrapper extends NamedItem {
    public NamedWrapper(String name, ColumnValue val) {
        super(name, val);
    }
}
