package GalviLin;

import java.util.Hashtable;
import java.util.Vector;
import org.xml.sax.Attributes;

/**
 * Reads an XML document through an XmlParser and turns its records, the elements at the request's
 * record path ("xpath"), into output rows of the request. Subclasses decide what a record's
 * elements give; the base keeps the path, the text of each open element and the attributes of the
 * element being started. A failure inside a callback is kept in error and thrown by finish.
 */
public abstract class XmlStreamBase implements XmlParserListener {
    protected XmlRecordWriter writer;
    /** Read the whole document before writing its records (request parameter "flatten"). */
    protected boolean flatten;
    /** Write the elements' attributes too (request parameter "includeattributes"). */
    protected boolean includeAttributes;
    /** The open element has text other than white space. */
    protected boolean hasText;
    protected Exception error;
    /** The path of the open element: its tag and its parents' as written, each after a '/'. */
    protected StringBuilder currentPath = new StringBuilder();
    /** The text of the open element; white space between tags is left out. */
    protected StringBuilder text = new StringBuilder();
    /** The text read last (unescaped); "" when an element starts. */
    protected String value = "";
    /** The tag of the open element without its prefix. */
    protected String localName = "";
    /**
     * The attributes of the element being started, taken from the parser: its onAttributeValue
     * calls come only after startElement.
     */
    protected Attributes attributes;

    private XmlParser parser;
    private RowVisitor request;
    private Vector<StringBuilder> openTexts = new Vector<StringBuilder>();
    private StringBuilder blank = new StringBuilder();
    private String docNamespace;
    private String docName;

    public XmlStreamBase(Request request) throws RenderException {
        this.request = request;
        writer = new XmlRecordWriter(this.request, StringUtils.valueOrDefault(this.request.getParam("xpath"), ""), currentPath);
        flatten = StringUtils.toBooleanOrDefault(this.request.getParam("flatten"), false);
        includeAttributes = StringUtils.toBooleanOrDefault(this.request.getParam("includeattributes"), false);
    }

    /** Reads the document and writes its records; see finish. */
    public void parse(String xml) throws RenderException {
        parser = new XmlParser(this);
        parser.config("CheckPendingException=false");
        parser.input(xml);
        finish();
    }

    /** Ends the stream: throws the failure met while reading, if any. */
    public void finish() throws RenderException {
        if (error instanceof RenderException) {
            throw (RenderException) error;
        }
        if (error != null) {
            throw new RenderException("XmlStream", CodedException.messageOf(error), error);
        }
    }

    /** The values the stream gathered besides its rows. */
    public abstract Hashtable<String, String> getValues() throws RenderException;

    /** The keys whose values were written as flattened text. */
    public abstract Hashtable<String, String> getEmptyKeys() throws RenderException;

    /** Takes the element map (element name to how it is read) of the streams that have one. */
    public abstract void rejectElementMap(Hashtable map) throws RenderException;

    public void startElement(String uri, String localName, String name, boolean isTopLevel) {
        String prefix = name.indexOf(':') > 0 ? name.substring(0, name.indexOf(':')) : "";
        if (uri.length() > 0) {
            writer.getNamespaces().put(prefix, uri);
        }
        if (currentPath.length() == 0) {
            docNamespace = uri;
            docName = name;
        }
        currentPath.append('/').append(name);
        this.localName = localName.substring(localName.indexOf(':') + 1);
        openTexts.add(text);
        text = new StringBuilder();
        blank.setLength(0);
        hasText = false;
        value = "";
        attributes = parser.getAttributes();
        if (writer.isActive() && currentPath.length() == writer.getRootPath().length()) {
            beginDocument();
        }
    }

    public void endElement(String uri, String localName, String name, boolean isTopLevel) {
        boolean record = writer.isActive() && currentPath.length() == writer.getRootPath().length();
        currentPath.setLength(currentPath.length() - name.length() - 1);
        this.localName = currentPath.substring(Math.max(currentPath.lastIndexOf("/"), currentPath.lastIndexOf(":")) + 1);
        text = openTexts.remove(openTexts.size() - 1);
        blank.setLength(0);
        hasText = text.length() > 0;
        if (record) {
            endDocument();
        }
    }

    public void characters(String chars) {
        value = TextUtil.unescape(chars);
        if (value.trim().length() == 0) {
            blank.append(value);
            return;
        }
        text.append(blank).append(value);
        blank.setLength(0);
        hasText = true;
        onText(value);
    }

    public void onComment(String comment) {
        onComment(comment, docNamespace, docName, blank.indexOf("\n") < 0);
    }

    /** A failure to parse ends the reading (warnings are ignored). */
    public void onError(int severity, String message) {
        if (severity > 0 && error == null) {
            error = new RenderException("XmlStream", message);
        }
    }

    public void onProcessingInstruction(String text) {
    }

    public void onEntity(String name, String[] value) {
    }

    public void onSkippedEntity(String name) {
    }

    public void onStartDtd(String name) {
    }

    public void onEndDtd(String name) {
    }

    public void onAttributeValue(String name, String value) {
    }

    public void onAttributeEnd(String name, String value) {
    }

    /** A record's element starts. */
    protected abstract void beginDocument() throws RenderException;

    /** A record ends: commits the output row written for it. */
    protected void endDocument() throws RenderException {
        request.pushRow();
    }

    /** Text of the open element (unescaped). */
    protected abstract void onText(String value) throws RenderException;

    /**
     * A comment; docNamespace and docName are those of the document's element, isEndOfLine tells
     * that no line break came between the content before and the comment.
     */
    protected abstract void onComment(String comment, String docNamespace, String docName, boolean isEndOfLine) throws RenderException;
}
