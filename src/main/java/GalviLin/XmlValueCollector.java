/*
 * Collects the text of XML elements whose paths were registered through addPath, acting as the
 * listener for a non-validating XmlParser. startElement and endElement keep path as a
 * slash-separated string of prefix-free names, such as "/feed/entry/title". A match sets
 * collecting, and while it is set, character, byte and attribute data is appended to value; the
 * next end tag files value under the current path. Values for a path build up in order, one per
 * matching element, and the getters read them back by path string.
 */
package GalviLin;

import java.util.Hashtable;
import java.util.Vector;

public class XmlValueCollector implements XmlParserListener {
    protected StringBuilder path = new StringBuilder();
    protected StringBuilder value = new StringBuilder();
    protected boolean collecting = false;
    protected StringBuilder errors = new StringBuilder();
    protected XmlParser parser;

    private Vector<String> paths = new Vector<String>();
    private Hashtable<String, Vector<String>> values = new Hashtable<String, Vector<String>>();
    private String encoding = "utf-8";

    public void addPath(String p) {
        paths.add(p);
    }

    public boolean parse(String content) {
        parser = new XmlParser(this);
        parser.setValidate(false);
        parser.setBuildDom(false);
        parser.config("CacheContent=false");
        parser.config("CheckPendingException=false");
        parser.input(content);
        // Success means no error text was recorded during parsing, whether from onError or from
        // failed unescaping.
        return (errors.length() == 0);
    }

    public String getErrors() {
        return errors.toString();
    }

    public String getFirstValue(String p) {
        return getValue(p, 0);
    }

    public int getValueCount(String p) {
        int count = 0;
        Vector v = getValues(p);
        if (v != null) {
            count = v.size();
        }
        return count;
    }

    public String getValue(String p, int index) {
        String returnValue = null;
        Vector v = getValues(p);
        if (v != null) {
            // An unknown path or an index outside 0 to size-1 both give null rather than an
            // exception.
            if (index >= 0 && index < v.size()) {
                returnValue = (String) v.get(index);
            }
        }
        return returnValue;
    }

    public Vector<String> getValues(String p) {
        // Keys are the path strings built during parsing, in the document's own case; this lookup
        // is case-sensitive, though matching in startElement is not.
        if (values.containsKey(p)) {
            return values.get(p);
        } else {
            return null;
        }
    }

    @Override
    public void startElement(String namespace, String tagname, String fullname, boolean empty) {
        String name = stripPrefix(tagname);
        path.append("/").append(name);
        String pathString = path.toString();
        for (String p : paths) {
            // Registered paths are compared without regard to case, so "/Feed/Entry" matches
            // "/feed/entry".
            if (p.equalsIgnoreCase(pathString)) {
                collecting = true;
                break;
            }
        }
    }

    @Override
    public void endElement(String namespace, String tagname, String fullname, boolean isEmpty) {
        String name = stripPrefix(tagname);
        // Whichever end tag comes first while collecting, a child's included, stores the value
        // under that element's path and resets collecting and value.
        if (collecting) {
            try {
                String pathString = path.toString();
                if (values.containsKey(pathString)) {
                    values.get(pathString).add(value.toString());
                } else {
                    Vector<String> newValues = new Vector<String>();
                    newValues.add(value.toString());
                    values.put(pathString, newValues);
                }
            } finally {
                collecting = false;
                value = new StringBuilder();
            }
        }
        // Removes the trailing "/" plus name; for path "/a/bb" and name "bb", index is 5 - 3 = 2,
        // leaving "/a".
        int index = path.length() - (name.length() + 1);
        path.setLength(index);
    }

    @Override
    public void characters(String ch) {
        if (collecting) {
            try {
                value.append(TextUtil.unescape(ch));
            } catch (Exception e) {
                errors.append(CodedException.messageOf(e));
            }
        }
    }

    public void appendBytes(byte[] bytes) {
        if (collecting) {
            try {
                // Raw bytes are decoded with the encoding field, "utf-8", before unescaping; a
                // failure is recorded in errors instead of being thrown.
                value.append(TextUtil.unescape(TextUtil.toText(bytes, encoding)));
            } catch (Exception e) {
                errors.append(CodedException.messageOf(e));
            }
        }
    }

    // Remaining interface callbacks
    @Override
    public void onComment(String ch) {
    }

    @Override
    public void onProcessingInstruction(String ch) {
    }

    @Override
    public void onError(int severity, String msg) {
        errors.append(msg);
    }

    @Override
    public void onEntity(String name, String[] ch) {
    }

    @Override
    public void onSkippedEntity(String ch) {
    }

    @Override
    public void onStartDtd(String msg) {
    }

    @Override
    public void onEndDtd(String msg) {
    }

    @Override
    public void onAttributeValue(String name, String value) {
        if (collecting) {
            this.value.append(value);
        }
    }

    @Override
    public void onAttributeEnd(String name, String value) {
    }

    /**
     * Drops everything up to and including the first colon, so "atom:title" becomes "title".
     */
    protected String stripPrefix(String s) {
        int i = s.indexOf(':');
        if (i > -1) {
            return s.substring(i + 1);
        } else {
            return s;
        }
    }
}
