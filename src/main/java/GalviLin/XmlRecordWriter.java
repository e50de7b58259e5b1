package GalviLin;

import java.util.Hashtable;

/**
 * Writes the records an XML stream reads as output rows of its request. Records are the elements
 * at the root path; the writer is active while the stream reads inside one.
 */
public class XmlRecordWriter {
    private RowVisitor rows;
    private String rootPath;
    private StringBuilder currentPath;
    private boolean enabled;
    private String record;
    private Hashtable<String, String> namespaces = new Hashtable<String, String>();

    /** currentPath is the stream's path, which tells whether it reads inside a record. */
    public XmlRecordWriter(RowVisitor rows, String rootPath, StringBuilder currentPath) {
        this.rows = rows;
        this.rootPath = rootPath;
        this.currentPath = currentPath;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Enabled, and the stream is at a record's element or inside it. */
    public boolean isActive() {
        String path = currentPath.toString();
        return enabled && rootPath.length() > 0 && (path.equals(rootPath) || path.startsWith(rootPath + "/"));
    }

    /** The namespaces the document declared: prefix ("" for the default) to URI. */
    public Hashtable<String, String> getNamespaces() {
        return namespaces;
    }

    /** The path of the records' element, e.g. /rss/channel/item. */
    public String getRootPath() {
        return rootPath;
    }

    /** Starts a record of the element of that name ("" for the document itself). */
    public void beginRecord(String name) {
        record = name;
    }

    public void endRecord() {
        record = null;
    }

    /** A record of an element is being written, not the document as a whole. */
    public boolean isRecord() {
        return !RsbUtils.isEmpty(record);
    }

    public void writeValue(String name, String value) throws RenderException {
        rows.setOutput(name, value);
    }

    /** Writes the value of an element of that type (its tag as written): a prefix qualifies the name. */
    public void writeTypedValue(String name, String type, String value) throws RenderException {
        int colon = type.indexOf(':');
        writeValue(colon > 0 ? type.substring(0, colon + 1) + name : name, value);
    }
}
