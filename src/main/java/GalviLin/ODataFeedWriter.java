/*
 * Renders data rows as an OData Atom XML document: a feed with one entry per row, or a single bare
 * entry when the FormatAsEntry flag is set. begin must run first: it reads the request properties
 * (title, link, select, expand, key, top) and fills columnMap, selectedFields, expandedFields and
 * keyNames, which every later entry depends on. writeItem writes the feed header on the first row,
 * then builds each entry's XML into the inherited buffer. end writes a header if no row arrived
 * and then the footer with an optional next link. Status headers are set once, just before the
 * first flush of buffer.
 */
package GalviLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ODataFeedWriter extends AbstractODataWriter {
	
	private static final String LINK_ATTRIBUTE = "odata:link";
	
	/**
	 * Set once the single entry is built in entry mode; a second row then fails the query.
	 */
	private boolean singleEntryWritten = false;
	
	protected DataSet properties = null;
	/**
	 * Holds the XML declaration plus the only entry until writeFeedFooter copies it into buffer.
	 */
	private String singleEntryXml = "";
	protected String baseUrl = "";
	protected String entityName = "";
	protected boolean formatAsEntry = false;
	
	private String httpMethod = null;

	/**
	 * Lowercase output name mapped to the name as requested in odata:select; a "*" key selects
	 * every column.
	 */
	protected Hashtable selectedFields = new Hashtable();
	/**
	 * Relation prefix mapped to a Vector of the full "prefix:field" items from
	 * odata:expand_select.
	 */
	protected Hashtable expandedFields = new Hashtable();
	/**
	 * Reused for every entry; buildEntryXml clears it first, so its contents are only valid until
	 * the next row.
	 */
	private StringBuffer entryBuffer = new StringBuffer();
	/**
	 * Namespace and xml:base attributes for the entry element; begin fills it only in entry mode,
	 * where no feed element carries them.
	 */
	private StringBuffer namespaceBuffer = new StringBuffer();
	/**
	 * Rebuilt for each row by buildKeyPredicate, e.g. "(5)" or "(Id=5,Code='A')".
	 */
	protected StringBuffer keyPredicate = new StringBuffer();
	/**
	 * Comma-joined raw key values of the current row, used as the entry title, e.g. "5,A".
	 */
	String keyValues = "";
	/**
	 * Lowercase attribute name mapped to its FieldMapping (alias or name, data type); each lookup
	 * helper expects lowercase keys.
	 */
	protected Hashtable columnMap = new Hashtable();
	/**
	 * Key column names with any prefix up to the first ':' removed.
	 */
	private Vector<String> keyNames = new Vector<String>();
	
	/**
	 * Entries appended since the last flush; reset after each flush in appendEntry.
	 */
	protected int entryCount = 0;
	/**
	 * Count of rows seen so far, so the first row is 1; used as the key value when a row has no
	 * key data.
	 */
	protected int rowIndex = 0;
	/**
	 * Value of odata:top, or -1 when absent or not a number; 0 means no entries are written.
	 */
	protected int topCount = -1;
	
	protected boolean headersWritten = false;
	/**
	 * True when nothing is selected and the entity source has dynamic columns; entries then write
	 * every name in the row instead of columnMap's columns.
	 */
	protected boolean selectAll = false;
	
	@Override
	public void end(RenderContext context) throws OperationException {
		// The header is written here only when no row came through writeItem, so an empty feed
		// still gets a header and a closing tag.
		if (!headersSent && !formatAsEntry){
			writeFeedSafely(context, null);
		}
		
		// In entry mode this only writes the stored entry, and writes nothing when no row arrived.
		writeFeedFooter(context);
	}
	
	@Override
	public void begin(RenderContext context) throws OperationException {
		super.begin(context);
		if (RsbUtils.containsText("FormatAsEntry", context.flags)) {
			formatAsEntry = true;
		}

		// A value set earlier is kept; otherwise the context data supplies the request properties.
		if (properties == null) {
			properties = context.getData();
		}
		
		httpMethod = properties.getValue("data:httpmethod", false);
		
		// The entity source comes from the innermost script element when one is on the stack, else
		// from the operation named by _opname.
		if (context.flags.elements.size()>0){
			ScriptElement scriptElement=(ScriptElement)context.flags.elements.peek();
			if (scriptElement != null) {
				entitySource = scriptElement.getInfo();
			}
		} else {
			 String opName = properties.getValue("_opname", false);
			 if (opName != null) {
				 entitySource=(OperationInfo)context.flags.operations.get(opName);
			 }
		 }
				
		if (properties != null && properties.getValue("odata:title", false) != null){
		    entityName = properties.getValue("odata:title", false);
		    baseUrl = properties.getValue(LINK_ATTRIBUTE, false);
		    if (baseUrl == null) baseUrl = "";
		    int dotRsc = baseUrl.indexOf(".rsc");
		    if (dotRsc > -1) {
		    	baseUrl = baseUrl.substring(0, dotRsc + 4) + "/";
		    }
		    HttpResponse hResponse = RequestHolder.getCurrent();
		    String tenant = AllowDirective.getTenant(hResponse);
		    if (!StringUtils.isBlank(tenant)){
		    	baseUrl+="@"+tenant+"/";
		    }
		}
		if (formatAsEntry && namespaceBuffer != null) {
		
			namespaceBuffer.append(" xmlns:d=\"").append(dataNamespace()).append("\"");
			namespaceBuffer.append(" xmlns=\"").append("http://www.w3.org/2005/Atom").append("\"");
			namespaceBuffer.append(" xmlns:m=\"").append(metadataNamespace()).append("\"");
			namespaceBuffer.append(" xmlns:info=\"").append("http://www.ops.example/ns?Ops/v2/").append("\"");
			namespaceBuffer.append(" xml:base=\"").append(baseUrl).append("\"");
		}
		String select = properties.getValue("odata:select", true);
		if (!RsbUtils.isEmpty(select)) {
			// At this point columnMap holds only what was put there before begin, so a name
			// usually maps to itself; the lowercase form is the key and the requested spelling the
			// value.
			String[] selfields = StringUtils.split(select, true, ",");
			for (int x = 0; x < selfields.length; x++) {
				String mappedName = getColumnName(selfields[x].toLowerCase());
				if (RsbUtils.isEmpty(mappedName)) {
					mappedName = selfields[x];
				}
				selectedFields.put(mappedName.toLowerCase(), selfields[x]);
			}
		}

		String expand = properties.getValue("odata:expand_select", true);
		if (!RsbUtils.isEmpty(expand)) {
			String[] expFields = StringUtils.split(expand, true, ",");
			for (int x = 0; x < expFields.length; x++) {
				// Each item must contain ':'; the text before the first colon is the relation
				// prefix, so "Orders:Id" is grouped under "Orders".
				String keyName = expFields[x].substring(0, expFields[x].indexOf(':'));
				if (!expandedFields.containsKey( keyName )) {
					expandedFields.put( keyName, new Vector());
				}
				((Vector)expandedFields.get(keyName)).add(expFields[x]);
			}
		}
		// Computed before columnMap is filled because in select-all mode columnMap stays empty and
		// keys come from odata:key.
		selectAll = selectedFields.size()<=0 && hasDynamicColumns(entitySource);
		if (entitySource != null && !selectAll){
		
			for (int x = 0; x < entitySource.attrs.size(); x++) {
				AttrInfo att = (AttrInfo)entitySource.attrs.get(x);
				String name = att.name;
				String alias = att.alias;
				if (StringUtils.isBlank(alias)) {
					alias = name;
				}
				
				String type = att.dataType;
				columnMap.put( name.toLowerCase(), new FieldMapping(alias, type) );
				// A selected attribute name (read above, before this mapping existed) is keyed by
				// its output name, as the entries look it up.
				if (selectedFields.containsKey(name.toLowerCase())) {
					selectedFields.put(alias.toLowerCase(), selectedFields.remove(name.toLowerCase()));
				}
				if (att.isKey) {
					keyNames.add( name );
				}
			}
		} else {
			//use odata:key if the entity source attributes are not used
			if (properties.getCount("odata:key") > 0) {
				int keyCount = properties.getCount("odata:key");
				for (int x = 1; x <= keyCount; x++) {
					keyNames.add( properties.getValueAt("odata:key", x) );
				}				
			}
		}
				
		for (int x = 0; x < keyNames.size(); x++) {
			String keyName = keyNames.get(x);
			// E.g. "Orders:Id" becomes "Id", so the name matches the row's column names.
			if (keyName != null && keyName.indexOf(':') > -1) {
				keyNames.setElementAt( keyName.substring( keyName.indexOf(':') + 1), x );
			}
		}
		topCount = StringUtils.parseIntOr(properties.getValue("odata:top", false), -1);
	}
	
	@Override
	public void writeItem(RenderContext context, DataSet data) throws OperationException {
		// The first row triggers the feed header, so the header can see that row; end covers the
		// case of no rows.
		if (!headersSent && !formatAsEntry){
			writeFeedSafely(context,data);
		}		
		// With top 0 the header and footer are still written, but no entries.
		if(topCount!=0)
			appendEntry(context, data);
	}
	
	protected void buildKeyPredicate(DataSet data) throws OperationException {
		keyPredicate.setLength(0);
		keyPredicate.append("(");
		keyValues = "";

		// The count decides the format: one key writes only its value, more than one write
		// name=value pairs.
		int keyCount = 0;
		for (int x = 0; x < keyNames.size(); x++) {
			if (keyNames.get(x) != null) {
				keyCount++;
			}
		}
		
		if (keyCount > 0) {	
			for (int x = 0; x < keyNames.size(); x++) {
				String keyname = keyNames.get(x);
				
				if (keyname != null) {
					String keyvalue = data.getValue( keyname, false );
					if (keyvalue == null) {
						// A row lacking a key value falls back to its row number, e.g. "3" for the
						// third row.
						keyvalue = "" + rowIndex;
					}
					if (!RsbUtils.isEmpty(keyValues)) {
						keyValues += ",";
						keyPredicate.append(",");
					} 
					keyValues += keyvalue;
					
					// An unmapped key gives an empty type and is therefore quoted as a string.
					String keytype = getColumnType(keyname.toLowerCase());
					if (keyCount>1) {
						keyPredicate.append(keyname).append("=");
					}
					
					// Example with keys Id (int, 5) and Code (string, "A"): keyPredicate becomes
					// "(Id=5,Code='A')" and keyValues "5,A".
					if (!RsbUtils.isEmpty(keytype) && !keytype.toLowerCase().equals("string")) { 
						keyPredicate.append(keyvalue);
					} else {
						keyPredicate.append("'" + RsbUtils.escapeXml(keyvalue) + "'");
					}
				}
			}
		} else {
			// No key names at all: the row number alone is the key, e.g. "(3)".
			keyValues = "" + rowIndex;
			keyPredicate.append(keyValues);
		}
		
		keyPredicate.append(")");
	}
	
	protected String getEdmType(String field) {
		return toEdmType(field, null);
	}
	
	protected String toEdmType(String field, String type) {
		// With no explicit type the column's mapped type is used; unmapped columns give "", which
		// matches nothing below and ends as the string type.
		if (type == null) {
			type = getColumnType(field);
		}
		if (type != null && !type.toLowerCase().equals("string")) {
			String lowerCase = type.toLowerCase();
			// From version 4.0 a plain date gets its own type; before that dates and date-times
			// share one.
			if (version >= 4.0 && lowerCase.equals("date")) {
				return DATE_TYPE_NAME;
			}
			if (lowerCase.equals("datetime") || lowerCase.equals("date")) {
				return version < 4.0 ? EDM_DATE_TIME : DATE_TIME_OFFSET_TYPE_NAME;
			}
			else if (lowerCase.equals("int") || lowerCase.equals("integer")) {
				return version < 4.0 ? EDM_INT32 : INT32_TYPE_NAME;
			}
			else if (lowerCase.equals("bool") || lowerCase.equals("boolean")) {
				return version < 4.0 ? EDM_BOOLEAN : BOOLEAN_TYPE_NAME;
			}
			else if (lowerCase.equals("double")) {
				return version < 4.0 ? EDM_DOUBLE : DOUBLE_TYPE_NAME;
			}
			else if (lowerCase.equals("decimal")) {
				return version < 4.0 ? EDM_DECIMAL : DECIMAL_TYPE_NAME;
			}
			else if (lowerCase.equals("binary") || lowerCase.equals("base64binary") || lowerCase.equals("hexbinary")) {
				return version < 4.0 ? EDM_BINARY : BINARY_TYPE_NAME;
			}
			else if (lowerCase.equals("guid")) {
				return version < 4.0 ? EDM_GUID : GUID_TYPE_NAME;
			}
		}
		return version < 4.0 ? EDM_STRING : STRING_TYPE_NAME;
	}
	
	@Override
	protected void flushResponse(RenderContext context) throws OperationException {
		// Status headers go out only once, before the first flush; later flushes only send
		// buffered text.
		if (!headersWritten) {
			writeStatusHeaders(context);
			headersWritten = true;
		}
		super.flushResponse(context);
	}
	
	protected void writeStatusHeaders(RenderContext context) throws OperationException {
		setStatusCode(context, false);
	}
	
	protected void setStatusCode(RenderContext context, boolean isError) throws OperationException {

		// All status changes are gated by the feature flag; without it the status stays as already
		// set.
		if (FeatureFlags.isEnabled(0)){
			if (isError) {
				HttpResponse response = RequestHolder.getCurrent();
				// A status already at 400 or above is kept, so only a non-error status is turned
				// into 400.
				if (response == null || response.getResponse().getStatus() < 400) {
					context.findItem("_response").setValue("statuscode", "400");
				}
			} else if (RsbUtils.equalsIgnoreCaseNullSafe(httpMethod, "put")
					|| RsbUtils.equalsIgnoreCaseNullSafe(httpMethod, "patch")
					|| RsbUtils.equalsIgnoreCaseNullSafe(httpMethod, "merge")) {
				// For updates the status is set only at version 4.0: 200 when a body has been
				// buffered, otherwise 204.
				if (context.findItem("_httpheaders") != null && version == 4.0) {
					if (buffer != null && buffer.length() > 0) {
						context.findItem("_response").setValue("statuscode", "200");
					}
					else {
						context.findItem("_response").setValue("statuscode", "204");
					}
				}
			}
			else if (RsbUtils.equalsIgnoreCaseNullSafe(httpMethod, "delete")) {
				if (context.findItem("_httpheaders") != null) {
					context.findItem("_response").setValue("statuscode", "204");
				}
			}
		}
	}
	
	@Override
	public void writeError(RenderContext context, OperationException e) throws OperationException {
		// A failure while setting the status is ignored so the error body below is still written.
		try {
			if (!headersWritten) {
				setStatusCode(context, true);
				headersWritten = true;
			}
		}
		catch (Exception ex) {}
		
		super.writeError(context, e);
		// Switching to entry mode keeps end from writing a feed header and writeFeedFooter
		// from appending a next link and "</feed>" after the error body.
		formatAsEntry = true;
	}

	protected void writeFeedHeader(RenderContext context, DataSet data) throws OperationException {
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buffer.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" ");

		// baseUrl is written without XML escaping here, unlike in the entry ids.
		buffer.append("xml:base=\"" + baseUrl + "\" ");
		buffer.append("xmlns:m=\"").append(metadataNamespace()).append("\" ");
		buffer.append("xmlns:info=\"http://www.ops.example/ns?Ops/v2/\" ");
		buffer.append("xmlns:d=\"").append(dataNamespace()).append("\"");
		buffer.append(">\n");

		buffer.append(INDENT + "<title type=\"text\">");
		buffer.append(entityName);
		buffer.append("</title>\n");

		buffer.append(INDENT + "<id>" + baseUrl + entityName + "/</id>\n");
		buffer.append(INDENT + "<updated>");
		// atom:updated overrides the timestamp; otherwise the current time is used, as in each
		// entry.
		if (properties.getValue("atom:updated", true)==null) {
			buffer.append(RsbUtils.currentTimestamp());
		}else {
			buffer.append(properties.getValue("atom:updated", true));
		}
		buffer.append("</updated>\n");
		// The entity source info element is written unless odata:atomdisablersbinfo is true.
		if(!StringUtils.toBooleanOrDefault(properties.getValue("odata:atomdisablersbinfo", true), false)) {
			if (entitySource != null) {
				buffer.append(INDENT).append(entitySource.buildInfoXml()).append("\n");
			}
		}
		buffer.append(INDENT + "<link rel=\"self\" title=\"").append(entityName).append("\" href=\"").append(entityName).append("\" />\n");
		String countXml = "";
		
		String returnCount = properties.getValue("odata:return_count", true);
		
		// Before 4.0 a count is written only for inlinecount=allpages; from 4.0 when odata:count
		// is true or a return count exists. A missing return count is written as 0.
		if (version < 4.0) {
			if (RsbUtils.equalsIgnoreCaseNullSafe(properties.getValue("odata:inlinecount", true), "allpages")) {
				countXml = "<m:count>" + (returnCount == null ? "0" : returnCount) + "</m:count>";
			}			
		}
		else {
			if (StringUtils.toBooleanOrDefault(properties.getValue("odata:count", true), false)
					|| !StringUtils.isBlank(properties.getValue("odata:return_count", false))) {
				countXml = "<m:count>" + (returnCount == null ? "0" : returnCount) + "</m:count>";
			}
		}
		if (!StringUtils.isBlank(countXml)) {
			buffer.append(INDENT + countXml);
		}
	}

	protected void appendEntry(RenderContext context, DataSet data) throws OperationException {
		// Incremented before the entry is built, so buildKeyPredicate sees 1 for the first row.
		rowIndex++;
		
		if (formatAsEntry) {
			// A key-based query must return at most one row; the second row fails with a server
			// error status.
			if (singleEntryWritten) {
				useServerErrorStatus = true;
				throw new OperationException("rsb:dataservices", "Multiple entries found for key-based query.");
			}
			singleEntryXml = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
			singleEntryXml += buildEntryXml(context, data);
			singleEntryWritten = true;
		} else {
			buffer.append(buildEntryXml(context, data));
			entryCount++;
			 
			// Every 151st entry triggers a flush so the buffer does not hold the whole feed.
			if (entryCount > 150) {
				flushResponse(context);
				entryCount = 0;
			}
		}
	}

	protected void writeFeedFooter(RenderContext context) throws OperationException {
		if (!formatAsEntry) {
			String next = buildNextLink(context);
			if (next != null) {
				// The link is built unescaped, so '&' is escaped here to keep the XML well formed.
				buffer.append("<link rel=\"next\" href=\"").append(next.replaceAll("&", "&amp;")).append("\" />\n");
			}
			buffer.append("</feed>\n");
			flushResponse(context);
		} else {
			// Entry mode with no row writes nothing at all.
			if (singleEntryWritten) {
				buffer.append(singleEntryXml);
				flushResponse(context);
			}
		}
	}

	protected String buildNextLink(RenderContext context) throws OperationException {
		// These settings are read from the context data, not from properties.
		boolean usePagingToken = StringUtils.toBooleanOrDefault(context.getData().getValue("prov:usepagingtoken", true), false);
		if (usePagingToken) {
			String pagingToken = context.getData().getValue("prov:skiptoken", true);
			if (StringUtils.isBlank(pagingToken)) {
				return null;
			}
			return appendQueryParam("$skiptoken", pagingToken);
		}
		else {
			// Without a paging token, a next link is written only when the page came back full.
			// E.g. page size 100, skip 200, count 100 gives "$skip=300".
			int serverPageSize = StringUtils.parseIntOr(context.getData().getValue("odata:serverpagingsize", true), 0);
			if (serverPageSize > 0) {
				int skip = StringUtils.parseIntOr(context.getData().getValue("odata:skip", true), 0);
				int count = StringUtils.parseIntOr(context.getData().getValue("prov:count", true), 0);
				if (count >= serverPageSize) {
					return appendQueryParam("$skip", skip + count + "");
				}
			}
		}
		return null;
	}
	
	protected FieldMapping getColumnInfo(String columnName) {
		// Keys must already be lowercase; an empty or unknown name gives a mapping with empty name
		// and type.
		if (!RsbUtils.isEmpty(columnName) && columnMap.containsKey(columnName)) {
			return (FieldMapping)columnMap.get(columnName);
		}
		return new FieldMapping("", "");
	}

	
	protected String getColumnName(String columnName) {
		if (!RsbUtils.isEmpty(columnName) && columnMap.containsKey(columnName)) {
			return ((FieldMapping)columnMap.get(columnName)).name;
		}
		return "";
	}
	
	protected String getColumnType(String columnName) {
		if (!RsbUtils.isEmpty(columnName) && columnMap.containsKey(columnName)) {
			return ((FieldMapping)columnMap.get(columnName)).type;
		}
		return "";
	}
	
	private void writeFeedSafely(RenderContext context,DataSet data) throws OperationException {
		// Marked as sent before writing, so a failing header is not tried again on the next row.
		headersSent = true;
		try {
			writeFeedHeader(context,data);
		}
		catch (OperationException ex) {
			handleError(context, ex);
		}		
	}
	
	/**
	 * Builds the entity link with paramName=paramValue, not yet escaped for XML. An existing
	 * occurrence of paramName is cut out together with the character before it, so the parameter
	 * is not repeated.
	 */
	private String appendQueryParam(String paramName, String paramValue) {
		StringBuilder link = new StringBuilder();
		String current = baseUrl + entityName;
		int index = current.indexOf(paramName);
		if (index > 0) {
			int ampersand = current.indexOf("&", index + 1);
			link.append(current.substring(0, index - 1));
			if (ampersand > index) {
				link.append(current.substring(ampersand));
			}
		}
		else {
			link.append(current);
		}
		if (link.toString().indexOf('?') > -1) {
			link.append("&");
		}
		else {
			link.append("?");
		}
		link.append(paramName).append("=").append(paramValue);
		return link.toString();
	}

	private String buildEntryXml(RenderContext context, DataSet data) throws OperationException {
		entryBuffer.setLength(0);
		// Built first because the title, id and links below all use keyPredicate and keyValues.
		buildKeyPredicate(data);
		if (formatAsEntry) {
			entryBuffer.append(INDENT + "<entry");
			entryBuffer.append(namespaceBuffer.toString());
			entryBuffer.append(">\n");
		} else {
			entryBuffer.append(INDENT + "<entry>\n");
		}
		entryBuffer.append(INDENT_2 + "<title>").append(RsbUtils.escapeXml(keyValues)).append("</title>\n");
		
		entryBuffer.append(INDENT_2 + "<id>").append(RsbUtils.escapeXml(baseUrl) + RsbUtils.escapeXml(entityName) + keyPredicate.toString()).append("</id>\n");
		if (containerName != null && containerName.length() > 0) {

			entryBuffer.append(INDENT_2 + "<category term=\"" + containerName + "." + entityName + "\" scheme=\"").append(schemeNamespace()).append("\"/>\n");
		}
		// The edit link is written only when some key column has a value in this row, so rows
		// keyed by row number get none.
		boolean foundKey = false;
		for (int x = 0; x < keyNames.size() && !foundKey; x++) {
			foundKey = (!RsbUtils.isEmpty(keyNames.get(x)) && !RsbUtils.isEmpty(data.getValue(keyNames.get(x), false)));
		}

		if (foundKey) {
			entryBuffer.append(INDENT_2 + "<link rel=\"edit\" title=\"").append(entityName).append("\" href=\"").append(entityName).append(keyPredicate.toString()).append("\"/>\n");
		}
		String rel = null;
		DataSet ds = context.getData();

		// Relationship lists are 1-based; each one becomes a link element with an inline feed of
		// related entries.
		for (int x = 1; x <= data.getCount("relationship:name"); x++) {

			rel = data.getValueAt("relationship:name", x);

			// The prefix names the relation's property keys in the context data and its entries in
			// expandedFields.
			String relName = RelationDescriptor.toPrefix(rel);
			String relTable = data.getValueAt("relationship:table", x);
			String relType = data.getValueAt("relationship:type", x);
			entryBuffer.append(INDENT_2).append("<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/").append(rel).append("\" type=\"application/atom+xml;type=feed\" ");

			entryBuffer.append("title=\"").append(rel).append("\" href=\"").append(entityName).append(keyPredicate.toString()).append("/").append(rel).append("\">\n");

			Vector expanded = (Vector)expandedFields.get(relName);
			StringBuffer propLinkBuffer = new StringBuffer();
			StringBuffer propEntryBuffer = new StringBuffer();
			boolean allEntriesEmpty = true;
			propLinkBuffer.append(INDENT_3).append("<inline>\n").append(INDENT_4).append("<feed>\n");

			propLinkBuffer.append(INDENT_5).append("<id>").append(RsbUtils.escapeXml(baseUrl) + RsbUtils.escapeXml(entityName) + keyPredicate.toString()).append("/" + rel).append("</id>\n");
			propLinkBuffer.append(INDENT_5).append("<title>").append(rel).append("</title>\n");
			propLinkBuffer.append(INDENT_5).append("<updated>");
			if (properties.getValue("atom:updated", true)==null) {
				propLinkBuffer.append(RsbUtils.currentTimestamp());
			}else {
				propLinkBuffer.append(properties.getValue("atom:updated", true));
			}
			propLinkBuffer.append("</updated>\n");
			propLinkBuffer.append(INDENT_5).append("<link rel=\"self\" ");
			propLinkBuffer.append("title=\"").append(rel).append("\" href=\"").append(entityName).append(keyPredicate.toString()).append("/").append(relTable).append("\"/>\n");

			// Property names come from the context data, while their values come from the row.
			Vector propKeys = ds.listNames(relName + ":*", false);
			if (propKeys.size() > 0) {
				// The row supplies how many related rows it carries under "prefix_count";
				// one-to-one relations always use 1.
				int relCount = StringUtils.parseIntOr(data.getValue(relName + "_count", false), 0);

				// one-to-one relation
				if (RelationDescriptor.parseRelationType(relType) == 1){
					relCount = 1;
				}

				for (int i = 0; i < relCount; i++) {
					// Related keys are 1-based while property values below use the 0-based index,
					// e.g. "Orders:Id_0" for the first related row.
					String keyfield = data.getValueAt(relName + "_key", i + 1);
					String keysuffix = "";
					if (!StringUtils.isBlank(keyfield)) {
						String keyvalue = keyfield;
						String keytype = data.getValueAt(relName + "_key_type", i + 1);

						// Only a key typed exactly "string" is quoted, e.g. "('A')"; other keys
						// give "(7)".
						if (StringUtils.areEqual(keytype, "string")) {
							keyvalue = "'" + RsbUtils.escapeXml(keyvalue) + "'";
						}
						keysuffix = "(" + keyvalue + ")";
					}

					propEntryBuffer.append(INDENT_5).append("<entry>\n");

					propEntryBuffer.append(INDENT_5 + INDENT).append("<id>").append(RsbUtils.escapeXml(baseUrl) + RsbUtils.escapeXml(rel) + keysuffix).append("</id>\n");
					propEntryBuffer.append(INDENT_5 + INDENT).append("<title type=\"text\">").append(RsbUtils.escapeXml(keyfield)).append("</title>\n");
					propEntryBuffer.append(INDENT_5 + INDENT).append("<updated>");
					if (properties.getValue("atom:updated", true)==null) {
						propEntryBuffer.append(RsbUtils.currentTimestamp());
					}else {
						propEntryBuffer.append(properties.getValue("atom:updated", true));
					}
					propEntryBuffer.append("</updated>\n");
					propEntryBuffer.append(INDENT_5 + INDENT).append("<link rel=\"edit\" title=\"").append(rel).append("\" href=\"").append(relTable + keysuffix).append("\"/>\n");
					propEntryBuffer.append(INDENT_5 + INDENT + "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/").append(entityName).append("\" type=\"application/atom+xml;type=entry\" ");
					propEntryBuffer.append("title=\"").append(entityName).append("\" href=\"").append(relTable + keysuffix).append("/").append(entityName).append("\"/>\n");
					// Each related entry also links to every other relationship of this row.
					for (int link = 1; link <= data.getCount("relationship:name"); link++) {
						String otherRel = data.getValueAt("relationship:name", link);
						String otherRelTable = data.getValueAt("relationship:table", link);
						if (!StringUtils.areEqual(otherRel, relName)) {
							propEntryBuffer.append(INDENT_5 + INDENT + "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/").append(otherRelTable).append("\" type=\"application/atom+xml;type=entry\" ");
							propEntryBuffer.append("title=\"").append(entityName).append("\" href=\"").append(relTable + keysuffix).append("/").append(otherRelTable).append("\"/>\n");
						}
					}

					if (containerName != null && containerName.length() > 0) {
						propEntryBuffer.append(INDENT_5 + INDENT).append("<category term=\"" + containerName + "." + rel + "\" scheme=\"").append(schemeNamespace()).append("\"/>\n");
					}

					propEntryBuffer.append(INDENT_5 + INDENT).append("<content type=\"application/xml\">\n");
					propEntryBuffer.append(INDENT_5 + INDENT_2).append("<m:properties>\n");
					for (int z = 0; z < propKeys.size(); z++) {
						String key = propKeys.get(z).toString();
						
						// With no expand list for the relation every property is written;
						// otherwise only listed ones.
						if ((null == expanded || expanded.contains(key)) 
								&& key.startsWith(relName + ":")) {
							// The context data maps each "prefix:field" key to the element name
							// written for it.
							String propertyName = ds.getValue(key, false);
							String value = data.getValue(key + "_" + i, false);
							String unprefixedKey = key.substring(relName.length() + 1);
							String type = toEdmType(unprefixedKey, ds.getValue(relName + "_" + unprefixedKey + "_type", false));
							
							propEntryBuffer.append(INDENT_5 + INDENT_3).append("<d:").append(propertyName);

							if (!RsbUtils.isEmpty(type)) {
								// An empty value of a non-string type is written as null rather
								// than as an empty element.
								if ("".equals(value) && !type.equals(version < 4.0 ? EDM_STRING : STRING_TYPE_NAME)) {
									value = null;
								}

								propEntryBuffer.append(" m:type=\"").append(type).append("\"");
								if (value == null) {
									propEntryBuffer.append(" m:null=\"true\"");
								}
								else {
									value = formatValueWithPattern(value, type, version, dateTimeFormat());
								}
							}

							if (value == null) {
								propEntryBuffer.append("/>\n");
							} else {
								allEntriesEmpty = false;
								propEntryBuffer.append(">").append(RsbUtils.escapeXml(value)).append("</d:").append(propertyName).append(">\n");
							}
						}
					}

					propEntryBuffer.append(INDENT_5 + INDENT_2).append("</m:properties>\n");

					propEntryBuffer.append(INDENT_5 + INDENT).append("</content>\n");
					propEntryBuffer.append(INDENT_5).append("</entry>\n");
					
				}
			}
			propEntryBuffer.append(INDENT_4).append("</feed>\n");
			propEntryBuffer.append(INDENT_3).append("</inline>\n");
			
			// When no related property had a value, a one-to-one relation gets an empty inline
			// element, others an inline feed with no entries; otherwise the built entries are
			// used.
			if (allEntriesEmpty){
				if (RelationDescriptor.parseRelationType(relType) == 1){
					entryBuffer.append(INDENT_3).append("<inline/>\n");
				} else {
					entryBuffer.append(propLinkBuffer).append("</feed>\n");
					entryBuffer.append(INDENT_3).append("</inline>\n");
				}
			} else {
				entryBuffer.append(propLinkBuffer).append(propEntryBuffer);
			}
			entryBuffer.append(INDENT_2).append("</link>\n");
			
		}
		entryBuffer.append(INDENT_2).append("<content type=\"application/xml\">\n");
		entryBuffer.append(INDENT_3).append("<m:properties>\n");
		Enumeration e = null;
		// In select-all mode the row's own names drive the output; otherwise columnMap's lowercase
		// attribute names.
		if (selectAll) {
			e = data.listNames(null, false).elements();
		}
		else {
			e = columnMap.keys();
		}
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			
			// With a select list, a column is written when "*" is selected or its output name is
			// selected.
			if (selectedFields.size() > 0) {
				String name = getColumnName(key).toLowerCase();
				if (selectedFields.containsKey("*")) {
					writeProperty(data, key);
				} else if (selectedFields.containsKey(name)) {
					writeProperty(data, key);
				} else {
					// Skipping here also skips the newline, so unselected columns leave no blank
					// lines.
					continue;
				}
			} else {
				writeProperty(data, key);
			}
			entryBuffer.append("\n");
		}
		
		entryBuffer.append(INDENT_3).append("</m:properties>\n");
		entryBuffer.append(INDENT_2).append("</content>\n");

		entryBuffer.append(INDENT).append("</entry>\n");
		
		return entryBuffer.toString();
	}
	
	private void writeProperty(DataSet data, String key) throws OperationException {
		// The row may hold the value under the attribute name or under its alias, tried in that
		// order.
		String value = data.getValue(key, false);
		if (value == null) {
			value = data.getValue(getColumnName(key), false);
		}
		String type = getEdmType(key);
		
		// Outside select-all mode the element is named by the alias rather than the attribute
		// name.
		if (!selectAll) {
			key = getColumnName(key);
		}

		entryBuffer.append(INDENT_4).append("<d:").append(key);
		if (!RsbUtils.isEmpty(type)) {
			// E.g. an int column with value "" is written as a self-closing element marked m:null.
			if ("".equals(value) && !type.equals(version < 4.0 ? EDM_STRING : STRING_TYPE_NAME)) {
				value = null;
			}
			
			entryBuffer.append(" m:type=\"").append(type).append("\"");
			if (value == null) {
				entryBuffer.append(" m:null=\"true\"");
			}
			else {
				value = formatValueWithPattern(value, type, version, dateTimeFormat());
			}
		}
		
		if (value == null) {
			entryBuffer.append("/>");
		} else {
			entryBuffer.append(">").append(RsbUtils.escapeXml(value)).append("</d:").append(key).append(">");
		}
	}
	
	/**
	 * Uses a default date-time pattern for callers that supply none.
	 */
	public static String formatValue(String value, String type, double version) throws OperationException {
		return formatValueWithPattern(value, type, version, "yyyy-MM-dd'T'HH:mm:ss.ffffzzz");
	}
	
	public static String formatValueWithPattern(String value, String type, double version, String pattern) throws OperationException {
		// Date types are parsed and reformatted; a plain date always uses "yyyy-MM-dd". Booleans
		// become "true" or "false", with unparseable text giving "false". Other values pass
		// through.
		if (type.equals(version < 4.0 ? EDM_DATE_TIME : DATE_TIME_OFFSET_TYPE_NAME) || type.equals(DATE_TYPE_NAME)) {
			DateValue d = DateValue.parse(value);
			value = d.format(type.equals(DATE_TYPE_NAME) ? "yyyy-MM-dd" : pattern);
		} else if (type.equals(version < 4.0 ? EDM_BOOLEAN : BOOLEAN_TYPE_NAME)) {
			value = StringUtils.toBooleanOrDefault(value, false) ? "true" : "false";
		}
		return value;
	}
	
	/**
	 * Output name (alias, or name when no alias) and declared data type of one attribute.
	 */
	protected class FieldMapping {
		public String name;
		public String type;
		
		public FieldMapping(String fieldName, String fieldType) {
			name = fieldName;
			type = fieldType;
		}
	}
	
}
