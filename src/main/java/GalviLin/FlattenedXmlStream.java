package GalviLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// A simple, flattening XML stream implementation
public class FlattenedXmlStream extends XmlStreamBase {

    // maximum number of indexed entries written per repeated element
    // 0 (default) disables indexing, a negative value means no limit
    protected int maxDepth = 0;
    private int level = 1;
    protected boolean nested = true;

    // buffered records are flushed once their count reaches this value
    protected int flushThreshold = 100;



    protected ValueBuffer buffer = new ValueBuffer();
    protected StringBuilder path = new StringBuilder();

    private int[] pathStarts = new int[64];
    private int pathDepth = -1;

    private boolean appendLines = true;

    // root of the current "record"
    protected XmlResult current = new XmlResult(true);

    // keys whose values were written as flattened text
    private Hashtable<String, String> emptyKeys = new Hashtable<String, String>();
    private boolean emitEmpty = false;

    // how many records have we processed so far?
    protected int recordCount = 0;

    public FlattenedXmlStream(Request request) throws RenderException {
        super(request);
        writer.setEnabled(true);
    }

    @Override
    public void finish() throws RenderException {

        if (flatten && writer.isActive() && current.getParent() != null) {
            current = current.getParent();
        }

        // then flush (force)
        flush(true);

        current.markDone();

        super.finish();
    }

    @Override
    public Hashtable<String, String> getValues() throws RenderException {
        return writer.getNamespaces();
    }

