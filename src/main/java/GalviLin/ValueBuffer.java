package GalviLin;

import java.util.Vector;

/**
 * Joins the texts of an XML element into one value: each text on a line of its own (CRLF between
 * them) when lines are appended, else run together. Empty texts are left out.
 */
public class ValueBuffer {
    private Vector<String> texts = new Vector<String>();
    private boolean appendLines = true;

    public void setAppendLines(boolean appendLines) {
        this.appendLines = appendLines;
    }

    public void add(String text) {
        if (text != null && text.length() > 0) {
            texts.add(text);
        }
    }

    public String toString() {
        return String.join(appendLines ? "\r\n" : "", texts);
    }
}
