package GalviLin;

/**
 * A named item holding at most one value per attribute, as SingleValueItem shows it to scripts.
 */
public interface AttributeItem {
    String getName();

    String[] getAttributeNames();

    /** The attribute's value, or null when the item has no such attribute. */
    String getAttribute(String name) throws RenderException;

    /** Sets the attribute's value; null removes the attribute. */
    void setAttribute(String name, String value) throws RenderException;
}
