/*
 * Holds the metadata of one operation (its title, description and methods, its input, output and
 * attribute column definitions, and its declared namespaces) and renders that metadata in several
 * forms. The definition is filled in one of two ways: from a DataNode that writeInfoTo wrote
 * earlier, or by parseInfo or loadFromFile. Those two methods hand this object to an InfoParser as
 * its listener, so onElement reads each info, input, attr, ns and output element from the parser's
 * current node. At request time buildRequestItem and buildResultItem check incoming values against
 * the definitions through the shared bindInputs step and build the item passed on to the
 * operation. handleRequest picks an output by request format, and buildInfoDocument turns the
 * definition back into markup that onElement can read again.
 */
package GalviLin;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is a class with methods to parse and process the API metadata (INFO file).
 */
public class OperationInfo implements InfoListener {
	/**
	 * handleRequest's default branch compares type with these values. The summary item is pushed
	 * only for TYPE_SUMMARY; input items for TYPE_SUMMARY or TYPE_INPUT; namespace items for
	 * TYPE_SUMMARY or TYPE_NAMESPACE; output items for TYPE_SUMMARY or TYPE_OUTPUT. Data items for
	 * attrs are pushed whatever the type. TYPE_ATTR holds the same value as TYPE_INPUT, so setType
	 * with either selects the input case.
	 */
	public static int TYPE_SUMMARY = 0;
	public static int TYPE_INPUT = 1;
	public static int TYPE_ATTR = 1;
	public static int TYPE_NAMESPACE = 3;
	public static int TYPE_OUTPUT = 2;
	/**
	 * When useGeneralNotes is true, handleRequest's default branch joins these sentences, each
	 * followed by a space, and uses them in place of the description, whatever title or
	 * description the info set.
	 */
	private static String USAGE_NOTES[] = {
		"This service does not define any meta-information (see the keyword rsb:info in RSBScript guide).",
		"Please encourage the administrator of this service to describe the API of this service.",
		"Simple meta-information not only clarifies the usage but also facilitates calling the service using software tools."
	};
	/**
	 * The item name in the global environment.
	 */
	static final ScriptNames INFO_CHECK = new ScriptNames("info_check", "rsb:info_check",  "api:info_check",  "arc:info_check");
	/**
	 * Set in both constructors from INFO_CHECK.nameFor. It is the name given to every
	 * RenderException and ErrorFactory error raised here, and it picks the keyword that
	 * buildInfoDocument writes around the info block.
	 */
	private String itemName = null;
	/**
	 * Get the pattern for the attributes to be returned along the item info.
	 */
	String filter = "*";
	/**
	 * Name/Value pair that specifies the valid set of inputs accepted in the query string
	 */
	Vector inputs = null;
	/**
	 * Get the set of output attributes for the operation.
	 */
	Vector outputs = null;
	/**
	 * Get the vector of attributes defined for the operation.
	 */
	public Vector attrs = null;
	/**
	 * Get the vector of namespace prefixes defined in the operation.
	 */
	Vector namespacePrefixes = null;
	/**
	 * Get the vector of namespace names matching the namespace prefixes.
	 */
	Vector namespaceUris = null;
	/**
	 * Get the title for the operation.
	 */
	public String title = "";
	/**
	 * Get the link for the operation.
	 */
	String link = "";
	/**
	 * The name of the operation.
	 */
	String operationName = "";
	/**
	 * Get the keywords for the operation.
	 */
	String keywords = "";
	/**
	 * The first namespace prefix applied to the result.
	 */
	String firstPrefix = "";
	/**
	 * Get the description for the operation.
	 */
	public String description = "";
	/**
	 * Get the style of operation.
	 */
	String style = "";
	/**
	 * Get the treatas for the operation.
	 */
	String treatAs = null;
	/**
	 * Get the URL pattern to match for this operation.
	 */
	String url = null;
	/**
	 * Get the methods for the operation.
	 */
	String methods = "";
	/**
	 * Get the properties for the operation.
	 */
	String properties = "";
	/**
	 * set the explicit type for finding the specifics on what type of information is contained in the operation.
	 */
	int type = 0;
	/**
	 * Set only from the strict attribute of the info element and written back by buildInfoDocument
	 * when true; nothing else in this class tests it.
	 */
	boolean strict = false;
	/**
	 * Operation-wide validation as a tri-state: -1 when the info element gave no validate
	 * attribute, 1 for true and 0 for any other text. shouldValidate maps -1 to defaultValidate,
	 * and buildInfoDocument writes the attribute only when it is not -1.
	 */
	int validate = -1;
	/**
	 * Fallback that shouldValidate uses when the operation's or a column's validate value is -1.
	 */
	boolean defaultValidate = false;
	/**
	 * Stays null until an info element carries compileoptions. parseCompileOptions stores the keys
	 * lowercased, so getCompileOption can match names in any case.
	 */
	private HashMap<String,String> compileOptions;
	/**
	 * The connection the service uses.
	 */
	public String connection = "";
	/**
	 * Restrict this service to a specific user.
	 */
	public String restrictUser = "";
	/**
	 * Restrict this service to a specific role.
	 */
	public String restrictRole = "";
	/**
	 * Additional values defined by the user are stored in a generic map.
	 */
	public Hashtable otherValues = new Hashtable();
	/**
	 * Instructs the info parser to use general notes as the description of the service.
	 */
	public boolean useGeneralNotes = false;
	// Use to parse info.
	private InfoParser parser = null;
	/**
	 * Created by the first registerHandler call; getHandlerCount and isPushHandler treat null as
	 * having no handlers.
	 */
	private HashMap<String,ElementNode> handlers = null;
	/**
	 * Builds an empty definition with the given operation name. All column and namespace vectors
	 * start empty and are filled only when parseInfo or loadFromFile runs later.
	 */
	public OperationInfo(String itemName, String operationName) {
		this.itemName = INFO_CHECK.nameFor(itemName);
		inputs = new Vector();
		outputs = new Vector();
		attrs = new Vector();
		namespacePrefixes = new Vector();
		namespaceUris = new Vector();
		this.operationName = operationName;
	}
	/**
	 * Parse the given item for info.
	 */
	public OperationInfo(String itemName, DataNode fields) throws RenderException {
		// Rebuilds a definition from a DataNode laid out by writeInfoTo. No namespaces are read
		// back, so namespacePrefixes and namespaceUris stay empty in this form.
		this.itemName = INFO_CHECK.nameFor(itemName);
		inputs = new Vector();
		outputs = new Vector();
		attrs = new Vector();
		namespacePrefixes = new Vector();
		namespaceUris = new Vector();
		// The four operation values come from the keys writeInfoTo writes. Only the operation name
		// is required; the other three fall back to empty strings below.
		operationName = fields.getValue("info:operation", false);
		title = fields.getValue("info:operation@title", false);
		description = fields.getValue("info:operation@description", false);
		methods = fields.getValue("info:operation@methods", false);
		// The info in the data node must have the operation (name) tag at a minimum.
		if (operationName == null) throw new RenderException("info", "Info was not found in the item specified.");
		// Avoid null values for these items.
		if (title == null) title = "";
		if (description == null) description = "";
		if (methods == null) methods = "";
		// Loads the three column lists in this order. Each call returns without adding anything
		// when its section has no names.
		loadAttributes(fields, "input");
		loadAttributes(fields, "output");
		loadAttributes(fields, "attr");
	}
	/**
	 * Changes only the fallback used by later shouldValidate calls; values that were already bound
	 * are not checked again.
	 */
	public void setDefaultValidate(boolean value) {
		defaultValidate = value;
	}
	/**
	 * Resolves a tri-state validate value. With defaultValidate false, -1 gives false; 1 gives
	 * true and 0 gives false whatever the default. Callers pass both the operation's value and the
	 * column's value and validate if either gives true, so a column set to false does not turn off
	 * validation that the operation asks for.
	 */
	private boolean shouldValidate(int value) {
		if (value == -1) {
			return defaultValidate;
		} else {
			return (value == 1);
		}
	}
	public String getOperationName() {
		return operationName;
	}
	/**
	 * The display name is the title if one is provided and the operation is named RSBOperation,
	 * otherwise the operation name.
	 */
	private String getDisplayName() {
		if (!RsbUtils.isEmpty(title) && operationName.equals("RSBOperation")) {
			return title;
		}
		return operationName;
	}
	/**
	 * Reads one column section back from the parallel value lists that writeInfoTo stored,
	 * building one ColumnDefinition per name and appending it to the vector that typeName picks.
	 * Each list is indexed by the name's position. A list that is missing or shorter leaves the
	 * field at its ColumnDefinition default; for example, names [a, b] with descriptions [x] give
	 * a the description x and give b none.
	 */
	private void loadAttributes(DataNode fields, String typeName) throws RenderException {
		Vector names = null;
		Vector descriptions = null;
		Vector defaults = null;
		Vector nulldefaults = null;
		Vector values = null;
		Vector sources = null;
		Vector styles = null;
		Vector groups = null;
		Vector dataTypes = null;
		Vector others = null;
		Vector aliases = null;
		Vector requireds = null;
		Vector vctAttr = null;
		// Starts with a placeholder value; each valid branch below sets pfx and the target vector,
		// and any other typeName throws before either is used.
		String pfx = "info:input";
		if (typeName.equals("input")) {
			pfx = "info:input";
			vctAttr = inputs;
		} else if (typeName.equals("output")) {
			pfx = "info:output";
			vctAttr = outputs;
		} else if (typeName.equals("attr")) {
			pfx = "info:attr";
			vctAttr = attrs;
		} else throw new RenderException("internal_error", "Invalid Attr type specified in Info.");
		// Inputs and attrs are written with their names at @name, outputs as the values themselves;
		// a section that was not written has none.
		names = fields.getValues(typeName.equals("output") ? pfx : pfx + "@name", false);
		if (names == null) return;
		descriptions = fields.getValues(pfx+"@description", false);
		defaults = fields.getValues(pfx+"@default", false);
		nulldefaults = fields.getValues(pfx+"@nulldefault", false);
		values = fields.getValues(pfx+"@value", false);
		sources = fields.getValues(pfx+"@source", false);
		styles = fields.getValues(pfx+"@style", false);
		groups = fields.getValues(pfx+"@group", false);
		// Types are written at @ds:type (inputs), @xs:type (attrs) and @datatype (outputs).
		dataTypes = fields.getValues(pfx + (typeName.equals("input") ? "@ds:type" : typeName.equals("attr") ? "@xs:type" : "@datatype"), false);
		others = fields.getValues(pfx+"@other", false);
		aliases = fields.getValues(pfx+"@alias", false);
		requireds = fields.getValues(pfx+"@required", false);
		for (int z = 0; z < names.size(); z++) {
			ColumnDefinition ccd = new ColumnDefinition();
			ccd.name = (String)names.elementAt(z);
			if (descriptions != null && descriptions.size() > z) ccd.description = (String)descriptions.elementAt(z);
			if (defaults != null && defaults.size() > z)ccd.defaultValue = (String)defaults.elementAt(z);
			// writeInfoTo writes a nulldefault of true for a null default, next to an empty
			// default placeholder; that true turns the default just read back into null. This line
			// must come after the default line so it can override it, and any other nulldefault
			// text keeps what was read.
			if (nulldefaults != null && nulldefaults.size() > z)ccd.defaultValue = ((String)nulldefaults.elementAt(z)).equals("true")?null:ccd.defaultValue;
			if (sources != null && sources.size() > z)ccd.source = (String)sources.elementAt(z);
			if (styles != null && styles.size() > z)ccd.style = (String)styles.elementAt(z);
			if (groups != null && groups.size() > z ) ccd.group = (String)groups.elementAt(z);
			if (dataTypes != null && dataTypes.size() > z)ccd.dataType = (String)dataTypes.elementAt(z);
			if (others != null && others.size() > z)ccd.other = (String)others.elementAt(z);
			if (aliases != null && aliases.size() > z)ccd.alias = (String)aliases.elementAt(z);
			// The text is lowercased before the comparison, so True and TRUE both mark the column
			// required; any other text, including empty, leaves it optional.
			if (requireds != null && requireds.size() > z)ccd.required = ((String)requireds.elementAt(z)).toLowerCase().equals("true"); 
			if (values != null && values.size() > z) {
				// Allowed values are stored comma-joined. They are split with RsbUtils.splitTokens
				// and each piece is trimmed, so "a, b" becomes a and b, which is the form the
				// request checks compare against.
				ccd.values = RsbUtils.splitTokens((String)values.elementAt(z), ",");
				for (int q = 0; q < ccd.values.size(); q++) {
					String val = (String)ccd.values.elementAt(q);
					ccd.values.setElementAt(val.trim(), q);
				}
			}
			vctAttr.add(ccd);
		}
	}
	/**
	 * Builds one worksheet row with two string cells, the name and then the value, both
	 * XML-escaped; buildExcelWorkbook writes one per query parameter.
	 */
	private StringBuffer buildExcelRow(String name, String value) {
		StringBuffer sb = new StringBuffer();
    sb.append("\n" + "   <Row ss:AutoFitHeight='0'>");
    sb.append("\n" + "    <Cell><Data ss:Type='String'>" + RsbUtils.escapeXml(name) + "</Data></Cell>");
    sb.append("\n" + "    <Cell><Data ss:Type='String'>" + RsbUtils.escapeXml(value) + "</Data></Cell>");
    sb.append("\n" + "   </Row>");
    return sb;
	}
	/**
	 * Builds the plain-text usage summary for the infocon format. With no attrs it lists required
	 * inputs, then optional inputs, then outputs, and writes each section header only if that
	 * section has entries. With attrs present only the data attributes are listed, and inputs and
	 * outputs are left out. formatAttr supplies each entry, so a line reads like " Name : value".
	 */
	private String buildUsageText() {
		String infoData = "";
		boolean hasReqd = false, hasOpts = false;
		String reqs = "", opts = "";
		infoData += "\n\n Usage Info \n";
		infoData += "-------------\n\n";
		infoData += " " + label("Name") + getDisplayName() + "\n";
		infoData += " " + label("Description") + description + "\n";
		infoData += " " + label("Methods") + methods + "\n";
		if (attrs.size() == 0) {
			// There are no attributes so we will render using the input's and output's.
			for (int rw = 0; rw < inputs.size(); rw++) {
				ColumnDefinition ccd = (ColumnDefinition)inputs.elementAt(rw);
				if (!ccd.required) {
					opts += formatAttr(ccd);
					hasOpts = true;
				} else {
					hasReqd = true;
					reqs += formatAttr(ccd);
				}
			}
			if (hasReqd) {
				infoData += "\n Required Input Attributes ";
				infoData += "\n---------------------------\n\n";
				infoData += reqs;
			}
			if (hasOpts) {
				infoData += "\n Optional Input Attributes ";
				infoData += "\n---------------------------\n\n";
				infoData += opts;
			}
			for (int rw = 0; rw < outputs.size(); rw++) {
				if (rw == 0) {
					infoData += "\n Output Attributes ";
					infoData += "\n-------------------\n\n";
				}
				ColumnDefinition out = (ColumnDefinition)outputs.elementAt(rw);				
				infoData += formatAttr(out);
			}
		} else {
			for (int rw = 0; rw < attrs.size(); rw++) {
				if (rw == 0) {
					infoData += "\n Data Attributes ";
					infoData += "\n-------------------\n\n";
				}
				ColumnDefinition out = (ColumnDefinition)attrs.elementAt(rw);
				infoData += formatAttr(out);
			}
		}
		return infoData;
	}
	/**
	 * Builds a spreadsheet XML workbook whose web query posts back to this service and reads the
	 * result into a named range below the parameter rows. The parameters are the request's own
	 * values plus any required or defaulted scalar inputs that are still missing. Each parameter
	 * becomes a worksheet row and a query parameter whose formula points at that row's value cell.
	 */
	private String buildExcelWorkbook(DataNode rs, String destFmt) {
		Vector inpNam = new Vector(), inpVal = new Vector();
		int totalCols = outputs.size();
		StringBuffer xml;
		String pfx, postString = "";
		boolean first = true;
		// Width of the result range: one column per declared output, or 10 when no outputs are
		// declared.
		if (totalCols == 0) totalCols = 10;
		pfx = RsbUtils.getServerRootUrl() + "?" + destFmt;
		Vector names = rs.listNames("*", false);
		// Names starting with @ are skipped. Each value of every other name becomes its own
		// parameter, numbered by its position in the whole list. For example, a request q=a, n=b
		// gives q1 and n2, and a name sent twice takes two consecutive numbers.
		for (int z = 0; z < names.size(); z++) {
			String cname = (String)names.elementAt(z);
			if (cname.startsWith("@")) continue;
			Vector val = rs.getValues(cname, true);
			for (int y = 0; y < val.size(); y++) {
				String sval = (String)val.elementAt(y);
				inpNam.add(cname);
				inpVal.add(sval);
				if (!first) postString += "&amp;";
				String ename = RsbUtils.escapeXml(cname);
				// Each pair is name=["nameN","name"] with the quotes and separators already
				// entity-encoded, because the string ends up in element content. N is the value's
				// row among all the inputs, as the Parameter elements below are named.
				postString += ename + "=[&quot;" + ename + inpNam.size() + "&quot;,&quot;" + ename + "&quot;]";
				first = false;
			}			
		}
		// Adds scalar inputs that are required or have a default and that the request did not
		// carry, with the default value or an empty string. Array and wildcard inputs, and names
		// that parseItemName rejects, are left out. Numbering continues from the request values,
		// so with two request values the first input added here gets 3.
		for (int z = 0; z < inputs.size(); z++) {
			ColumnDefinition def = (ColumnDefinition)inputs.elementAt(z);
			AttributeLookup lu = RsbUtils.parseItemName(def.name);
			if (lu == null) continue;
			if (lu.isArray || lu.isWildcard) continue;
			if (def.required || def.defaultValue != null) {
				// See if the input is already part of our web query.
				if (!inpNam.contains(def.name)) {
					inpNam.add(def.name);
					inpVal.add(def.defaultValue == null?"":def.defaultValue);
					if (!first) postString += "&amp;";
					String ename = RsbUtils.escapeXml(def.name);
					postString += ename + "=[&quot;" + ename + inpNam.size() + "&quot;,&quot;" + ename + "&quot;]";
					first = false;
				}
			}
		}
		// The result range starts four rows after the parameter count. With 3 parameters the
		// header is row 1, the parameters fill rows 2 to 4, and the range is row 7, leaving rows 5
		// and 6 empty.
		int startRw = inpNam.size() + 4;
		xml = new StringBuffer();
    xml.append("\n" + "<?xml version='1.0'?>");
    xml.append("\n" + "<?mso-application progid='Excel.Sheet'?>");
    xml.append("\n" + "<Workbook xmlns='urn:schemas-microsoft-com:office:spreadsheet'");
    xml.append("\n" + " xmlns:o='urn:schemas-microsoft-com:office:office'");
    xml.append("\n" + " xmlns:x='urn:schemas-microsoft-com:office:excel'");
    xml.append("\n" + " xmlns:ss='urn:schemas-microsoft-com:office:spreadsheet'");
    xml.append("\n" + " xmlns:html='http://www.w3.org/TR/REC-html40'>");
    xml.append("\n" + " <DocumentProperties xmlns='urn:schemas-microsoft-com:office:office'>");
    xml.append("\n" + "  <Author>RSSBus Excel Generator</Author>");
    xml.append("\n" + "  <LastAuthor>RSSBus Excel Generator</LastAuthor>");
    xml.append("\n" + "  <Created>" + RsbUtils.currentTimestamp() + "</Created>");
    xml.append("\n" + "  <Company>RSSBus</Company>");
    xml.append("\n" + "  <Version>12.00</Version>");
    xml.append("\n" + " </DocumentProperties>");
    xml.append("\n" + " <Styles>");
    xml.append("\n" + "  <Style ss:ID='s82'>");
    xml.append("\n" + "   <Borders>");
    xml.append("\n" + "    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
    xml.append("\n" + "   </Borders>");
    xml.append("\n" + "   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Bold='1'/>");
    xml.append("\n" + "  </Style>");
    xml.append("\n" + "  <Style ss:ID='s83'>");
    xml.append("\n" + "   <Borders>");
    xml.append("\n" + "    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
    xml.append("\n" + "   </Borders>");
    xml.append("\n" + "   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Italic='1'/>");
    xml.append("\n" + "  </Style>");
    xml.append("\n" + " </Styles>");
    xml.append("\n");
    xml.append("\n" + " <Worksheet ss:Name='" + getDisplayName() + "'>");
    xml.append("\n" + "  <Names>");
    // The named range is a single row, from column 1 to totalCols on row startRw, on a sheet named
    // by getDisplayName; the query table below refers to it by the same range name.
    xml.append("\n" + "   <NamedRange ss:Name='RSSBus_Result_Range' ss:RefersTo='=" + getDisplayName() + "!R" + startRw + "C1:R" + startRw + "C" + totalCols + "'/>");
    xml.append("\n" + "  </Names>");
    xml.append("\n" + "  <Table ss:ExpandedColumnCount='40' ss:ExpandedRowCount='80' x:FullColumns='1' x:FullRows='1' ss:DefaultRowHeight='15'>");
    // The header row is written once, before the first parameter row, and is padded with 25 empty
    // styled cells; with no parameters the table has no rows.
    for (int z = 0; z < inpNam.size(); z++) {
    	if (z == 0) {
        xml.append("\n" + "   <Row ss:AutoFitHeight='0'>");
        xml.append("\n" + "    <Cell ss:StyleID='s82'><Data ss:Type='String'>Input Parameters</Data></Cell>");
        xml.append("\n" + "    <Cell ss:StyleID='s83'><Data ss:Type='String'>(Please enable data connections to retrieve data from the service.)</Data></Cell>");
        for (int x = 0; x < 25; x++) {
        	xml.append("\n" + "    <Cell ss:StyleID='s83'/>");
        }
        xml.append("\n" + "   </Row>");
    	}
    	xml.append(buildExcelRow((String)inpNam.elementAt(z), (String)inpVal.elementAt(z)));
    }
    xml.append("\n" + "  </Table>");
    xml.append("\n" + "  <QueryTable xmlns='urn:schemas-microsoft-com:office:excel'>");
    xml.append("\n" + "   <RefreshOnFileOpen/>");
    xml.append("\n" + "   <Name>RSSBus_Result_Range</Name>");
    xml.append("\n" + "   <AutoFormatFont/>");
    xml.append("\n" + "   <AutoFormatPattern/>");
    xml.append("\n" + "   <QuerySource>");
    xml.append("\n" + "    <QueryType>Web</QueryType>");
    xml.append("\n" + "    <EnableRedirections/>");
    xml.append("\n" + "    <RefreshedInXl9/>");
    xml.append("\n" + "    <URLString x:HRef='" + pfx + "'/>");
    // postString was built with its entities already in place, so it is inserted without any
    // further escaping.
    xml.append("\n" + "    <WebPostString>" + postString + "</WebPostString>");
    xml.append("\n" + "    <HTMLTables>");
    xml.append("\n" + "     <Number>1</Number>");
    xml.append("\n" + "    </HTMLTables>");
    xml.append("\n" + "    <VersionLastEdit>3</VersionLastEdit>");
    xml.append("\n" + "    <VersionLastRefresh>3</VersionLastRefresh>");    
    // Parameter z is named with z + 1, the number that postString gave the same value. Its formula
    // points at row z + 2, column 2, which is the value cell of its row because row 1 holds the
    // header.
    for (int z = 0; z < inpNam.size(); z++) {
    	String nam = (String)inpNam.elementAt(z);
      xml.append("\n" + "    <Parameter>");
      xml.append("\n" + "     <Name>" + RsbUtils.escapeXml(nam) + (z + 1) + "</Name>");
      xml.append("\n" + "     <SQLType>Character</SQLType>");
      xml.append("\n" + "     <ParameterType>Formula</ParameterType>");
      xml.append("\n" + "     <Formula>" + getDisplayName() + "!R" + (z + 2) + "C2" + "</Formula>");
      xml.append("\n" + "     <NonDefaultName/>");
      xml.append("\n" + "     <RefreshOnChange/>");
      xml.append("\n" + "    </Parameter>");
    }
    xml.append("\n" + "   </QuerySource>");
    xml.append("\n" + "  </QueryTable>");    
    xml.append("\n" + " </Worksheet>");
    xml.append("\n" + "</Workbook>");
    return xml.toString();
	}
	private String buildPhonePage() throws RenderException {
	  StringBuffer out = new StringBuffer();
		String pageTitle = title;
		// An info without a title is shown under the operation's name.
		if (RsbUtils.isEmpty(pageTitle)) {
			pageTitle = getDisplayName();
		}
		// Build the html page header.
		out.append(PhoneRssRenderer.pageHeader(pageTitle));
		out.append("<div data-role=\"page\">\n");
		out.append("  <div data-role=\"header\">\n");
		out.append("    <h1>").append(RsbUtils.escapeXml(pageTitle)).append("</h1>\n");
		out.append("  </div>\n");
		out.append("  <p>").append(description).append("</p>\n");
		StringBuffer requiredFields = new StringBuffer();
		StringBuffer optionalFields = new StringBuffer();
		for (int fld = 0; fld < inputs.size(); fld++) {
		  ColumnDefinition def = (ColumnDefinition)inputs.elementAt(fld);
		  AttributeLookup lup = RsbUtils.parseItemName(def.name);
		  if (lup == null) continue;
		  if (lup.isArray || lup.isWildcard) continue;
		  String nme = def.name;
		  String fieldFrm = PhoneRssRenderer.formField(nme, "id" + fld, def.style, def.defaultValue, def.description, def.values);
		  if (def.required) {
		    requiredFields.append(fieldFrm);
		  } else {
		    optionalFields.append(fieldFrm);
		  }
		}
		out.append("  <form action=\"").append(RsbUtils.getServerRootUrl()+"?@"+"phone").append("\" method=\"post\">\n");
		if (requiredFields.length() > 0) {
		  out.append("    <h3>Required Parameters</h3>\n");
		  out.append(requiredFields);
		}
		if (optionalFields.length() > 0) {
		  out.append("    <div data-role=\"collapsible\" data-collapsed=\"true\">\n");
		  out.append("      <h3>Optional Parameters</h3>\n");
		  out.append(optionalFields);
		  out.append("</div>\n");
		}
		out.append("    <div data-role=\"fieldcontain\">\n");
		out.append("      <button type=\"submit\" data-theme=\"a\">Submit</button>\n");
		out.append("    </div>\n");
		out.append("  </form>\n");
		// Tidy up the page with a footer.
		out.append(PhoneRssRenderer.pageFooter());
		return out.toString();
	}
	/**
	 * Parse a new set of inputs.
	 */
	public void parseInfo(String... inputs) {
		// The varargs parameter hides the inputs field, so inside this method inputs means the
		// text parts and the field is reached as this.inputs. A blank first part stops the whole
		// call before anything is reset, while a later blank part is just skipped.
		if (inputs != null && inputs.length > 0) {
			// Do not parse blank info.
			if (RsbUtils.isEmpty(inputs[0])) return;
		}
		// inputs, outputs and attrs are replaced before parsing, but namespacePrefixes and
		// namespaceUris are kept, so a second parse adds its ns entries after the earlier ones.
		this.inputs = new Vector();
		this.outputs = new Vector();
		this.attrs = new Vector();
		try {
			// This object is the parser's listener, and onElement reads parser.currentNode, so
			// this field must be set before parsing starts. Any exception stops the parse and is
			// swallowed, leaving the columns that were added up to that point.
			parser = new InfoParser(this, this);
			parser.setQuiet(true);
			for (int z = 0; z < inputs.length; z++) {
				if (RsbUtils.isEmpty(inputs[z])) continue;
				parser.parsePart(inputs[z]);
			}
		} catch (Exception ex) {
			
		}
	}
	/**
	 * Load the operation info from a given file.
	 */
	public void loadFromFile(String filename) {
		// An empty name does nothing and keeps the current columns. Otherwise the string is tried
		// first as a file path, and when no such file exists the same string is parsed as inline
		// info text.
		if (RsbUtils.isEmpty(filename)) return;
		this.inputs = new Vector();
		this.outputs = new Vector();
		this.attrs = new Vector();
		try {
			parser = new InfoParser(this, this);
			parser.setQuiet(true);
			try {
				File file = new File(filename);
				if (file.exists()) {
					parser.parseFile(filename);
					return;
				}
			} catch (Exception fileEx) {
				// If we are unable to open as a file we will assume inline text.
			}
			// Also reached when anything in the file branch throws, in which case the path string
			// itself is handed to parsePart.
			parser.parsePart(filename);
		} catch (Exception ex) {
		}
	}
	/**
	 * Handle an incoming http request for the operation info service.
	 */
	public void handleRequest(RenderContext ctx) throws RenderException {
		// Chooses the output by ctx.flags.format. Each named format writes its result into
		// ctx.flags.output as bytes: infocon gives the usage text, wsdl a WSDL document, infoxml
		// and info-j the XML and JSON descriptions, phoneinfo the mobile page, iqy the workbook,
		// and the gadget format the gadget XML. Headers are set only when the context has an
		// _httpheaders property. Any other format, or none, falls to the last branch, which pushes
		// feed items instead.
		if (ctx.flags.format != null && ctx.flags.format.equals("infocon")) {
			String usage = buildUsageText();
			ctx.flags.output = ByteUtils.toBytes(usage);
		} else if (ctx.flags.format != null && ctx.flags.format.equals("wsdl")) {
			WsdlWriter wr = new WsdlWriter();
			// WsdlWriter is given this definition together with the request data.
			String wsdl = wr.write(this, ctx.getRequestData());
			ctx.flags.output = ByteUtils.toBytes(wsdl);
		} else if (ctx.flags.format != null && ctx.flags.format.equals("googlegadgetinfo")) {
			// We will build a gadget xml file based on the information provided in this operation.
			String gadget = buildGadgetXml();
			if (ctx.getProperty("_httpheaders") != null) {
				ctx.getProperty("_httpheaders").set("Content-Type", "application/xml");				
			}
			ctx.flags.output = ByteUtils.toBytes(gadget);
		} else if (ctx.flags.format != null && ctx.flags.format.equals("iqy")) {
			String destFormat = "@html";
			// The workbook's query targets the @html format, or @html-x when ex_non_rss appears
			// among the request flags.
			if (RsbUtils.containsText("ex_non_rss", ctx.flags)) destFormat = "@html-x";
			String xls = buildExcelWorkbook(ctx.getRequestData(), destFormat);
			if (ctx.getProperty("_httpheaders") != null) {
				ctx.getProperty("_httpheaders").set("Content-Type", "application/vnd.ms-excel");
				// The downloaded file is named after the display name with .xml added.
				ctx.getProperty("_httpheaders").set("Content-Disposition", "attachment; filename=" + getDisplayName() + ".xml");
			}
			ctx.flags.output = ByteUtils.toBytes(xls);
		} else if (ctx.flags.format != null && ctx.flags.format.equals("infoxml")) {
			String infoXml = buildInfoXml();
			ctx.flags.output = ByteUtils.toBytes(infoXml);
		} else if (ctx.flags.format != null && ctx.flags.format.equals("info-j")) {
			if (ctx.getProperty("_httpheaders") != null) {
				ctx.getProperty("_httpheaders").set("Content-Type", "application/json;charset=utf-8");
			}
			String infoJson = buildInfoJson();
			ctx.flags.output = ByteUtils.toBytes(infoJson);
		} else if (ctx.flags.format != null && ctx.flags.format.equals("phoneinfo")) {
		  String page = buildPhonePage();
		  ctx.flags.output = ByteUtils.toBytes(page);
		} else {
			// The title falls back to the display name and the description to a generated
			// sentence. The channel item then gets the operation-level values, and a single
			// pending item is reused for every entry pushed below.
			String desc = "";
			String pageTitle;
			if (title != null && !title.equals("")) {
				pageTitle = title;
			} else {
				pageTitle = getDisplayName();
			}
			if (description != null && !description.equals("")) {
				desc = description;
			} else {
				desc = "Usage information for the operation " + getDisplayName() + ".";
			}
			if (useGeneralNotes) {
				desc = "";
				for (int z = 0; z < USAGE_NOTES.length; z++)
					desc += USAGE_NOTES[z] + " ";
			}
			// Initialize the operation data to be returned as a result from the operation, this will set
			// default values for many of the things we need.
			DataNode rs = ctx.getChannelItem();
			rs.setValue("rss:title", pageTitle);
			rs.setValue("rss:description", desc);
			rs.setValue("info:methods", methods);
			rs.setValue("info:keywords", keywords);
			rs.setValue("info:url", url);
			rs.setValue("info:treatas", treatAs);
			rs.setValue("info:properties", properties);
			rs.setValue("info:connection", connection);
			rs.setValue("info:restrictuser", restrictUser);
			rs.setValue("info:restrictrole", restrictRole);
			// inf is the single pending item. Each loop below calls remove("*") on it before
			// filling it, so values from one pushed entry are not carried into the next.
			DataNode inf = ctx.getPendingItem();
			inf.getNamespaces().put("info", "http://www.rssbus.com/ns?RsbOps/v2/info");
			// The summary item carries the operation fields, plus each otherValues entry under an
			// other: prefix.
			if (type == TYPE_SUMMARY) {
				inf.setValue("info:type", "summary");
				inf.setValue("info:name", pageTitle);
				inf.setValue("info:title", pageTitle);
				inf.setValue("info:description", desc);
				inf.setValue("info:methods", methods);
				inf.setValue("info:keywords", keywords);
				inf.setValue("info:url", url);
				inf.setValue("info:treatas", treatAs);
				inf.setValue("info:properties", properties);
				inf.setValue("info:connection", connection);
				inf.setValue("info:restrictuser", restrictUser);
				inf.setValue("info:restrictrole", restrictRole);
				// A Hashtable enumerates its keys in no set order, so the other: entries are not
				// in the order they appeared in the info.
				Enumeration extraInfo = otherValues.keys();
				String key, value;
				while (extraInfo.hasMoreElements()) {
					key = (String)extraInfo.nextElement();
					value = (String)otherValues.get(key);
					inf.setValue("other:" + key, value);
				}
				ctx.pushItem(inf);
			}
			Vector infoCols = new Vector();
			int nid;
			// Data items are pushed for every attr whose name matches filter, whatever the type.
			// Their names go into infoCols so that the input loop below skips inputs with the same
			// name; for example, an attr id and an input id give one data item and no input item.
			if (attrs.size() != 0) {
				for (int z = 0; z < attrs.size(); z++) {
					inf.remove("*");
					ColumnDefinition cde = (ColumnDefinition)attrs.elementAt(z);
					// If the column we are processing does not match the filter we will skip it
					if (!RsbUtils.matchesWildcardIgnoreCase(filter, cde.name)) continue;						
					inf.setValue("info:type", "data");
					inf.setValue("info:name", cde.name);
					infoCols.add(cde.name);
					inf.setValue("info:datatype", cde.dataType);
					inf.setValue("info:description", cde.description);
					inf.setValue("info:required", "" + (cde.required?"true":"false"));
					inf.setValue("info:iskey", "" + cde.isKey);
					inf.setValue("info:isreadonly", "" + cde.readOnly);
					inf.setValue("info:normalized", "" + cde.normalized);
					inf.setValue("info:isnullable", "" + cde.nullable);
					inf.setValue("info:properties", cde.properties);
					inf.setValue("info:columnsize", cde.columnSize);
					inf.setValue("info:precision", cde.precision);
					inf.setValue("info:other", cde.other);
					inf.setValue("info:alias", cde.alias);
					inf.setValue("info:scale", cde.scale);
					inf.setValue("info:references", cde.reference);
					inf.setValue("info:relationships", cde.relationships);
					// info:value is set only when allowed values exist; otherwise the earlier
					// remove leaves it absent.
					if (cde.values != null && cde.values.size() > 0) inf.setValues("info:value", cde.values);
					if (cde.defaultValue != null) {
						inf.setValue("info:default", cde.defaultValue);
					} else {
						inf.setValue("info:default", null);
					}
					Enumeration extraInfo = cde.otherValues.keys();
					String key, value;
					while (extraInfo.hasMoreElements()) {
						key = (String)extraInfo.nextElement();
						value = (String)cde.otherValues.get(key);
						inf.setValue("other:" + key, value);
					}
					ctx.pushItem(inf);
				}				
			}
			// TYPE_ATTR shares TYPE_INPUT's value, so it also selects this loop.
			if (type == TYPE_SUMMARY || type == TYPE_INPUT) {
				for (int z = 0; z < inputs.size(); z++) {
					inf.remove("*");
					ColumnDefinition cde = (ColumnDefinition)inputs.elementAt(z);
					// If the column we are processing does not match the filter we will skip it
					if (!RsbUtils.matchesWildcardIgnoreCase(filter, cde.name)) continue;
					// If this is an attribute we will have already rendered the information.
					if (infoCols.contains(cde.name)) continue;
					inf.setValue("info:type", "input");
					inf.setValue("info:name", cde.name);
					inf.setValue("info:datatype", cde.dataType);
					inf.setValue("info:description", cde.description);
					inf.setValue("info:required", "" + (cde.required?"true":"false"));
					inf.setValue("info:group", cde.group);
					inf.setValue("info:source", cde.source);
					inf.setValue("info:style", cde.style);
					inf.setValue("info:other", cde.other);
					inf.setValue("info:alias", cde.alias);
					if (cde.values != null && cde.values.size() > 0) inf.setValues("info:value", cde.values);
					if (cde.defaultValue != null) {
						inf.setValue("info:default", cde.defaultValue);
					} else {
						inf.setValue("info:default", null);
					}
					Enumeration extraInfo = cde.otherValues.keys();
					String key, value;
					while (extraInfo.hasMoreElements()) {
						key = (String)extraInfo.nextElement();
						value = (String)cde.otherValues.get(key);
						inf.setValue("other:" + key, value);
					}
					ctx.pushItem(inf);
				}
			}
			// Namespace and output items are left out whenever attrs exist, which matches
			// writeInfoTo and buildInfoXml: both write attrs alone or namespaces with inputs and
			// outputs.
			if (attrs.size() == 0) {
				if (type == TYPE_SUMMARY || type == TYPE_NAMESPACE) {
					for (int z = 0; z < namespacePrefixes.size(); z++) {
						inf.remove("*");
						// namespaceUris is filled alongside namespacePrefixes in onElement, so the
						// same index gives the matching URI.
						String pfx = (String)namespacePrefixes.elementAt(z);
						String uri = (String)namespaceUris.elementAt(z);
						inf.setValue("info:prefix", pfx);
						inf.setValue("info:namespace", uri);
						inf.setValue("info:type", "namespace");
						ctx.pushItem(inf);
					}
				}
				if (type == TYPE_SUMMARY || type == TYPE_OUTPUT) {
					for (int z = 0; z < outputs.size(); z++) {
						inf.remove("*");
						ColumnDefinition def = (ColumnDefinition)outputs.elementAt(z);
						// If the column we are processing does not match the filter we will skip it
						if (!RsbUtils.matchesWildcardIgnoreCase(filter, def.name)) continue;
						String pfx = "";
						String colName = def.name;
						String target;
						// We are dealing with a xml namespace style column as opposed to individual table columns. The
						// parsing of the column will include the prefix which will have to be used at the end to
						// determine the namespace for the column.
						if ((nid = colName.indexOf(':')) != -1) {
							pfx = colName.substring(0, nid);
							colName = colName.substring(nid + 1);
						} else {
							// A name without a prefix takes the first declared prefix, if there is
							// one. With prefixes [dc, x], an output named title is reported as
							// dc:title, while x:id keeps x.
							if (namespacePrefixes.size() > 0) pfx = (String)namespacePrefixes.elementAt(0);
						}
						inf.setValue("info:type", "output");
						inf.setValue("info:name", (pfx.length() == 0?"":pfx + ":") + colName);
						inf.setValue("info:datatype", def.dataType);
						inf.setValue("info:description", def.description);
						inf.setValue("info:columnsize", def.columnSize);
						inf.setValue("info:precision", def.precision);
						inf.setValue("info:other", def.other);
						inf.setValue("info:alias", def.alias);
						// For a prefixed name, info:ns is the URI of the first matching declared
						// prefix. When the loop ends without a match, nid equals the vector size
						// and the fixed anonymous URI is used. An unprefixed name with no
						// namespaces declared gets no info:ns at all.
						if (!RsbUtils.isEmpty(pfx)) {
							for (nid = 0; nid < namespacePrefixes.size(); nid++) {
								target = (String)namespacePrefixes.elementAt(nid);
								if (pfx.equals(target)) {
									target = (String)namespaceUris.elementAt(nid);
									inf.setValue("info:ns", target);
									break;
								}
							}
							// If we have not found a corresponding namespace then we will use a default anonymous uri
							if (nid == namespacePrefixes.size()) {
								inf.setValue("info:ns", "http://www.rssbus.com/ns?RsbOps/v2/anonymous/");								
							}
						}
						Enumeration extraInfo = def.otherValues.keys();
						String key, value;
						while (extraInfo.hasMoreElements()) {
							key = (String)extraInfo.nextElement();
							value = (String)def.otherValues.get(key);
							inf.setValue("other:" + key, value);
						}
						ctx.pushItem(inf);
					}
				}			
			}
		}
	}
	/**
	 * Builds a gadget module XML with fixed size, author and icon values, one user preference per
	 * input, and content pointing at the server root in the gadget feed format. An input with
	 * allowed values becomes an enum preference with one EnumValue child per value; any other
	 * input becomes a string preference in a self-closed element. The input's description serves
	 * as the display name, and required is written as true or false.
	 */
	private String buildGadgetXml() {
		String height = "600";
		String width = "800";
		String author = "RSSBus Gadget Generator";
		String authoremail = "info@rssbus.com";
		String scrolling = "true";
		String iconurl = "http://rssbus.com/favicon.ico";
		String titleurl = "http://www.rssbus.com";
		String fmt = RsbUtils.getServerRootUrl();
		String aname;
		String xml, feedurl = fmt + "?@igoogle";
		xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
		xml += "\n\t<Module>";
		xml += "\n\t\t<ModulePrefs title=\"" + RsbUtils.escapeXml(title) + "\"";
		xml += "\n\t\t\t title_url=\"" + titleurl + "\"";
		xml += "\n\t\t\t height=\"" + height + "\"";
		xml += "\n\t\t\t width=\"" + width + "\"";
		xml += "\n\t\t\t author=\"" + author + "\"";
		xml += "\n\t\t\t author_email=\"" + authoremail + "\"";
		xml += "\n\t\t\t scrolling=\"" + scrolling + "\">";
		xml += "\n\t\t\t<Icon>" + iconurl + "</Icon>";
		xml += "\n\t\t</ModulePrefs>";
		String reqd;
		String dataType = "string";
		String evm, prm;
		for (int fld = 0; fld < inputs.size(); fld++) {
			ColumnDefinition def = (ColumnDefinition)inputs.elementAt(fld);
			dataType = "string";
			evm = "";
			reqd = "false";
			if (def.required) reqd = "true";
			if (def.values != null && def.values.size() > 0) {
				for (int x = 0; x < def.values.size(); x++) {
					evm += "\n\t\t\t<EnumValue value=\"" + RsbUtils.escapeXml((String)def.values.elementAt(x)) + "\"/>";
				}
				dataType = "enum";
			}
			aname = def.name;
			prm = "\n\t\t<UserPref name=\"" + aname + "\" display_name=\"" + RsbUtils.escapeXml(StringUtils.valueOrDefault(def.description, "")) + "\"";
			prm += " datatype=\"" + dataType + "\"";
			prm += " default_value=\"" + RsbUtils.escapeXml(StringUtils.valueOrDefault(def.defaultValue, "")) + "\"";
			// The closing quote of required is added in the branches below, because an enum
			// preference goes on with ">" and its children while a plain one ends with "/>".
			prm += " required=\"" + reqd;
			if (evm.length() > 0) {
				prm += "\">" + evm;
				prm += "\n\t\t</UserPref>";				
			} else {
				prm += "\"/>";				
			}
			xml += prm;
		}
		xml += "\n\t\t<Content preferred_width=\"" + width + "\" preferred_height=\"" + height + "\" type=\"url\" href=\"" + feedurl + "\"/>";
		xml += "\n\t</Module>";
		return xml;
	} 
  /**
   * Of the listener callbacks only onElement stores anything; onStart, onStop and the callbacks
   * after onElement are left empty.
   */
  @Override
  public void onStart(String version) { }
  @Override
  public void onStop(String version) { }
	/**
	 * Process a full element <element>...</element>
	 * @param name	The name of the element.
	 */
  @Override
  public void onElement(String prefix, String name, String value, boolean url) {
  	// The element's attributes come from parser.currentNode, so this works only while parseInfo or
  	// loadFromFile is parsing. Attribute names are lowercased and mostly matched by prefix in
  	// chain order, so the first matching test wins; for example desc, descr and description all
  	// set the description.
  	ElementNode node = parser.currentNode;
    if (name.equals("info")) {
    	for (int z = 0; z < node.attributes.size(); z++) {
    		ElementAttribute attr = (ElementAttribute)node.attributes.elementAt(z);
    		String atrName = attr.getName().toLowerCase();
    		String atrValue = attr.getValue();
    		if (atrName.startsWith("desc")) {
    			description = atrValue;
    		} else if (atrName.startsWith("url")) {
    			this.url = atrValue;
    		} else if (atrName.startsWith("title")) {
    			title = atrValue;
    		} else if (atrName.startsWith("style")) {
    			style = atrValue;
    		} else if (atrName.equals("link")) {
    			link = atrValue;
    		} else if (atrName.equalsIgnoreCase("strict")) {
    			// Only the text true, in any case, turns strict or validate on. Any other text
    			// turns them off, which for validate means 0 rather than the unset -1.
    			strict = atrValue.toLowerCase().equals("true");
    		} else if (atrName.equalsIgnoreCase("treatas")) {
    			treatAs = atrValue;
    		} else if (atrName.equalsIgnoreCase("keywords")) {
    			keywords = atrValue;
    		} else if (atrName.startsWith("prop")) {
    			properties = atrValue;
    		} else if (atrName.equalsIgnoreCase("validate")) {
    			validate = atrValue.toLowerCase().equals("true")?1:0;
    		} else if (atrName.equalsIgnoreCase("compileoptions")) {
    			compileOptions = parseCompileOptions(atrValue);    		
        } else if (atrName.equalsIgnoreCase("connection")) {
      		connection = atrValue;
        } else if (atrName.equalsIgnoreCase("restrictuser")) {
      		restrictUser = atrValue;
        } else if (atrName.equalsIgnoreCase("restrictrole")) {
        	restrictRole = atrValue;
      	/*
      	 * Any other attributes we will store in the other attributes block.
      	 */
    		} else if (attr.getPrefix().equals("other")) {
    			// Attributes with the other prefix that none of the tests above claimed go into
    			// otherValues under their lowercased name; the summary item in handleRequest
    			// writes them out again as other: entries.
    			otherValues.put(atrName, atrValue);
    		}
    	}
    } else if (name.equals("input")) {
    	String av;
    	// Builds one input column and appends it in document order, the order that every renderer
    	// and bindInputs follow. Attributes with the other prefix go only to otherValues and skip
    	// the name tests.
    	ColumnDefinition def = new ColumnDefinition();
    	for (int z = 0; z < node.attributes.size(); z++) {
    		ElementAttribute attr = (ElementAttribute)node.attributes.elementAt(z);
    		String atrName = attr.getName().toLowerCase();
    		String atrValue = attr.getValue();
    		String atrClass = attr.getPrefix().toLowerCase();
    		if (atrClass.equals("other")) {
    		  def.otherValues.put(atrName, atrValue);
    		  continue;
    		}
    		if (atrName.startsWith("desc")) {
    			def.description = atrValue;
    		} else if (atrName.startsWith("nam")) {
    			def.name = atrValue;
    		} else if (atrName.startsWith("req")) {
    			def.required = atrValue.toLowerCase().equals("true");
  			} else if (atrName.startsWith("def")) {
  				def.defaultValue = atrValue;
  			} else if (atrName.startsWith("type")) {
  				def.dataType = atrValue;
  			} else if (atrName.startsWith("value")) {
  				def.values = RsbUtils.splitTokens(atrValue, ",");
  				for (int x = 0; x < def.values.size(); x++) {
  					av = (String)def.values.elementAt(x); 
  					def.values.setElementAt(av.trim(), x);
  				}
  			} else if (atrName.startsWith("style")) {
  				def.style = atrValue;
  			} else if (atrName.equals("source") || atrName.equals("src")) {
  				def.source = atrValue;
  				// A source must be a plain item name: if parseItemName rejects it, or it is an
  				// array or a wildcard, source is cleared; otherwise only lu.name is kept.
  				// bindInputs uses the source to resolve a value when the request carries none.
  				AttributeLookup lu = RsbUtils.parseItemName(def.source);
				  if (lu == null || lu.isArray || lu.isWildcard) {
				  	def.source = null;
				  } else {
				  	def.source = lu.name;
				  }
  			} else if (atrName.equals("group")) {
  				def.group = atrValue;
  			} else if (atrName.startsWith("key")) {
  				def.isKey = atrValue.toLowerCase().equals("true");
  			} else if (atrName.startsWith("prop")) {
  				def.properties = atrValue;
  			} else if (atrName.startsWith("other")) {
  				def.other = atrValue;
  			} else if (atrName.startsWith("alias")) {
  				def.alias = atrValue;
  			} else if (atrName.startsWith("validate")) {
  			  def.validate = atrValue.toLowerCase().equals("true")?1:0;
  			}
    	}
    	inputs.addElement(def);
    } else if (name.equals("attr")) {
    	// Builds one attr column. Besides the input fields it records key, read-only, normalized,
    	// nullability, size, precision, scale, reference and relationships, which handleRequest
    	// reports on data items.
    	ColumnDefinition def = new ColumnDefinition();
    	String av;
    	boolean nullableSet = false;
    	for (int z = 0; z < node.attributes.size(); z++) {
    		ElementAttribute attr = (ElementAttribute)node.attributes.elementAt(z);
    		String atrName = attr.getName().toLowerCase();
    		String atrClass = attr.getPrefix().toLowerCase();
    		String atrValue = attr.getValue();
    		if (atrClass.equals("other")) {
    		  def.otherValues.put(atrName, atrValue);
    		  continue;
    		}
    		if (atrName.startsWith("desc")) {
    			def.description = atrValue;
    		} else if (atrName.startsWith("nam")) {
    			def.name = atrValue;
    		} else if (atrName.startsWith("style")) {
    			def.style = atrValue;
    		} else if (atrName.startsWith("req")) {
    			def.required = atrValue.toLowerCase().equals("true");
  			} else if (atrName.startsWith("def")) {
  				def.defaultValue = atrValue;
  			} else if (atrName.startsWith("type")) {
  				def.dataType = atrValue;
  			} else if (atrName.startsWith("value")) {
  				def.values = RsbUtils.splitTokens(atrValue, ",");
  				for (int x = 0; x < def.values.size(); x++) {
  					av = (String)def.values.elementAt(x); 
  					def.values.setElementAt(av.trim(), x);
  				}
  			} else if (atrName.startsWith("key")) {
  				def.isKey = atrValue.toLowerCase().equals("true");
  				// An isnullable attribute wins whichever side of key it appears on. If it came
  				// first, nullableSet is set and this block leaves nullable alone; if it comes later, it
  				// overwrites what is set here.
  				if (!nullableSet) {
  				  if (def.isKey) {
  				    // A key column is not nullable unless isnullable says otherwise.
  					def.nullable = false;
  				  } else {
  					def.nullable = true;
  				  }
  				}
  			} else if (atrName.startsWith("readonly")) {
  				def.readOnly = atrValue.toLowerCase().equals("true");
  			} else if (atrName.startsWith("normalized")) {
  				def.normalized = atrValue.toLowerCase().equals("true");
  			} else if (atrName.startsWith("isnullable")) {
  				// An explicit nullable tag overrides the value derived from the key flag.
  				def.nullable = atrValue.toLowerCase().equals("true");
  				nullableSet = true;
  			} else if (atrName.startsWith("prop")) {
  				def.properties = atrValue;
  			} else if (atrName.equalsIgnoreCase("columnsize")) {
  				def.columnSize = atrValue;
  			} else if (atrName.equalsIgnoreCase("precision")) {
  				def.precision = atrValue;
  			} else if (atrName.equalsIgnoreCase("decimaldigits") || atrName.equalsIgnoreCase("numericscale") || atrName.equalsIgnoreCase("scale")) {
  				def.scale = atrValue;
  			} else if (atrName.startsWith("other")) {
  				def.other = atrValue;
  			} else if (atrName.startsWith("alias")) {
  				def.alias = atrValue;
  			} else if (atrName.startsWith("reference")) {
  				def.reference = atrValue;
  			} else if (atrName.startsWith("validate")) {
  			  def.validate = atrValue.toLowerCase().equals("true")?1:0;
  			} else if (atrName.startsWith("relationships")) {
  				def.relationships = atrValue;
  			} 
    	}
    	attrs.addElement(def);
    } else if (name.equals("ns")) {
    	// A prefix comes from any attribute name starting with pref, and a URI from any name
    	// starting with name. Only entries with a prefix are kept, and both vectors grow by one
    	// element each, so they stay aligned index by index.
    	NamespaceEntry def = new NamespaceEntry();
    	for (int z = 0; z < node.attributes.size(); z++) {
    		ElementAttribute attr = (ElementAttribute)node.attributes.elementAt(z);
    		String atrName = attr.getName().toLowerCase();
    		String atrValue = attr.getValue();
    		if (atrName.startsWith("pref")) {
    			def.prefix = atrValue;
    		} else if (atrName.startsWith("name")) {
    			def.uri = atrValue;
    		}
    	}
    	def.define(def.prefix, def.uri);
    	if (def.prefix != null) {
    		namespacePrefixes.addElement(def.prefix);
    		namespaceUris.addElement(def.uri);
    	}
    } else if (name.equals("output")) {
    	// Unlike inputs and attrs, an output's name attribute must match exactly, and only the
    	// listed descriptive fields are read; any other attribute is ignored.
    	ColumnDefinition def = new ColumnDefinition();
    	for (int z = 0; z < node.attributes.size(); z++) {
    		ElementAttribute attr = (ElementAttribute)node.attributes.elementAt(z);
    		String atrName = attr.getName().toLowerCase();
    		String atrClass = attr.getPrefix().toLowerCase();
    		String atrValue = attr.getValue();
    		if (atrClass.equals("other")) {
    		  def.otherValues.put(atrName, atrValue);
    		  continue;
    		}
    		if (atrName.startsWith("desc")) {
    			def.description = atrValue;
    		} else if (atrName.equals("name")) {
    			def.name = atrValue;
    		} else if (atrName.startsWith("type")) {
    			def.dataType = atrValue;
  			} else if (atrName.equals("group")) {
  				def.group = atrValue;
  			} else if (atrName.equalsIgnoreCase("columnsize")) {
  				def.columnSize = atrValue;
  			} else if (atrName.equalsIgnoreCase("precision")) {
  				def.precision = atrValue;
  			} else if (atrName.startsWith("other")) {
  				def.other = atrValue;
  			} else if (atrName.startsWith("alias")) {
  				def.alias = atrValue;
  			}
    	}
    	outputs.addElement(def);
    }
  }
  @Override
  public void onNote(String value) { }
  @Override
  public void onStatus(int beg, int end) { }
  @Override
  public void onStrings(String name, String[] value) { }
  @Override
  public void onDetail(String value) { }
  @Override
  public void onWarning(String value) { }
  @Override
  public void onFinish(String value) { }
  @Override
  public void onValue(String name, String val) { }
	@Override
	public void onOtherElement(String name, String value, String ns, boolean url) { }
	@Override
	public void onOtherPair(String key, String value) { }
	/**
	 * Formats one usage entry: the name and description, then optional lines for allowed values
	 * and the default, indented with label(""). For example, a column sort with description Order,
	 * values asc and desc, and default asc gives three lines ending in "sort : Order", "Allowed
	 * Values : asc, desc" and "Default : asc".
	 */
	private String formatAttr(ColumnDefinition col) {
		String ret = "";
		ret += " " + label(col.name) + StringUtils.valueOrDefault(col.description, "") + "\n";
		if (col.values != null && col.values.size() > 0) {
			ret += " " + label("") + " Allowed Values : ";
			for (int x = 0; x < col.values.size(); x++) { 
				if (x != 0) ret += ", ";
				ret += (String)col.values.elementAt(x);
			}
			ret += "\n";
		}
		if (col.defaultValue != null) {
			ret += " " + label("") + " Default : " + col.defaultValue + "\n";
		}
		return ret;
	}
	/**
	 * A helper function to get the label used to describe an attribute.
	 * @param str	The column label text.
	 * @return		The label text.
	 */
	private String label(String str) {
		return str + " : ";
	}
	/**
	 * Empty until buildResultItem declares at least one namespace; after that it holds the first
	 * entry of namespacePrefixes.
	 */
	public String getFirstPrefix() {
		return firstPrefix;
	}
	public String getDescription() {
		return description;
	}
	/**
	 * These getters return the field vectors themselves, so a caller that changes them changes
	 * this definition.
	 */
	public Vector getInputs() {
		return inputs;
	}
	public Vector getNamespaceUris() {
		return namespaceUris;
	}
	public Vector getOutputs() {
		return outputs;
	}
	public Vector getNamespacePrefixes() {
		return namespacePrefixes;
	}
	/**
	 * Joins the non-empty sources of all inputs, each preceded by a space: sources a and b give "
	 * a b", and no sources give "".
	 */
	public String getSources() {
		String sources = "";
		for (int z = 0; z < inputs.size(); z++) {
			ColumnDefinition ccd = (ColumnDefinition)getInputs().get(z);
			String src = ccd.source;
			if (src == null || src.equals("")) continue;
			sources += " " + src;
		}
		return sources;
	}
	/**
	 * Constructs a DataNode from the operation inputs and post data.
	 * @param dataIn The node of the raw operation inputs.
	 * @param ctx The state and container for the current request.
	 * @return The formatted DataNode.
	 */
	public DataNode buildRequestItem(DataNode dataIn, RenderContext ctx) throws RenderException {
		// This function will parse the incoming data for the specified attributes.
		DataNode url, po, pathInf;
		Vector vals;
		String value, key;
		boolean isJson = false;
		// The table info is generally a fixed set of the columns defined by the operation.
		url = ctx.getChannelItem();
		// _postdata is made lenient before any parsing fills it, and posted values take precedence
		// over request values for scalar attrs.
		po = ctx.getDataSet("_postdata");
		po.setLenient(true);
		pathInf = new DataNode("pathinfo_item");
		// A path with function-style arguments (a key) or posted data asks for one entry:
		// FormatAsEntry is added to the request's format arguments.
		if (RsbUtils.parseArguments(url.getValue("odata:path", false), pathInf)) {
			RsbUtils.appendLine("FormatAsEntry", ctx.flags);
		}
		// Get any raw post data initially.
		String postData = url.getValue("odata:postdata", false);
		if (postData == null)  postData = url.getValue("atom:postdata", false);
		if (postData == null) {
			postData = url.getValue("json:postdata", false);
			isJson = postData != null;
		}
		if (postData != null) {
			RsbUtils.parsePostData(ctx, po, postData, isJson);
			RsbUtils.addServerHeader(po);
			RsbUtils.appendLine("FormatAsEntry", ctx.flags);
		}
		// Populate the item with the attribute values, taken from the post data first and then from the inputs.
		DataNode kid = new DataNode("info_item");
		Vector key_names = new Vector();
		for (int col = 0; col < attrs.size(); col++) {
			ColumnDefinition ccd = (ColumnDefinition)attrs.elementAt(col);
			// Spaces are removed from the name before parsing, but error messages and the
			// post-data lookup by name use ccd.name as written.
			AttributeLookup lu = RsbUtils.parseItemName(ccd.name.replace(" ", ""));
			if (lu == null) throw new RenderException(itemName, "Info could not be processed. An invalid attribute name '" + ccd.name + "' was used.");
			// Key names are collected for the single-key default that is handled after the loop.
			if (ccd.isKey) key_names.add(lu.name);
			value = null;
			// Scalar attrs are handled here and arrays next, and a wildcard attr falls through to
			// the final else and throws.
			if (!lu.isArray && !lu.isWildcard) {
				// Check the post data and then the inputs for a single value
				value = po.getValue(RsbUtils.isEmpty(ccd.alias)?ccd.name:ccd.alias, false);
				if (value == null) value = po.getValue(lu.name, false);
				if (value == null) value = po.getValue(lu.fullName, false);
				// A path argument with this name is copied to the channel item as
				// odatapath:<name>; it does not become the attr's value here.
				if (pathInf.getValue(lu.name, false) != null) url.setValue("odatapath:" + lu.name, pathInf.getValue(lu.name, false));
				// The request may hold at most one value for a scalar attr; two values throw even
				// when the post data already supplied one.
				if (dataIn.getCount(lu.name) > 1)
					throw new RenderException(itemName,
						"The data table " + getDisplayName() + " expects a single value for the attribute '" +
						ccd.name + "'. More than one value was provided.");
				if (value == null) value = dataIn.getValue(lu.name, false);
				if (value == null) value = dataIn.getValue(lu.fullName, false);
				if (value != null) {
					// The list text is built while scanning, and x reaches the list size only when
					// nothing matched, which is exactly when the full list is needed. For example,
					// values a, b, c with input d give the message "a, b, c". Matching is exact
					// and case-sensitive.
					if (ccd.values != null && ccd.values.size() > 0) {
						String enp = "";
						int x = 0;
						for (; x < ccd.values.size(); x++) {
							if (x != 0) enp += ", ";
							enp += (String)ccd.values.elementAt(x);
							if (value.equals(ccd.values.elementAt(x)))
								break;
						}
						if (x == ccd.values.size())
							throw new RenderException(itemName,
								"The data table " + getDisplayName() + " expects one of the following as a value for the attribute '" +
								ccd.name + "'. The eligible values are: " + enp);
					}
					// Validation runs when either the operation's or the column's validate
					// resolves to true, and it throws for any value that isSafeValue refuses.
					if (shouldValidate(validate) || shouldValidate(ccd.validate)) {
						if (!isSafeValue(value)) {
							throw ErrorFactory.create(itemName, "Invalid input for attribute {0} to operation {1}.", new Object[]{ccd.name, getDisplayName()});
						}
					}
				}
				// setValue runs even when value is null, so every scalar attribute is written to
				// kid whether or not a value was found.
				kid.setValue(lu.name, value);
			} else if (lu.isArray) {
				// Array attrs take every request value under the full name, and post data is not
				// consulted. Each value gets the same allowed-values and validation checks, and
				// setValues is called even when no values were found.
				vals = dataIn.getValues(lu.fullName, true);
				if (vals != null) {
					for (int x = 0; x < vals.size(); x++) {
						value = (String)vals.get(x);
						if (ccd.values != null && ccd.values.size() > 0) {
							String enp = "";
							int z = 0;
							for (; z < ccd.values.size(); z++) {
								if (z != 0) enp += ", ";
								enp += (String)ccd.values.elementAt(z);
								if (value.equals(ccd.values.elementAt(z)))
									break;
							}
							if (z == ccd.values.size())
								throw new RenderException(itemName,
									"The operation " + getDisplayName() + " expects one of the following as a value for the attribute '" +
									ccd.name + "'. The eligible values are: " + enp);
						}
						if (shouldValidate(validate) || shouldValidate(ccd.validate)) {
							if (!isSafeValue(value)) {
								throw ErrorFactory.create(itemName, "Invalid input for attribute {0} to operation {1}.", new Object[]{ccd.name, getDisplayName()});
							}
						}						
					}
				}
				kid.setValues(lu.fullName, vals);
			} else throw new RenderException(itemName, "Info could not be processed. An invalid attribute name '" + ccd.name + "' was used.");
		}
		// With exactly one key attr and no value for it, the path's _defaultVALUE argument is
		// copied to the channel item as odatapath:<key>.
		if (key_names.size() == 1 && kid.getValue((String)key_names.elementAt(0), false) == null) {
			if (pathInf.getValue("_defaultVALUE", false) != null) {
				url.setValue("odatapath:" + key_names.elementAt(0), pathInf.getValue("_defaultVALUE", false));
			}
		}
		// Bind any inputs to the request item node, these may be specified as inline parameters
		// or in the item node.
		bindInputs(ctx, kid, dataIn, null);
		// When the context has flag 8, rows@next and iterator@key are copied from the request into
		// kid, unless bindInputs already put a value there.
		if (ctx.hasFlag(8)) {
			// Store commonly used control parameters
			key = "rows@next";
			value = dataIn.getValue(key, true);
			if (value != null && kid.getValue(key, false) == null) {
				kid.setValue(key, value);
			}
			key = "iterator@key";
			value = dataIn.getValue(key, true);
			if (value != null && kid.getValue(key, false) == null) {
				kid.setValue(key, value);
			}			
		}
		// An existing rss:link is kept. Otherwise the info's link is used, or, when that is empty,
		// the server root with ?@html.
		url.setValue("_opname", getDisplayName());
		if (title.length() > 0) {
			url.setValue("rss:title", title);
		} else {
			url.setValue("rss:title", getDisplayName());
		}
		url.setValue("rss:description", description);
		if (url.getCount("rss:link") != 0) {
			// Do nothing, a link has already been specified
		} else {
			if (link.length() > 0) {
				// Link has been set so we will just use that
				url.setValue("rss:link", link);
			} else {
				// A link has a not been set so we will attempt to link with the current url, but change the format
				String serverUrl = RsbUtils.getServerRootUrl();
				serverUrl += "?@html";
				if (serverUrl.length() > 0)
					url.setValue("rss:link", serverUrl);
			}
		}
		return kid;
	}
	/**
	 * Binds the required and optional inputs to the destination node.
	 * @param ctx The render context of the current request.
	 * @param destination The destination node itself.
	 * @param fields The fields collection to process on.
	 * @param binding The definition of the source for inputs not otherwise defined.
	 * @throws RenderException Error processing the inputs.
	 */
	private void bindInputs(RenderContext ctx, DataNode destination, DataNode fields, String binding) throws RenderException {
	  // Binds each declared input into destination by the form of its name. Arrays take all values
	  // under the full name, wildcards copy every matching name with its values, and plain names
	  // take exactly one value. A plain input with no request value is resolved from its source,
	  // then from its default, and only then is a missing required input an error.
	  for (int z = 0; z < inputs.size(); z++) {
	  	ColumnDefinition ccd = (ColumnDefinition)inputs.elementAt(z);
	  	AttributeLookup lu = RsbUtils.parseItemName(ccd.name.replace(" ", ""));
	  	if (lu == null) throw ErrorFactory.create(itemName, "The inputs could not be processed. An invalid attribute name '{0}' was used.", new Object[]{ccd.name});
	  	if (lu.isArray || lu.isWildcard) {
		  	if (lu.isArray) {
		  		Vector vals = fields.getValues(lu.fullName, true);
		  		// A required array needs at least one value. An optional array with none still has
		  		// setValues called with the null or empty vector.
		  		if (ccd.required && (vals == null || vals.size() == 0)) {
		  			throw ErrorFactory.create(itemName, "The attribute {0} is required by {1}.", new Object[]{ccd.name, getDisplayName()});
		  		}
			  	if (vals != null) {
			  		String value;
						for (int x = 0; x < vals.size(); x++) {
							value = (String)vals.get(x);
							if (ccd.values != null && ccd.values.size() > 0) {
								String enp = "";
								int q = 0;
								for (; q < ccd.values.size(); q++) {
									if (q != 0) enp += ", ";
									enp += (String)ccd.values.elementAt(q);
									if (value.equals(ccd.values.elementAt(q)))
										break;
								}
								if (q == ccd.values.size())
									throw ErrorFactory.create(itemName,
										"The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.", new Object[]{getDisplayName(), ccd.name, enp});
							}
							if (shouldValidate(validate) || shouldValidate(ccd.validate)) {
								if (!isSafeValue(value)) {
									throw ErrorFactory.create(itemName, "Invalid input for attribute {0} to operation {1}.", new Object[]{ccd.name, getDisplayName()});
								}
							}							
						}
			  	}
		  		destination.setValues(lu.fullName, vals);
		  	} else {
		  		// A wildcard input copies every matching name with all its values. Errors name the
		  		// matched attribute matchedName, not the pattern.
		  		Vector vals = fields.listNames(ccd.name, true), matchedValues;
		  		// listNames with the input's name as the pattern returns the matching request
		  		// names, and a required wildcard needs at least one match. Each match is stored
		  		// under its own name with all its values.
		  		if (ccd.required && vals.size() == 0) {
		  			throw ErrorFactory.create(itemName, "At least one attribute matching {0} is required to call the operation {1}.", new Object[]{ccd.name, getDisplayName()});
		  		}
		  		for (int q = 0; q < vals.size(); q++) {
		  			String matchedName = (String)vals.elementAt(q);
		  			matchedValues = fields.getValues(matchedName, true);
				  	if (matchedValues != null) {
				  		String value;
				  		for (int i = 0; i < matchedValues.size(); i++) {
				  			value = (String)matchedValues.get(i);
								if (ccd.values != null && ccd.values.size() > 0) {
									int x = 0;
									String enp = "";
									for (; x < ccd.values.size(); x++) {
										// Here the allowed list in the message puts a newline
										// after each value instead of comma separators.
										enp += (String)ccd.values.elementAt(x) + "\n";
										if (value.equals(ccd.values.elementAt(x)))
											break;
									}
									if (x == ccd.values.size())
										throw ErrorFactory.create(itemName,
											"The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.",
											new Object[]{getDisplayName(), ccd.name, enp});
								}
								if (shouldValidate(validate) || shouldValidate(ccd.validate)) {
									if (!isSafeValue(value)) {
										throw ErrorFactory.create(itemName,
											"Invalid input for attribute {0} to operation {1}.",
											new Object[]{matchedName, getDisplayName()});
									}
								}								
				  		}
				  	}
				  	destination.setValues(matchedName, matchedValues);
		  		}
		  	}
	  	} else {
	  		ValueResolver vr;
	  		boolean done = false;
	  		String value = null;
	  		if (value == null) {
			  	// One value is taken and checked, and two or more throw. None leaves done false
			  	// for the source and default fallbacks, and values found by those fallbacks are
			  	// not checked against allowed values or validation.
			  	int cnt = fields.getCount(lu.fullName);
			  	// Check that we have a single match only.
			  	if (cnt == 1) {
			  		done = true;
			  		value = fields.getValue(lu.fullName, false);
						if (ccd.values != null && ccd.values.size() > 0) {
							String enp = "";
							int x = 0;
							for (; x < ccd.values.size(); x++) {
								if (x != 0) enp += ", ";
								enp += (String)ccd.values.elementAt(x);
								if (value.equals(ccd.values.elementAt(x)))
									break;
							}
							if (x == ccd.values.size())
								throw ErrorFactory.create(itemName,
									"The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.",
									new Object[]{getDisplayName(), ccd.name, enp});
						}
						if (shouldValidate(validate) || shouldValidate(ccd.validate)) {
							if (!isSafeValue(value)) {
								throw ErrorFactory.create(itemName,
									"Invalid input for attribute {0} to operation {1}.",
									new Object[]{ccd.name, getDisplayName()});
							}
						}			  		
			  	} else if (cnt > 1) {
			  		throw ErrorFactory.create(itemName,
			  			"The operation {0} expects a single value for the attribute {1}. More than one value was provided.",
			  			new Object[]{getDisplayName(), ccd.name});
			  	}
	  		}
	  		// If we have not already matched a value we will try to bind to an expression.
	  		if (!done && !RsbUtils.isEmpty(ccd.source)) {
	  			value = null;
	  			if (value == null && binding != null) {
		  			vr = new ValueResolver(binding);
		  			value = vr.get(ccd.source);
	  			}
	  			if (value != null) done = true;
	  		}
	  		// If we have not already matched a value we will try to bind the default value.
	  		if (!done && ccd.defaultValue != null) {
	  			value = ccd.defaultValue;
	  			done = true;
	  		}
	  		if (ccd.required) {
	  			if (!done) {
		  			throw ErrorFactory.create(itemName,
		  				"The attribute {0} is required by {1}.", new Object[]{ccd.name, getDisplayName()});
	  			}
	  		} 
	  		// An optional input that found nothing is not written at all, so destination has no
	  		// entry for it.
	  		if (done) {
		  		destination.setValue(lu.fullName, value);
	  		}
	  	}
	  }
	}
	/**
	 * Builds the item of bound inputs for an operation call, resolving sources against the
	 * destination URL. It fills the channel item's title, description, link and treatas unless
	 * they are already present, then declares each namespace on the pending item. getFirstPrefix
	 * returns only the empty string until this has run with at least one namespace.
	 */
	public DataNode buildResultItem(DataNode fields, RenderContext ctx) throws RenderException {
		// This function will parse the incoming functions args and push the
		// incoming values into the operation parameters.
		DataNode url, rs;
		String value;
		url = ctx.getPendingItem();
		rs = ctx.getChannelItem();
		// The table info is generally a fixed set of the columns defined by the operation.
		String desturl = ctx.flags.destUrl;
		DataNode kid = new DataNode("info_item");
		bindInputs(ctx, kid, fields, desturl);
		rs.setValue("_opname", getDisplayName());
		if (title.length() > 0) {
			rs.setValue("rss:title", title);
		} else {
			rs.setValue("rss:title", getDisplayName());
		}
		rs.setValue("rss:description", description);
		if (rs.getCount("rss:link") != 0) {
			// Do nothing, a link has already been specified
		} else {
			if (link.length() > 0) {
				// Link has been set so we will just use that
				rs.setValue("rss:link", link);
			} else {
				// A link has a not been set so we will attempt to link with the current url, but change the format
				String serverUrl = RsbUtils.getServerRootUrl();
				serverUrl += "?@html";
				if (serverUrl.length() > 0)
					rs.setValue("rss:link", serverUrl);
			}
		}
		// treatas is set only when nothing set it earlier and the info supplied one.
		if (rs.getCount("rss:treatas") == 0) {
			if (treatAs != null)
				rs.setValue("rss:treatas", treatAs);
		} else {
			// Do nothing, something else has already set the rss:treatas
		}
		// Declare every namespace and use the first one's prefix as the default for the result.
		// Only the first declared namespace sets the default prefix; the loop does nothing when
		// no namespace was declared.
		for (int z = 0; z >= 0 && z < namespacePrefixes.size(); z++) {
			value = (String)namespacePrefixes.elementAt(z);
			url.getNamespaces().put(value, namespaceUris.elementAt(z));
			if (z == 0) {
				url.setDefaultPrefix(value);
				firstPrefix = value;
			}
		}
		return kid;
	}
	public void writeInfoTo(DataNode dn) {
		dn.setValue("info:operation", operationName);
		dn.setValue("info:operation@title", title);
		dn.setValue("info:operation@description", description);
		dn.setValue("info:operation@methods", methods);
		String nsPrefix, nsUri;
		Vector nsPrefixes = new Vector();
		Vector nsUris = new Vector();
		if (attrs.size() == 0) {
			for (int q = 0; q < namespacePrefixes.size(); q++) {
				nsPrefix = (String)namespacePrefixes.elementAt(q);
				nsUri = (String)namespaceUris.elementAt(q);
				nsPrefixes.add(nsPrefix);
				nsUris.add(nsUri);
			}
			dn.setValues("info:prefix", nsPrefixes);
			dn.setValues("info:prefix@ns", nsUris);
			Vector names = new Vector();
			Vector desc = new Vector();
			Vector defs = new Vector();
			Vector srcs = new Vector();
			Vector styleValues = new Vector();
			Vector grps = new Vector();
			Vector types = new Vector();
			Vector othersI = new Vector();
			Vector othersO = new Vector();
			Vector req = new Vector();
			Vector nullDefaults = new Vector();
			Vector aliasI = new Vector();
			Vector aliasO = new Vector();
			Vector keyFlags = new Vector();
			Vector valueLists = new Vector();
			for (int q = 0; q < inputs.size(); q++) {
				ColumnDefinition cde = (ColumnDefinition)inputs.elementAt(q);
				names.add(cde.name);
				desc.add(cde.description);
				// A null default is written as an empty string with nulldefault true, so
				// loadAttributes can tell a null default from an empty one: null gives "" and
				// true, while "" gives "" and false.
				if (cde.defaultValue == null) {
					defs.add("");
					nullDefaults.add("true");
				} else {
					defs.add(cde.defaultValue);
					nullDefaults.add("false");
				}
				srcs.add(cde.source);
				styleValues.add(cde.style);
				grps.add(cde.group);
				types.add(cde.dataType);
				othersI.add(cde.other);
				aliasI.add(cde.alias);
				keyFlags.add(cde.isKey?"true":"false");
				// Allowed values are joined with commas and no spaces, the form loadAttributes
				// splits and trims again. A column without values still gets an empty entry, which
				// keeps every list the same length.
				String vals = "";
				if (cde.values != null && cde.values.size() > 0) {
					for (int i = 0; i < cde.values.size(); i++) {
						if (i != 0) vals += ",";
						vals += (String)cde.values.elementAt(i);
					}
				}
				valueLists.add(vals);
				req.add("" + cde.required);
			}
			dn.setValues("info:input@name", names);
			dn.setValues("info:input@description", desc);
			dn.setValues("info:input@default", defs);
			dn.setValues("info:input@nulldefault", nullDefaults);
			dn.setValues("info:input@source", srcs);
			dn.setValues("info:input@style", styleValues);
			dn.setValues("info:input@group", grps);
			dn.setValues("info:input@ds:type", types);
			dn.setValues("info:input@other", othersI);
			dn.setValues("info:input@alias", aliasI);
			dn.setValues("info:input@key", keyFlags);
			dn.setValues("info:input@required", req);
			dn.setValues("info:input@value", valueLists);
			names = new Vector();
			types = new Vector();
			desc = new Vector();
			for (int q = 0; q < outputs.size(); q++) {
				ColumnDefinition cde = (ColumnDefinition)outputs.elementAt(q);
				names.add(cde.name);
				desc.add(cde.description);
				types.add(cde.dataType);
				othersO.add(cde.other);
				aliasO.add(cde.alias);
			}
			dn.setValues("info:output", names);
			dn.setValues("info:output@description", desc);
			dn.setValues("info:output@datatype", types);
			dn.setValues("info:output@other", othersO);
			dn.setValues("info:output@alias", aliasO);
		} else {
			Vector cols = new Vector();
			Vector desc = new Vector();
			Vector styleValues = new Vector();
			Vector attrTypes = new Vector();
			Vector othersI = new Vector();
			Vector alias = new Vector();
			Vector keyFlags = new Vector();
			Vector readOnlyFlags = new Vector();
			Vector valueLists = new Vector();
			for (int q = 0; q < attrs.size(); q++) {
				ColumnDefinition cde = (ColumnDefinition)attrs.elementAt(q);
				cols.add(cde.name);
				desc.add(cde.description);
				styleValues.add(cde.style);
				attrTypes.add(cde.dataType);
				othersI.add(cde.other);
				alias.add(cde.alias);
				keyFlags.add(cde.isKey?"true":"false");
				readOnlyFlags.add(cde.readOnly?"true":"false");
				String vals = "";
				if (cde.values != null && cde.values.size() > 0) {
					for (int i = 0; i < cde.values.size(); i++) {
						if (i != 0) vals += ",";
						vals += (String)cde.values.elementAt(i);
					}
				}
				valueLists.add(vals);
			}
			dn.setValues("info:attr@name", cols);
			dn.setValues("info:attr@description", desc);
			dn.setValues("info:attr@style", styleValues);
			dn.setValues("info:attr@xs:type", attrTypes);
			dn.setValues("info:attr@other", othersI);
			dn.setValues("info:attr@alias", alias);
			dn.setValues("info:attr@key", keyFlags);
			dn.setValues("info:attr@readonly", readOnlyFlags);
			dn.setValues("info:attr@value", valueLists);
		}
	}
	/**
	 * Builds the info XML for the infoxml format, with the title, methods and description on the
	 * root element. As in writeInfoTo, it lists either attrs alone or namespaces, inputs and
	 * outputs. Inputs leave out empty defaults and other empty optional fields, and required is
	 * written as True or False.
	 */
	public String buildInfoXml() {
		String op = "<info " +
				"xmlns:rsb=\"http://www.rssbus.com/ns?RsbOps/v2/\" " +
        "xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\" ";
		op += "title=\"" + RsbUtils.escapeXml(title) + "\"";
		op += " methods=\"" + methods + "\"";
		op += " description=\"" + RsbUtils.escapeXml(getDescription()) + "\">\n";
		String datt, name;
		if (attrs.size() == 0) {
			for (int q = 0; q < namespacePrefixes.size(); q++) {
				String nsPrefix, nsUri;
				nsPrefix = (String)namespacePrefixes.elementAt(q);
				nsUri = (String)namespaceUris.elementAt(q);
				// The prefix is written as prefix here and as pref in buildInfoDocument; onElement
				// accepts both because it matches any name starting with pref.
				op += "<ns prefix=\"" + nsPrefix + "\" name=\"" + nsUri + "\"/>\n";
			}
			for (int q = 0; q < inputs.size(); q++) {
				ColumnDefinition col = (ColumnDefinition)inputs.elementAt(q);
				name = col.name;
				op += "<input " + "name=\"" + name + "\" ";
				op += "description=\"" + RsbUtils.escapeXml(StringUtils.valueOrDefault(col.description, "")) + "\" ";
				if (!RsbUtils.isEmpty(col.defaultValue))
					op += "default=\"" + RsbUtils.escapeXml(col.defaultValue) + "\" ";
				if (!RsbUtils.isEmpty(col.source))
					op += "source=\"" + col.source + "\" ";
				if (!RsbUtils.isEmpty(col.style))
					op += "style=\"" + col.style + "\" ";
				if (!RsbUtils.isEmpty(col.group))
					op += "group=\"" + col.group + "\" ";
				if (!RsbUtils.isEmpty(col.dataType))
					op += "xs:type=\"" + col.dataType + "\" ";
				if (!RsbUtils.isEmpty(col.other))
					op += "other=\"" + col.other + "\" ";
				if (!RsbUtils.isEmpty(col.alias))
					op += "alias=\"" + col.alias + "\" ";
				if (col.isKey)
					op += "key=\"true\" ";
				if (col.values != null && col.values.size() > 0) {
					op += "values=\"";
					for (int i = 0; i < col.values.size(); i++) {
						if (i != 0) op += ",";
						op += (String)col.values.elementAt(i);
					}
					op += "\" ";
				}
				datt = "True";
				if (!col.required) {
					datt = "False";
				}
				op += "required=\"" + datt + "\" ";
				op += "/>\n";
			}
			for (int q = 0; q < outputs.size(); q++) {
				ColumnDefinition col = (ColumnDefinition)outputs.elementAt(q);
				name = col.name;
				op += "<output " + "name=\"" + name + "\" ";
				if (!RsbUtils.isEmpty(col.dataType))
					op += "xs:type=\"" + col.dataType + "\" ";
				if (!RsbUtils.isEmpty(col.other))
					op += "other=\"" + col.other + "\" ";
				if (!RsbUtils.isEmpty(col.alias))
					op += "alias=\"" + col.alias + "\" ";
				op += "description=\"" + RsbUtils.escapeXml(StringUtils.valueOrDefault(col.description, "")) + "\"/>\n";
			}
		} else {
			for (int q = 0; q < attrs.size(); q++) {
				ColumnDefinition col = (ColumnDefinition)attrs.elementAt(q);
				name = col.name;
				op += "<attr " + "name=\"" + RsbUtils.escapeXml(name) + "\" ";
				op += "description=\"" + RsbUtils.escapeXml(StringUtils.valueOrDefault(col.description, "")) + "\" ";
				if (!RsbUtils.isEmpty(col.style))
					op += "style=\"" + col.style + "\" ";
				if (!RsbUtils.isEmpty(col.dataType))
					op += "xs:type=\"" + col.dataType + "\" ";
				if (!RsbUtils.isEmpty(col.columnSize))
					op += "columnsize=\"" + col.columnSize + "\" ";
				if (!RsbUtils.isEmpty(col.precision))
					op += "precision=\"" + col.precision + "\" ";
				if (!RsbUtils.isEmpty(col.other))
					op += "other=\"" + col.other + "\" ";
				if (!RsbUtils.isEmpty(col.alias))
					op += "alias=\"" + col.alias + "\" ";
				if (col.isKey)
					op += "key=\"true\" ";
				if (col.values != null && col.values.size() > 0) {
					op += "values=\"";
					for (int i = 0; i < col.values.size(); i++) {
						if (i != 0) op += ",";
						op += RsbUtils.escapeXml((String)col.values.elementAt(i));
					}
					op += "\" ";
				}
				op += "/>\n";
			}
		}
		op += "</info>";
		return op;
	}
	/**
	 * Builds the JSON for the info-j format: a name taken from the title, the description, a
	 * methods array, and arrays for attrs, inputs and outputs, all three present even when empty.
	 * The methods string is split by StringUtils.split with a comma separator, so GET,POST gives
	 * two entries. key is written as a bare boolean, but required as a quoted string.
	 */
	public String buildInfoJson() {
		String op = "{\"name\":\"" + JsonUtil.escape(title) + "\",";
		op += "\"description\":\"" + JsonUtil.escape(getDescription()) + "\",";
		op += "\"methods\":[";
		String[] methodNames = StringUtils.split(methods, ",", true, false);
		for (int q = 0; q < methodNames.length; q++) {
			if (q > 0) op += ",";
			op += "\"" + JsonUtil.escape(methodNames[q]) + "\"";
		}
		op += "],";
		op += "\"attrs\": [";
		for (int q = 0; q < attrs.size(); q++) {
			if (q > 0) op += ",";
			ColumnDefinition col = (ColumnDefinition)attrs.elementAt(q);
			op += "{";
			op += "\"name\"" + ":" + "\"" + JsonUtil.escape(col.name) + "\"";
			op += ",";
			op += "\"description\"" + ":" + "\"" + JsonUtil.escape(col.description) + "\"";
			op += ",";
			op += "\"alias\"" + ":" + "\"" + JsonUtil.escape(col.alias) + "\"";
			op += ",";
			op += "\"key\"" + ":" + "" + (col.isKey? "true":"false") + "";
			op += ",";
			op += "\"type\"" + ":" + "\"" + JsonUtil.escape(col.dataType) + "\"";
			if (col.values != null && col.values.size() > 0) {
				op += ",";
				op += "\"values\": [";
				for (int i = 0; i < col.values.size(); i++) {
					if (i != 0) op += ",";
					op += "\"" + JsonUtil.escape((String)col.values.elementAt(i)) + "\"";
				}
				op += "]";
			}
			op += "}";
		}
		op += "],";
		op += "\"inputs\": [";
		for (int q = 0; q < inputs.size(); q++) {
			if (q > 0) op += ",";
			ColumnDefinition col = (ColumnDefinition)inputs.elementAt(q);
			op += "{";
			op += "\"name\"" + ":" + "\"" + JsonUtil.escape(col.name) + "\"";
			op += ",";
			op += "\"description\"" + ":" + "\"" + JsonUtil.escape(col.description) + "\"";
			op += ",";
			op += "\"default\"" + ":" + "\"" + JsonUtil.escape(col.defaultValue) + "\"";
			op += ",";
			op += "\"source\"" + ":" + "\"" + JsonUtil.escape(col.source) + "\"";
			op += ",";
			op += "\"alias\"" + ":" + "\"" + JsonUtil.escape(col.alias) + "\"";
			op += ",";
			op += "\"key\"" + ":" + "" + (col.isKey? "true":"false") + "";
			op += ",";
			op += "\"required\"" + ":" + "\"" + (col.required? "true":"false") + "\"";
			op += ",";
			op += "\"type\"" + ":" + "\"" + JsonUtil.escape(col.dataType) + "\"";
			if (col.values != null && col.values.size() > 0) {
				op += ",";
				op += "\"values\": [";
				for (int i = 0; i < col.values.size(); i++) {
					if (i != 0) op += ",";
					op += "\"" + JsonUtil.escape((String)col.values.elementAt(i)) + "\"";
				}
				op += "]";
			}
			op += "}";
		}
		op += "],";
		op += "\"outputs\": [";
		for (int q = 0; q < outputs.size(); q++) {
			if (q > 0) op += ",";
			ColumnDefinition col = (ColumnDefinition)outputs.elementAt(q);
			op += "{";
			op += "\"name\"" + ":" + "\"" + JsonUtil.escape(col.name) + "\"";
			op += ",";
			op += "\"description\"" + ":" + "\"" + JsonUtil.escape(col.description) + "\"";
			op += ",";
			op += "\"alias\"" + ":" + "\"" + JsonUtil.escape(col.alias) + "\"";
			op += ",";
			op += "\"type\"" + ":" + "\"" + JsonUtil.escape(col.dataType) + "\"";
			op += "}";
		}
		op += "]";
		op += "}";
		return op;
	}
	/**
	 * Construct and object that can be written out to allow the
	 * document / info to be reloaded to define this table.
	 * @return		A String that represents the info block.
	 */
	public String buildInfoDocument() {
		// Writes the definition back as an info block in script markup, using the keyword chosen
		// for itemName, so that onElement can parse it again. Unlike buildInfoXml, it writes
		// namespaces, inputs, attrs and outputs together. An input default is written whenever it
		// is non-null, even when empty, so an empty default survives a reload; attr defaults are
		// written only when non-empty.
		String op = "<" + ScriptNames.keywordFor(itemName, "info") + " ";
		if (!RsbUtils.isEmpty(title)) op += "title=\"" + title + "\" ";
		if (!RsbUtils.isEmpty(description)) op += "description=\"" + description + "\" ";
		if (!RsbUtils.isEmpty(url)) op += "url=\"" + url + "\" ";
		if (!RsbUtils.isEmpty(style)) op += "style=\"" + style + "\" ";
		if (!RsbUtils.isEmpty(link)) op += "link=\"" + link + "\" ";
		if (strict) op += "strict=\"true\" ";
		if (!RsbUtils.isEmpty(treatAs)) op += "treatas=\"" + treatAs + "\" ";
		if (!RsbUtils.isEmpty(keywords)) op += "keywords=\"" + keywords + "\" ";
		if (!RsbUtils.isEmpty(properties)) op += "properties=\"" + properties + "\" ";
		if (!RsbUtils.isEmpty(connection)) op += "connection=\"" + connection + "\" ";
		if (!RsbUtils.isEmpty(restrictUser)) op += "restrictuser=\"" + restrictUser + "\" ";
		if (!RsbUtils.isEmpty(restrictRole)) op += "restrictrole=\"" + restrictRole + "\" ";
		// validate is written only when it was set, for the operation here and for each input
		// below, so an unset value stays -1 after a reload and keeps following defaultValidate.
		if (validate != -1) op += "validate=\"" + (validate==1?"true":"false") + "\" ";
		op += ">\n";
		String name;
		String datt;
		for (int q = 0; q < namespacePrefixes.size(); q++) {
			String nsPrefix, nsUri;
			nsPrefix = (String)namespacePrefixes.elementAt(q);
			nsUri = (String)namespaceUris.elementAt(q);
			op += "<ns pref=\"" + nsPrefix + "\" name=\"" + nsUri + "\"/>\n";
		}
		for (int q = 0; q < inputs.size(); q++) {
			ColumnDefinition col = (ColumnDefinition)inputs.elementAt(q);
			name = col.name;
			op += "<input " + "name=\"" + name + "\" ";
			op += "description=\"" + RsbUtils.escapeXml(StringUtils.valueOrDefault(col.description, "")) + "\" ";
			if (col.defaultValue != null)
				op += "default=\"" + RsbUtils.escapeXml(col.defaultValue) + "\" ";
			if (!RsbUtils.isEmpty(col.source))
				op += "source=\"" + col.source + "\" ";
			if (!RsbUtils.isEmpty(col.style))
				op += "style=\"" + col.style + "\" ";
			if (!RsbUtils.isEmpty(col.group))
				op += "group=\"" + col.group + "\" ";
			if (!RsbUtils.isEmpty(col.dataType))
				op += "xs:type=\"" + col.dataType + "\" ";
			if (!RsbUtils.isEmpty(col.other))
				op += "other=\"" + col.other + "\" ";
			if (!RsbUtils.isEmpty(col.alias))
				op += "alias=\"" + col.alias + "\" ";
			if (!RsbUtils.isEmpty(col.properties))
				op += "properties=\"" + col.properties + "\" ";
			if (col.isKey) op += "key=\"true\" ";
			if (col.validate != -1) op += "validate=\"" + (col.validate==1?"true":"false") + "\" ";
			if (col.values != null && col.values.size() > 0) {
				op += "values=\"";
				for (int i = 0; i < col.values.size(); i++) {
					if (i != 0) op += ",";
					op += (String)col.values.elementAt(i);
				}
				op += "\" ";
			}
			datt = "True";
			if (!col.required) {
				datt = "False";
			}
			
			op += "required=\"" + datt + "\" ";
			op += "/>\n";
		}
		for (int q = 0; q < attrs.size(); q++) {
			ColumnDefinition col = (ColumnDefinition)attrs.elementAt(q);
			name = col.name;
			op += "<attr " + "name=\"" + RsbUtils.escapeXml(name) + "\" ";
			op += "description=\"" + RsbUtils.escapeXml(StringUtils.valueOrDefault(col.description, "")) + "\" ";
			if (!RsbUtils.isEmpty(col.style))
				op += "style=\"" + col.style + "\" ";
			if (!RsbUtils.isEmpty(col.dataType))
				op += "xs:type=\"" + col.dataType + "\" ";
			if (!RsbUtils.isEmpty(col.other))
				op += "other=\"" + col.other + "\" ";
			if (!RsbUtils.isEmpty(col.alias))
				op += "alias=\"" + col.alias + "\" ";
			if (!RsbUtils.isEmpty(col.properties))
				op += "properties=\"" + col.properties + "\" ";
			if (!RsbUtils.isEmpty(col.columnSize))
				op += "columnsize=\"" + col.columnSize + "\" ";
			if (!RsbUtils.isEmpty(col.scale))
				op += "scale=\"" + col.scale + "\" ";
			if (!RsbUtils.isEmpty(col.precision))
				op += "precision=\"" + col.precision + "\" ";
			if (!RsbUtils.isEmpty(col.reference))
				op += "reference=\"" + col.reference + "\" ";
			if (!RsbUtils.isEmpty(col.defaultValue))
				op += "default=\"" + RsbUtils.escapeXml(col.defaultValue) + "\" ";
      if (col.isKey) op += "key=\"true\" ";
			if (col.readOnly) op += "readonly=\"true\" ";
			if (col.values != null && col.values.size() > 0) {
				op += "values=\"";
				for (int i = 0; i < col.values.size(); i++) {
					if (i != 0) op += ",";
					op += RsbUtils.escapeXml((String)col.values.elementAt(i));
				}
				op += "\" ";
			}
			datt = "True";
			if (!col.required) {
				datt = "False";
			}
			
			op += "required=\"" + datt + "\" ";
			op += "/>\n";
		}
		for (int q = 0; q < outputs.size(); q++) {
			ColumnDefinition col = (ColumnDefinition)outputs.elementAt(q);
			name = col.name;
			op += "<output " + "name=\"" + name + "\" ";
			if (!RsbUtils.isEmpty(col.dataType))
				op += "xs:type=\"" + col.dataType + "\" ";
			if (!RsbUtils.isEmpty(col.group))
				op += "group=\"" + col.group + "\" ";
			if (!RsbUtils.isEmpty(col.columnSize))
				op += "columnsize=\"" + col.columnSize + "\" ";
			if (!RsbUtils.isEmpty(col.precision))
				op += "precision=\"" + col.precision + "\" ";
			if (!RsbUtils.isEmpty(col.other))
				op += "other=\"" + col.other + "\" ";
			if (!RsbUtils.isEmpty(col.alias))
				op += "alias=\"" + col.alias + "\" ";
			op += "description=\"" + col.description + "\"/>\n";
		}
		op += "</" + ScriptNames.keywordFor(itemName, "info") + ">";
		return op;
	}
	/**
	 * Parses semicolon-separated name=value pairs into a map with lowercased, trimmed names and
	 * trimmed values. Entries without "=" are dropped, and a later duplicate overwrites an earlier
	 * one. For example, "A=1; b = x ;c;d=" gives a=1, b=x and d as empty. An empty input returns
	 * null, which getCompileOption treats as having no options.
	 */
	private HashMap<String,String> parseCompileOptions(String compileOpts) {
		if (!RsbUtils.isEmpty(compileOpts)) {
			HashMap<String,String> options = new HashMap<String,String>();
			String[] values;
			values = compileOpts.split(";");
			for (String cv : values) {
				if (RsbUtils.isEmpty(cv)) continue;
				String name = "", val = "";
				int si = cv.indexOf('=');
				if (si > -1) {
					name = cv.substring(0, si).trim();
					if ((si + 1) < cv.length()) val = cv.substring(si+ 1).trim();
					options.put(name.toLowerCase(), val);
				}
			}
			return options;
		}
		return null;
	}
	/**
	 * Looks the name up lowercased, as parseCompileOptions stored it. Returns null for an empty
	 * name, when there are no options, or when the name is unknown.
	 */
	public String getCompileOption(String name) {
		if (compileOptions == null || RsbUtils.isEmpty(name)) return null;
		if (compileOptions.containsKey(name.toLowerCase())) {
			return compileOptions.get(name.toLowerCase());
		}
		return null;
	}
	/**
	 * An option that is present with an empty value returns the empty string, not def.
	 */
	public String getCompileOptionOr(String name, String def) {
		String val = getCompileOption(name);
		if (val == null) val = def;
		return val;
	}
	/**
	 * Selects which item kinds handleRequest's default branch pushes, using the TYPE_ constants.
	 */
	public void setType(int newType) {
		type = newType;
	}
	/**
	 * Specify the pattern for the attributes to be returned along the item info.
	 */
	public void setFilter(String filter){
		// A case-insensitive wildcard pattern applied to attr, input and output names in
		// handleRequest's default branch; it starts as *.
		this.filter=filter;
	}
	/**
	 * Set the methods for the operation, ignoring empty values.
	 */
	public void setMethods(String methods){
		if (methods != null && !methods.equals("")) {
			this.methods =methods;
		}
	}
	/**
	 * Maps each comma-separated method type, normalized with StringUtils.normalizeKey, to the
	 * handler node. The first handler registered for a type is kept and later ones for that type
	 * are ignored; a blank type list or a null handler does nothing.
	 */
	public void registerHandler(String aType, ElementNode aHandler) {
		if (StringUtils.isBlank(aType) || null == aHandler) return;
		String[] types = StringUtils.split(aType, true, ",");
		if (types.length <= 0) return;
		if (null == handlers) handlers = new HashMap<String, ElementNode>();
		for (int i = 0; i < types.length; i++) {
			String name = StringUtils.normalizeKey(types[i]);
			if (!handlers.containsKey(name)) {
				handlers.put(name, aHandler);
			}
		}
	}
	/**
	 * Reports whether a method's handler does nothing but push the matching standard operation.
	 * Its first child must be a single element named push with no children, no next sibling and
	 * exactly one attribute. That attribute's value must be apiSelect for get, apiInsert for post,
	 * apiUpdate for put, merge or patch, and apiDelete for delete; any other shape or method
	 * returns false.
	 */
	public boolean isPushHandler(String type) {
		if (StringUtils.isBlank(type)) return false;
		if (null == this.handlers) return false;
		String handleType = StringUtils.normalizeKey(type);
		if (!this.handlers.containsKey(handleType)) return false;
		ElementNode firstNode = this.handlers.get(handleType);
		firstNode = firstNode.firstChild();
		if (null != firstNode && null == firstNode.firstChild() && null == firstNode.nextSibling()) {
			if (null != firstNode.attributes && firstNode.attributes.size() == 1 && "push".equals(firstNode.getName())) {
				ElementAttribute attr = (ElementAttribute)firstNode.attributes.get(0);
				if (handleType.equals("get") && attr.getValue().equals("apiSelect")) return true;
				if (handleType.equals("post") && attr.getValue().equals("apiInsert")) return true;
				if (handleType.equals("put") || handleType.equals("merge") || handleType.equals("patch")) {
					if (attr.getValue().equals("apiUpdate")) return true;
				}
				if (handleType.equals("delete") && attr.getValue().equals("apiDelete")) return true;
			}
		}
		return false;
	}
	/**
	 * Counts distinct normalized types, so one handler registered for get,post counts as 2.
	 */
	public int getHandlerCount() {
		return (null == this.handlers) ? 0 : this.handlers.size();
	}
	public String getMethods(){
		return this.methods;
	}
	public String getItemName() {
		return itemName;
	}
	/**
	 * Rejects values of at least 7 characters that contain a script or iframe tag.
	 * @param val		The inputs value.
	 * @return			True if the value is accepted.
	 */
	private static boolean isSafeValue(String val) {
		// Both tags searched for are seven characters long, so a shorter value cannot contain
		// either and is accepted without checking; null is accepted as well.
		if (val == null || val.length() < 7) return true;
		val = RsbUtils.toLowerKey(val);
		if (val.contains("<script")) return false;
		if (val.contains("<iframe")) return false;
		return true;
	}
}