    @Override
    public Hashtable<String, String> getEmptyKeys() throws RenderException {
        return this.emptyKeys;
    }

    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }

    public void setAppendLines(boolean appendLines) {
        this.appendLines = appendLines;
        current.setAppendLines(appendLines);
        buffer.setAppendLines(appendLines);
    }

    public void setFlushThreshold(int flushThreshold) {
        this.flushThreshold = flushThreshold;
    }

    public void setEmitEmpty(boolean emitEmpty) {
        this.emitEmpty = emitEmpty;
    }

    // reject / override elementMap

    @Override
    public void rejectElementMap(Hashtable map) throws RenderException {
        throw new RenderException("XmlStreamFlatten", "ElementMap is not available here.  Please use XmlStream, XmlStreamIndexed or XmlStreamAggregates");
    }
    
    @Override
    public void startElement(String uri, String localName, String name, boolean isTopLevel) {
        // exit early on a previous error
        if (error != null) {
            return;
        }

        if (flatten && !writer.isActive() && currentPath.length() == 0) {
            current = current.addChild("/", "");
        }

        super.startElement(uri, localName, name, isTopLevel);

        try {

            if (!writer.isActive()) {
                return;
            }

            // detect the presence of a record
            if (currentPath.length() == writer.getRootPath().length()) {
                current = current.addChild(currentPath.toString(), value);
            } else {
                if (!(isTopLevel && !RsbUtils.isEmpty(this.localName))) {
                    current.addValue(currentPath.toString(), this.value);
                }
            }

            // copy the element's attributes
            if (includeAttributes) {
                int len = attributes.getLength();
                for (int i = 0; i < len; i++) {
                	
                    current.addAttribute(attributes.getQName(i), attributes.getValue(i));
                }
            }


        } catch (Exception ex) {
            this.error = ex;
        }
    }

    @Override
    public void endElement(String uri, String localName, String name, boolean isTopLevel) {
        // ensure we don't do anything if we've encountered a fatal error
        if (error != null) {
            return;
        }

        // allow the writer to do it's job
        try {

            if (writer.isActive()) {

                if (this.text.length() > 0 && currentPath.length() == writer.getRootPath().length()) {
                    current.addValue(currentPath.toString(), localName.indexOf(':') > 0 ? localName.substring(localName.indexOf(':') + 1) : localName);
                }

                if (!(isTopLevel && !RsbUtils.isEmpty(this.localName))) {
                    current.setValue(currentPath.toString(), (emitEmpty && !this.hasText)? null : this.text.toString());
                }

                // detect the presence of a record
                if (currentPath.length() == writer.getRootPath().length()) {
                    // return back to the parent directly (1x)
                    current = current.getParent();
                }

            }

            // finally, let the base class handle the element
            super.endElement(uri, localName, name, isTopLevel);
        } catch (Exception ex) {
            this.error = ex;
        }
    }

    @Override
    protected void endDocument() throws RenderException {
        this.flush(false);
    }

    protected void flush(boolean force) throws RenderException {

        // unless forced, bail until a top-level block holds enough records
        if (!force && (current.getParent() != null || !current.hasChildren() || current.getChildren().size() < this.flushThreshold)) {
            return;
        }

        // clear for next block
        recordCount = 0;

        if (current.hasChildren()) {
            // iterate the direct children
            Vector children = current.getChildren();
            for (int i = 0; i < children.size(); i++) {
                writeResult((XmlResult) children.get(i));
            }
        }

        current.clear();
    }

    protected void writeResult(XmlResult fragment) throws RenderException {

        writer.beginRecord(fragment.getName());
        Hashtable fragmentAttributes = fragment.getAttributes();
        Hashtable valueMap = new Hashtable();                       // index counters for repeated elements
        Hashtable multiMap = new Hashtable();                       // used for multi:text nodes

        // write the record's own attributes, then flatten each of its elements
        writeAttributes(fragment.getName(), fragment.getRootElement());

        for (int i = 0; i < fragment.getElementCount(); i++) {
            walkNode(fragment.getElement(i), fragmentAttributes, valueMap, multiMap, 0);
            
        }

        // we handle multi:text values further down so they can support depth limits and be loaded in the same
        // row / record as their references
        if (multiMap.size() > 0) {
            for (Enumeration en = multiMap.keys(); en.hasMoreElements();) {
                String mt = (String) en.nextElement();
                String mval = multiMap.get(mt).toString();
                writeValue(mt, mval);
            }
        }
        
        if (fragment.hasChildren()) {
            // iterate the direct children
            Vector children = fragment.getChildren();
            for (int i = 0; i < children.size(); i++) {
                writeResult((XmlResult) children.get(i));
            }
        }
        
        
        if (writer.isRecord()) {
            recordCount++;
        }

        this.writer.endRecord();
        // commit the row
        super.endDocument();

    }
    
    private void walkNode(XmlElement e, Hashtable<String, Integer> repeatingMap, Hashtable<String, Integer> valueMap, Hashtable<String, StringBuilder> multiMap, int depth) throws RenderException {
    	walkElement(e.getName(), e, repeatingMap, valueMap, multiMap, depth);
    }

    protected void walkElement(String path, XmlElement e, Hashtable<String, Integer> repeatingMap, Hashtable<String, Integer> valueMap, Hashtable<String, StringBuilder> multiMap, int depth) throws RenderException {

        int tag = repeatingMap.containsKey(e.getName()) ? repeatingMap.get(e.getName()).intValue() : -1;
        // no extraction - we just output to the writer directly, using 'path' as the marker
        if (tag == 0) {
            if (!this.writer.isActive() || (this.writer.getRootPath().length() != path.length())) {
            	writeValue(path, e.getValue());
            } else {
            	writeTypedValue(path, e.getType(), e.getValue());
            }
            
            writeAttributes(path, e);
            return;
        }
        // normal, recurse to children (or not)
        if (tag == 1) {
        	
            // only permit recursion of nested
            if (nested) {
            	writeAttributes(path, e);
	            if (e.hasChildren()) {
                                for (XmlElement child : e.getChildElements()) {
                                        String childPath = path + "/" + child.getType();
	                    walkElement(childPath, child, repeatingMap, valueMap, multiMap, depth);
	                    
	                }
	            }
            } else {
                emptyKeys.put(path, "");
                // just output the value as a string
                writeValue(path, e.getValue());
            }
            return;
        }
        // mark as repeating and force to text level
        if (tag == 2) {

            this.emptyKeys.put(path, "");
            // affected values go into multimap. We lazy-load the value, and access it direclty (avoid re-alloc here)
            if (!multiMap.containsKey(path)) {
                multiMap.put(path, new StringBuilder());
            }
            StringBuilder sval = multiMap.get(path);
            if (appendLines && sval.length() > 0) {
                sval.append("\r\n");
            }

            sval.append(e.getValue());

            // now we process children
            // first, check maxDepth if enabled
            // then assign index to multitext reference
            if (this.hasDepthLimit() && depth < level) {
                int index = 0;
                // basic indexes for duplicates
                if (!valueMap.containsKey(path)) {
                    valueMap.put(path, index);
                } else {
                    index = valueMap.get(path) + 1;
                    valueMap.put(path, index);
                }
                // guard against runaway repeating elements
                if (maxDepth >= 0 && index >= this.maxDepth) {
                    return;
                }
                // our indexed path
                String dpath = path + "[" + index + "]";

                // shortcut
                if (!e.hasChildren()) {
                    // if no children, simply update the value in place
                	writeValue(dpath, (String)e.getValues().get(0));
                    writeAttributes(dpath, e);
                    
                    return;
                }

                if (!nested) {

                    this.emptyKeys.put(dpath, "");
                    // just output the value as a string
                    writeValue(dpath, e.getValue());
                } else {

                	writeAttributes(dpath, e);
                    
                    // recursively walk to children
                    for (XmlElement child : e.getChildElements()) {
                        String childPath = dpath + "/" + child.getType();
                        walkElement(childPath, child, repeatingMap, valueMap, multiMap, depth + 1);
                    }
                }
            }

            return;
        }
    }

    // turn off processing for element bodies
    @Override
    protected void beginDocument() throws RenderException {
    }

    @Override
    protected void onText(String value) throws RenderException {
    }

    @Override
    protected void onComment(String comment, String docNamespace, String docName, boolean isEndOfLine) throws RenderException {
    }

    protected void onAttribute(String name, String value) throws RenderException {
    }

    protected void writeValue(String name, String value) throws RenderException {
        writer.writeValue(name, value);
    }

    protected void writeTypedValue(String name, String type, String value) throws RenderException {
        writer.writeTypedValue(name, type, value);
    }

    protected void writeAttributes(String base, XmlElement e) throws RenderException {
        // writes each attribute as base@name
        if (!includeAttributes) {
            return;
        }

        if (e.hasAttributeList()) {
            int al = e.getAttributeNames().size();
            for (int a = 0; a < al; a++) {
                writeValue(base + "@" + (String) e.getAttributeNames().get(a), (String) e.getAttributeValues().get(a));
            }
        }

    }

    private boolean hasDepthLimit() {
        return this.maxDepth != 0;
    }

    private boolean withinDepth(int depth) {
        return this.maxDepth < 0 || depth < this.maxDepth;
    }

    private void pushPath(String elementName) {
        pathDepth++;

        // store current position
        pathStarts[pathDepth] = path.length();

        // append to end
        path.append(elementName);
    }

    private void popPath() {
        if (pathDepth < 0) {
            return;
        }

        // truncate to start position
        path.setLength(pathStarts[pathDepth]);
        pathDepth--;
    }

}
