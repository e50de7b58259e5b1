/*
 * Renders one entity's catalog model XML, offered as an .ect download, from the columns of an
 * operation; the data rows are ignored. All output is produced in end. It reads the title, app
 * name, link and a comma-separated settings string from the request data set, resolves a tenant
 * from the HTTP request, and appends the fixed LobSystem header to the shared xml buffer. It then
 * records key attributes in keyParams and calls the five method writers in a fixed order, because
 * writeCreateMethod opens the Identifiers and Methods sections and writeDeleteMethod closes every
 * element up to Model. flushResponse writes the buffer to the context's output stream and resets
 * it; when an OperationException occurs, writeError replaces the partial model with a short code
 * and message string.
 */
package GalviLin;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Per-render state lives in the fields below, and keyParams and settings are only ever added to,
 * never cleared, so one instance is meant to serve one rendering.
 */
@SuppressWarnings({ "rawtypes", "deprecation", "unchecked" })
public class ODataSchemaWriter implements RenderListener
{
	// Data set holding the odata:* values. It stays null until end copies in the context's channel
	// item, and writeReadAllMethod reads it again afterwards for odata:limit.
	private DataSet request = null;
	// Output under construction. flushResponse and writeError each swap in a new buffer, so after
	// a flush or an error it starts empty.
	private StringBuffer xml = new StringBuffer();
	// Filled by parseSettings from odata:sharepoint. Keys are lowercased and values keep their
	// case, so lookups must use lowercase names such as authmode.
	private Hashtable<String, String> settings = new Hashtable<String, String>();
	// Supplies the column list (attrs) that every writer loops over. It is resolved in end and
	// must be non-null before any writer runs.
	private OperationInfo operation = null;
	// Maps each key attribute's name to its AttrInfo. It is filled in end and read by
	// every method writer.
	private Hashtable keyParams = new Hashtable();
	// XML-escaped title. It is used as the entity name, as the URL path segment and inside method
	// names, e.g. ReadAllOrder or CreateOrder. It is set in end before any writer runs.
	private String tableName = "";

	public ODataSchemaWriter()
	{
		super();
	}

	// Nothing is emitted up front; the whole model is written in end, once the operation and
	// request are known.
	@Override
	public void begin(RenderContext context) throws OperationException
	{

	}

	@Override
	public void writeError(RenderContext context, OperationException ex) throws OperationException
	{
		// Discards any model text already buffered, so the response holds only the error. For
		// example, code E1 and message M give rsb:ecode::E1,rsb:emessage::M.
		xml = new StringBuffer();
		xml.append("rsb:ecode::" + ex.getCode()).append(",");
		xml.append("rsb:emessage::" + ex.getMessage());

		// A write failure here throws out of writeError itself, so the caller of end then sees
		// that OperationException.
		flushResponse(context);
	}

	// Runs after the items. It resolves its inputs and writes the header outside the try block,
	// then runs the method writers inside it, so only their OperationExceptions are turned into an
	// error response.
	@Override
	public void end(RenderContext context) throws OperationException
	{
		// fall back to the context's data set
		if (request == null)
		{
			request = context.getChannelItem();
		}

		// A missing or empty title throws before anything is buffered and outside the try block
		// below, so this error propagates out of end instead of going through writeError.
		if (RsbUtils.isEmpty(request.getValue("odata:title", false)))
			throw new OperationException("GetSharePointSchema", "The table must have a table name.");

		String title = request.getValue("odata:title", false);
		// The escaped form goes into attribute values and element text; the raw title is kept only
		// for the file name.
		tableName = escapeXml(title);

		String fileName = "Exampleco.ect";
		if (!RsbUtils.isEmpty(title))
		{
			// The raw title is used here, e.g. Order gives Order.ect. It is sent as "attachment;
			// filename=Order.ect", but only when the context exposes an _httpheaders property.
			fileName = title + ".ect";
		}

		// set the file name header
		if (context.getProperty("_httpheaders") != null)
			context.getProperty("_httpheaders").set("Content-Disposition", "attachment; filename=" + fileName);

		// The script element at the top of the element stack is preferred, and peek reads it
		// without removing it. Only when no element is present is the operation looked up by the
		// _opname value. If neither path finds one, operation stays null, and the writers require
		// it.
		if (context.flags.elements.size() > 0)
		{
			ScriptElement element = (ScriptElement) context.flags.elements.peek();
			if (element != null)
				operation = element.getInfo();
		}
		else
		{
			String opName = request.getValue("_opname", false);
			if (opName != null)
				operation = (OperationInfo) context.flags.operations.get(opName);
		}

		String entityName = "";
		String metadataUrl = "";
		String appName = "";

		// These keys are lowercase because parseSettings lowercases every key, so odata:sharepoint
		// may spell them in any case, e.g. AuthMode:PassThrough is found under authmode.
		String settingsIdKey = "odataconnectionsettingsid";
		String appIdKey = "targetapplicationid";
		String authModeKey = "authmode";

		String tenant = null;

		// The tenant is looked up in this order: tenant parameter, tenant property, tenant id
		// property, the '@'-prefixed app parameter, and finally an '@' segment of the URL path.
		// The first non-null value wins, so an empty but non-null value ends the search and then
		// adds nothing to the link.
		HttpResponse response = RequestHolder.getCurrent();

		tenant = response.getRequestInfo().getParameter(ODataConstants.TENANT_PARAMETER);
		if (tenant == null)
			tenant = response.getRequestInfo().getProperty(ODataConstants.TENANT_PROPERTY);
		if (tenant == null)
			tenant = response.getRequestInfo().getProperty(ODataConstants.TENANT_ID_PROPERTY);
		if (tenant == null)
			tenant = response.getRequestInfo().getParameter("@" + ODataConstants.APP_PARAMETER);
		if (tenant == null)
			tenant = extractAppToken(response.getRequestInfo());

		if (request != null)
		{
			entityName = escapeXml(request.getValue("odata:title", false));
			// If the app name is absent and comes back as null, escapeXml turns it into an empty
			// string, and the model name becomes " OData Schema".
			appName = escapeXml(request.getValue("odata:appname", false));

			if (!RsbUtils.isEmpty(request.getValue("odata:sharepoint", false)))
			{
				// Only a non-empty settings string is parsed; otherwise settings stays empty and
				// every optional property below takes its default.
				parseSettings(request.getValue("odata:sharepoint", false));
			}

			if (!RsbUtils.isEmpty(request.getValue("odata:link", false)))
			{
				// Everything after the last api.rsc/ is cut off, e.g. a link ending
				// .../api.rsc/Orders becomes .../api.rsc/, and tenant t1 then makes it
				// .../api.rsc/@t1/. A link without api.rsc/ is kept whole before the tenant is
				// appended.
				metadataUrl = request.getValue("odata:link", false);
				int idx = metadataUrl.lastIndexOf("api.rsc/");
				if (idx > -1)
				{
					metadataUrl = metadataUrl.substring(0, idx) + "api.rsc/";
				}

				if (!RsbUtils.isEmpty(tenant))
					metadataUrl = metadataUrl + "@" + tenant + "/";
			}
		}

		// Header of the model, up to and including the entity's access control list. The method
		// writers continue inside the still-open Entity element.
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		xml.append("<Model xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" Name=\"" + appName + " OData Schema\" xmlns=\"http://schemas.microsoft.com/windows/2007/BusinessDataCatalog\">\r\n");
		xml.append("  <LobSystems>\r\n");
		xml.append("    <LobSystem Name=\"").append(appName).append("\" Type=\"OData\">\r\n");
		xml.append("      <Properties>\r\n");

		// ODataConnectionSettingsId is written only when the settings string supplies it; there is
		// no default.
		if (settings.containsKey(settingsIdKey))
			xml.append("              <Property Name=\"ODataConnectionSettingsId\" Type=\"System.String\">" + escapeXml(settings.get(settingsIdKey)) + "</Property>\r\n");
		// The metadata URL is the service link plus $metadata, e.g. .../api.rsc/@t1/$metadata.
		// Without an odata:link it is just $metadata.
		xml.append("        <Property Name=\"ODataServiceMetadataUrl\" Type=\"System.String\">").append(escapeXml(metadataUrl + "$metadata")).append("</Property>\r\n");
		// Without an authmode setting, the metadata authentication mode and, below, the service
		// authentication mode both default to PassThrough. With the setting, both use the same
		// value.
		if (settings.containsKey(authModeKey))
			xml.append("       <Property Name=\"ODataServiceMetadataAuthenticationMode\" Type=\"System.String\">" + escapeXml(settings.get(authModeKey)) + "</Property>\r\n");
		else
			xml.append("       <Property Name=\"ODataServiceMetadataAuthenticationMode\" Type=\"System.String\">PassThrough</Property>\r\n");
		xml.append("        <Property Name=\"ODataServicesVersion\" Type=\"System.String\">2.0</Property>\r\n");
		xml.append("        <Property Name=\"AllowInsecureTokenExchange\" Type=\"System.Boolean\">true</Property>\r\n");
		xml.append("      </Properties>\r\n");
		xml.append("      <AccessControlList>\r\n");
		xml.append("        <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("          <Right BdcRight=\"Edit\" />\r\n");
		xml.append("          <Right BdcRight=\"Execute\" />\r\n");
		xml.append("          <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("          <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("        </AccessControlEntry>\r\n");
		xml.append("      </AccessControlList>\r\n");
		xml.append("      <LobSystemInstances>\r\n");
		xml.append("        <LobSystemInstance Name=\"" + appName + " " + entityName + "\"> \r\n");
		xml.append("         <Properties>\r\n");
		// The two single sign-on properties are written together, and only when
		// targetapplicationid is set.
		if (settings.containsKey(appIdKey))
		{
			xml.append("          <Property Name=\"SsoApplicationId\" Type=\"System.String\">" + escapeXml(settings.get(appIdKey)) + "</Property>\r\n");
			xml.append("          <Property Name=\"SsoProviderImplementation\" Type=\"System.String\">Microsoft.Office.SecureStoreService.Server.SecureStoreProvider, Microsoft.Office.SecureStoreService, Version=15.0.0.0, Culture=neutral, PublicKeyToken=71e9bce111e9429c</Property>\r\n");
		}

		// The service URL is the trimmed link without $metadata, so it ends in api.rsc/ or
		// @tenant/ when those parts are present.
		xml.append("          <Property Name=\"ODataServiceUrl\" Type=\"System.String\">" + escapeXml(metadataUrl) + "</Property>\r\n");
		if (settings.containsKey(authModeKey))
			xml.append("          <Property Name=\"ODataServiceAuthenticationMode\" Type=\"System.String\">" + escapeXml(settings.get(authModeKey)) + "</Property>\r\n");
		else
			xml.append("          <Property Name=\"ODataServiceAuthenticationMode\" Type=\"System.String\">PassThrough</Property>\r\n");

		xml.append("          <Property Name=\"ODataFormat\" Type=\"System.String\">application/atom+xml</Property>\r\n");
		xml.append("          <Property Name=\"HttpHeaderSetAcceptLanguage\" Type=\"System.Boolean\">true</Property>\r\n");
		xml.append("          <Property Name=\"AllowInsecureTokenExchange\" Type=\"System.Boolean\">true</Property>\r\n");
		xml.append("         </Properties>\r\n");
		xml.append("        </LobSystemInstance>\r\n");
		xml.append("      </LobSystemInstances>\r\n");
		xml.append("      <Entities>\r\n");
		xml.append("        <Entity Name=\"" + entityName + "\" DefaultDisplayName=\"" + entityName + "\" Namespace=\"" + appName + " OData Schema\" Version=\"1.0.0.0\" EstimatedInstanceCount=\"2000\">\r\n");
		xml.append("          <Properties>\r\n");
		xml.append("            <Property Name=\"ExcludeFromOfflineClientForList\" Type=\"System.String\">false</Property>\r\n");
		xml.append("          </Properties>\r\n");
		xml.append("          <AccessControlList>\r\n");
		xml.append("            <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("              <Right BdcRight=\"Edit\" />\r\n");
		xml.append("              <Right BdcRight=\"Execute\" />\r\n");
		xml.append("              <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("              <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("            </AccessControlEntry>\r\n");
		xml.append("          </AccessControlList>\r\n");

		// Key attributes are collected first because every writer below reads keyParams. If two
		// attributes share a name, the later AttrInfo replaces the earlier one.
		try
		{
			for (int i = 0; i < operation.attrs.size(); i++)
			{
				AttrInfo attr = (AttrInfo) operation.attrs.elementAt(i);

				if (attr.isKey)
					keyParams.put(attr.name, attr);
			}

			// The order matters. writeCreateMethod opens Identifiers and Methods, and
			// writeDeleteMethod closes everything from Methods through Model, so Delete must stay
			// last and any new method writer belongs before it.
			writeCreateMethod();
			writeReadSpecificMethod();
			writeReadAllMethod();
			writeUpdateMethod();
			writeDeleteMethod();

			// The model is sent only after every writer has succeeded. An OperationException from
			// a writer, such as a missing ComparisonOperation, leads to the error response
			// instead.
			flushResponse(context);
		}
		catch (OperationException ex)
		{
			writeError(context, ex);
		}
	}

	// Escapes the five XML special characters, so the result is usable in both attribute values
	// and element text. A null input (a setting not given, such as the app name) gives "".
	private static String escapeXml(String value)
	{
		if (value == null)
			return "";

		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Takes the first path segment after the base path that starts with '@' and returns it without
	// the '@'. For example, base /svc and URL /svc/api.rsc/@t1/Order give t1. A lone '@' segment
	// is skipped. Null is returned when no segment qualifies or when at most one character follows
	// the base path. The URL must be at least as long as the base path, or substring throws.
	private String extractAppToken(RequestInfo requestInfo)
	{
		String remainder = requestInfo.getUrl().substring(requestInfo.getBasePath().length());
		if (remainder.length() > 1)
		{
			String[] segments = remainder.split("/");
			for (String s : segments)
			{
				if (s.startsWith("@") && s.length() > 1)
				{
					return s.substring(1);
				}
			}
		}
		return null;
	}

	// Reads a comma-separated list of key:value entries into settings. An entry with an empty key
	// or value is skipped, and a repeated key (after lowercasing) keeps the later value. Example:
	// AuthMode:PassThrough,ComparisonColumn:Status stores authmode and comparisoncolumn.
	private void parseSettings(String value)
	{
		String[] lines = StringUtils.split(value, true, ",");

		for (int i = 0; i < lines.length; i++)
		{
			// split the key value pair
			int lastColon = lines[i].lastIndexOf(":");
			// The split is at the last colon, so a key may contain colons but a value may not.
			// "a:b:c" gives key "a:b" and value "c". An entry without a colon has no value and is
			// dropped.
			if (lastColon < 0)
				continue;
			String key = lines[i].substring(0, lastColon);
			String val = lines[i].substring(lastColon + 1);

			if (!RsbUtils.isEmpty(key) && !RsbUtils.isEmpty(val))
				settings.put(key.toLowerCase(), val);
		}
	}

	@Override
	public void writeItem(RenderContext context, DataSet dataSet) throws OperationException
	{
		// we don't need to do anything here
	}

	// Emits the Finder method. It is the only writer that reads request or throws, and it adds a
	// ComparisonFilter and an @Comparison parameter only when comparisoncolumn is set.
	private void writeReadAllMethod() throws OperationException
	{
		// Example: tableName Order gives the plural Orders, the limit parameter LimitOrders and
		// the entity URL "Order?$top=@LimitOrders". A comparison column adds the @Comparison
		// filter placeholder as a second query option, "&$filter=@Comparison" (escaped for XML).
		String plural = tableName + "s";
		String limitName = "Limit" + plural;
		String url = tableName + "?$top=@Limit" + plural;
		// Default row limit. A non-empty odata:limit replaces it as given (escaped) and becomes
		// the System.Int32 default value of the limit parameter.
		String limit = "500";
		String compColKey = "comparisoncolumn";
		String compOpKey = "comparisonoperation";
		String compValKey = "comparisonvalue";
		// When comparisonvalue is absent, compVal stays empty and the Comparison parameter's
		// default value is written as empty text.
		String compOp = "";
		String compCol = "";
		String compVal = "";

		boolean hasComparison = false;

		if (!RsbUtils.isEmpty(request.getValue("odata:limit", false)))
			limit = escapeXml(request.getValue("odata:limit", false));

		if (settings.containsKey(compValKey))
			compVal = escapeXml(settings.get(compValKey));

		if (settings.containsKey(compColKey))
		{
			// A comparison column without an operator aborts the whole schema. end
			// catches this and writes an error response instead.
			if (!settings.containsKey(compOpKey))
				throw new OperationException("GetSharePointSchema", "ComparisonOperation is required.");

			// The operator is not escaped because it is only compared below and never written out.
			compOp = settings.get(compOpKey);
			compCol = escapeXml(settings.get(compColKey));

			url += "&amp;$filter=@Comparison";
			hasComparison = true;
		}

		xml.append("            <Method Name=\"ReadAll").append(tableName).append("\" DefaultDisplayName=\"Read All ").append(tableName).append("\" IsStatic=\"false\">\r\n");
		xml.append("              <Properties>\r\n");
		xml.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(url).append("</Property>\r\n");
		xml.append("              </Properties>\r\n");
		xml.append("              <AccessControlList>\r\n");
		xml.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                  <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                  <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                </AccessControlEntry>\r\n");
		xml.append("              </AccessControlList>\r\n");
		xml.append("              <FilterDescriptors>\r\n");
		xml.append("                <FilterDescriptor Name=\"LimitFilter\" DefaultDisplayName=\"LimitFilter\" Type=\"Limit\"/>\r\n");

		if (hasComparison)
		{
			xml.append("                <FilterDescriptor Name=\"ComparisonFilter\" DefaultDisplayName=\"ComparisonFilter\" Type=\"Comparison\" FilterField=\"" + compCol + "\">\r\n");
			xml.append("                  <Properties>\r\n");
			xml.append("                    <Property Name=\"Comparator\" Type=\"System.String\">Equals</Property>\r\n");
			xml.append("                  </Properties>\r\n");
			xml.append("                </FilterDescriptor>\r\n");
		}

		xml.append("              </FilterDescriptors>\r\n");
		xml.append("              <Parameters>\r\n");
		xml.append("                <Parameter Name=\"@" + limitName + "\" Direction=\"In\">\r\n");
		xml.append("                  <TypeDescriptor Name=\"" + limitName + "\" DefaultDisplayName=\"" + limitName + "\" TypeName=\"System.Int32\" AssociatedFilter=\"LimitFilter\">\r\n");
		xml.append("                    <Properties>\r\n");
		xml.append("                      <Property Name=\"LogicalOperatorWithPrevious\" Type=\"System.String\">None</Property>\r\n");
		xml.append("                      <Property Name=\"Order\" Type=\"System.String\">0</Property>\r\n");
		xml.append("                    </Properties>\r\n");
		xml.append("                    <DefaultValues>\r\n");
		xml.append("                      <DefaultValue MethodInstanceName=\"ReadAll" + tableName + "\" Type=\"System.Int32\">" + limit + "</DefaultValue>\r\n");
		xml.append("                    </DefaultValues>\r\n");
		xml.append("                  </TypeDescriptor>\r\n");
		xml.append("                </Parameter>\r\n");

		if (hasComparison)
		{
			xml.append("                <Parameter Name=\"@Comparison\" Direction=\"In\">\r\n");
			xml.append("                  <TypeDescriptor Name=\"Comparison\" DefaultDisplayName=\"Comparison\" TypeName=\"System.String\" AssociatedFilter=\"ComparisonFilter\">\r\n");
			xml.append("                    <Properties>\r\n");

			// Maps the operator to an OData filter keyword. Any other operator, including an empty
			// one, falls back to eq. Example: column Status with >= gives Status ge '@Comparison'.
			if (compOp.equals("="))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + compCol + " eq '@Comparison'</Property>\r\n");
			else if (compOp.equals("!="))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + compCol + " ne '@Comparison'</Property>\r\n");
			else if (compOp.equals(">"))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + compCol + " gt '@Comparison'</Property>\r\n");
			else if (compOp.equals(">="))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + compCol + " ge '@Comparison'</Property>\r\n");
			else if (compOp.equals("<"))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + compCol + " lt '@Comparison'</Property>\r\n");
			else if (compOp.equals("<="))
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + compCol + " le '@Comparison'</Property>\r\n");
			else
				xml.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + compCol + " eq '@Comparison'</Property>\r\n");

			// And joins this filter to the limit parameter, whose LogicalOperatorWithPrevious is
			// None.
			xml.append("                      <Property Name=\"LogicalOperatorWithPrevious\" Type=\"System.String\">And</Property>\r\n");
			xml.append("                      <Property Name=\"Order\" Type=\"System.String\">0</Property>\r\n");
			xml.append("                    </Properties>\r\n");
			xml.append("                    <DefaultValues>\r\n");
			xml.append("                      <DefaultValue MethodInstanceName=\"ReadAll" + tableName + "\" Type=\"System.String\">" + compVal + "</DefaultValue>\r\n");
			xml.append("                    </DefaultValues>\r\n");
			xml.append("                  </TypeDescriptor>\r\n");
			xml.append("                </Parameter>\r\n");

		}

		// The return value is a collection named by the plural, holding one DynamicType per row
		// whose fields come from writeTypeDescriptors. The MethodInstance below refers to it as
		// @plural with descriptor path plural, so the names must stay in step.
		xml.append("                <Parameter Name=\"@" + plural + "\" Direction=\"Return\">\r\n");
		xml.append("                  <TypeDescriptor Name=\"" + plural + "\" DefaultDisplayName=\"" + plural + "\" TypeName=\"Microsoft.BusinessData.Runtime.IDynamicTypeEnumerator\"  IsCollection=\"true\">\r\n");
		xml.append("                    <TypeDescriptors>\r\n");
		xml.append("                      <TypeDescriptor Name=\"" + tableName + "\" DefaultDisplayName=\"" + tableName + "\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
		xml.append("                        <TypeDescriptors>\r\n");

		writeTypeDescriptors();

		xml.append("                        </TypeDescriptors>\r\n");
		xml.append("                      </TypeDescriptor>\r\n");
		xml.append("                    </TypeDescriptors>\r\n");
		xml.append("                  </TypeDescriptor>\r\n");
		xml.append("                </Parameter>\r\n");
		xml.append("              </Parameters>\r\n");
		xml.append("              <MethodInstances>\r\n");
		// This Finder is marked as the entity's default and shares its name with the method and
		// with the DefaultValue entries above.
		xml.append("                <MethodInstance Name=\"ReadAll" + tableName + "\" Type=\"Finder\" Default=\"true\" ReturnParameterName=\"@" + plural + "\" ReturnTypeDescriptorPath=\"" + plural + "\">\r\n");
		xml.append("                  <AccessControlList>\r\n");
		xml.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                      <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                      <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                    </AccessControlEntry>\r\n");
		xml.append("                  </AccessControlList>\r\n");
		xml.append("                </MethodInstance>\r\n");
		xml.append("              </MethodInstances>\r\n");
		xml.append("            </Method>\r\n");
	}

	// Deleter addressed by the key predicate. After its own Method it closes Methods, Entity,
	// Entities, LobSystem, LobSystems and Model, which is why end calls it last.
	private void writeDeleteMethod() throws OperationException
	{
		xml.append("            <Method Name=\"Delete").append(tableName).append("\" DefaultDisplayName=\"Delete ").append(tableName).append("\" IsStatic=\"false\">\r\n");
		xml.append("              <Properties>\r\n");
		// Builds the key predicate in keyParams' enumeration order, e.g. Id gives Id='@Id', and Id
		// with Region gives Id='@Id', Region='@Region', in Hashtable order rather than column
		// order. With no key attributes it is empty and the URL becomes /Order().
		String keyClause = "";
		Enumeration keys = keyParams.keys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			if (keyClause.length() > 0)
				keyClause += ", ";

			keyClause += key + "='@" + key + "'";
		}

		xml.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(tableName).append("(" + keyClause + ")</Property>\r\n");
		xml.append("              </Properties>\r\n");
		xml.append("              <AccessControlList>\r\n");
		xml.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                  <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                  <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                </AccessControlEntry>\r\n");
		xml.append("              </AccessControlList>\r\n");
		xml.append("              <Parameters>\r\n");

		// This walks the same table, unchanged since the loop above, so the parameters follow the
		// predicate's order. Each one is typed through mapTypeName, where keys never get the
		// Nullable wrapper.
		Enumeration paramKeys = keyParams.keys();
		while (paramKeys.hasMoreElements())
		{
			String key = (String) paramKeys.nextElement();
			xml.append("                <Parameter Name=\"@" + key + "\" Direction=\"In\">\r\n");
			xml.append("                  <TypeDescriptor Name=\"" + key + "\" DefaultDisplayName=\"" + key + "\" TypeName=\"" + mapTypeName((AttrInfo) keyParams.get(key)) + "\" IdentifierName=\"" + key + "\" />\r\n");
			xml.append("                </Parameter>\r\n");
		}
		xml.append("              </Parameters>\r\n");
		xml.append("              <MethodInstances>\r\n");
		xml.append("                <MethodInstance Name=\"Delete" + tableName + "\" Type=\"Deleter\">\r\n");
		xml.append("                  <AccessControlList>\r\n");
		xml.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                      <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                      <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                    </AccessControlEntry>\r\n");
		xml.append("                  </AccessControlList>\r\n");
		xml.append("                </MethodInstance>\r\n");
		xml.append("              </MethodInstances>\r\n");
		xml.append("            </Method>\r\n");

		// These closing tags complete the document begun in end. Anything appended after this call
		// would fall outside the Model element.
		xml.append("          </Methods>\r\n");
		xml.append("        </Entity>\r\n");
		xml.append("      </Entities>\r\n");
		xml.append("    </LobSystem>\r\n");
		xml.append("  </LobSystems>\r\n");
		xml.append("</Model>\r\n");
	}

	// Updater on the same key URL as Delete and ReadSpecific. Its parameters cover every column,
	// flagged UpdaterField, not just the keys.
	private void writeUpdateMethod() throws OperationException
	{
		String updaterField = "UpdaterField";
		xml.append("            <Method Name=\"Update").append(tableName).append("\" DefaultDisplayName=\"Update ").append(tableName).append("\" IsStatic=\"false\">\r\n");
		xml.append("              <Properties>\r\n");

		String keyClause = "";
		Enumeration keys = keyParams.keys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			if (keyClause.length() > 0)
				keyClause += ", ";

			keyClause += key + "='@" + key + "'";
		}

		xml.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(tableName).append("(" + keyClause + ")</Property>\r\n");
		xml.append("              </Properties>\r\n");
		xml.append("              <AccessControlList>\r\n");
		xml.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                  <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                  <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                </AccessControlEntry>\r\n");
		xml.append("              </AccessControlList>\r\n");
		xml.append("              <Parameters>\r\n");

		// Unlike Create and ReadSpecific, the Updater has no Return parameter, so the Parameters
		// section holds only the In parameters.
		writeParameters(updaterField);

		xml.append("              </Parameters>\r\n");
		xml.append("              <MethodInstances>\r\n");
		xml.append("                <MethodInstance Name=\"Update" + tableName + "\" Type=\"Updater\">\r\n");
		xml.append("                  <AccessControlList>\r\n");
		xml.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                      <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                      <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                    </AccessControlEntry>\r\n");
		xml.append("                  </AccessControlList>\r\n");
		xml.append("                </MethodInstance>\r\n");
		xml.append("              </MethodInstances>\r\n");
		xml.append("            </Method>\r\n");

	}

	// SpecificFinder that takes one In parameter per key and returns a single DynamicType named
	// after the table, e.g. @Order. It is marked as the default instance.
	private void writeReadSpecificMethod() throws OperationException
	{
		xml.append("            <Method Name=\"ReadSpecific").append(tableName).append("\" DefaultDisplayName=\"Read Specific ").append(tableName).append("\" IsStatic=\"false\">\r\n");

		String keyClause = "";
		Enumeration keys = keyParams.keys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			if (keyClause.length() > 0)
				keyClause += ", ";

			keyClause += key + "='@" + key + "'";
		}

		xml.append("              <Properties>\r\n");
		xml.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(tableName).append("(" + keyClause + ")</Property>\r\n");
		xml.append("              </Properties>\r\n");
		xml.append("              <AccessControlList>\r\n");
		xml.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                  <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                  <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                </AccessControlEntry>\r\n");
		xml.append("              </AccessControlList>\r\n");
		xml.append("              <Parameters>\r\n");

		Enumeration paramKeys = keyParams.keys();
		while (paramKeys.hasMoreElements())
		{
			String key = (String) paramKeys.nextElement();
			xml.append("                <Parameter Name=\"@" + key + "\" Direction=\"In\">\r\n");
			xml.append("                  <TypeDescriptor Name=\"" + key + "\" DefaultDisplayName=\"" + key + "\" TypeName=\"" + mapTypeName((AttrInfo) keyParams.get(key)) + "\" IdentifierName=\"" + key + "\"/>\r\n");
			xml.append("                </Parameter>\r\n");
		}

		// Return parameter and descriptor share the table name, which the MethodInstance below
		// repeats as ReturnParameterName @Order and ReturnTypeDescriptorPath Order.
		xml.append("                <Parameter Name=\"@" + tableName + "\" Direction=\"Return\">\r\n");
		xml.append("                  <TypeDescriptor Name=\"" + tableName + "\" DefaultDisplayName=\"" + tableName + "\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
		xml.append("                    <TypeDescriptors>\r\n");

		writeTypeDescriptors();

		xml.append("                    </TypeDescriptors>\r\n");
		xml.append("                  </TypeDescriptor>\r\n");
		xml.append("                </Parameter>\r\n");
		xml.append("              </Parameters>\r\n");
		xml.append("              <MethodInstances>\r\n");
		xml.append("                <MethodInstance Name=\"ReadSpecific" + tableName + "\" Type=\"SpecificFinder\" Default=\"true\" ReturnParameterName=\"@" + tableName + "\" ReturnTypeDescriptorPath=\"" + tableName + "\">\r\n");
		xml.append("                  <AccessControlList>\r\n");
		xml.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                      <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                      <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                    </AccessControlEntry>\r\n");
		xml.append("                  </AccessControlList>\r\n");
		xml.append("                </MethodInstance>\r\n");
		xml.append("              </MethodInstances>\r\n");
		xml.append("            </Method>\r\n");
	}

	// Writes the entity's Identifiers, one per key, and opens the Methods element that
	// writeDeleteMethod later closes, so it must run first among the writers. The Creator posts to
	// the bare collection URL, e.g. /Order, and returns the created row as @CreateOrder.
	private void writeCreateMethod() throws OperationException
	{
		String createName = "Create" + tableName;
		String creatorField = "CreatorField";

		// With no key attributes the Identifiers element is written empty. Identifier type names
		// come from mapTypeName, so they match the key parameters of the other methods.
		xml.append("          <Identifiers>\r\n");
		Enumeration keys = keyParams.keys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			xml.append("            <Identifier Name=\"" + key + "\" TypeName=\"" + mapTypeName((AttrInfo) keyParams.get(key)) + "\" />\r\n");
		}
		xml.append("          </Identifiers>\r\n");
		xml.append("          <Methods>\r\n");
		xml.append("            <Method Name=\"Create").append(tableName).append("\" DefaultDisplayName=\"Create ").append(tableName).append("\" IsStatic=\"false\">\r\n");
		xml.append("              <Properties>\r\n");
		xml.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(tableName).append("</Property>\r\n");
		xml.append("              </Properties>\r\n");
		xml.append("              <AccessControlList>\r\n");
		xml.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                  <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                  <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                </AccessControlEntry>\r\n");
		xml.append("              </AccessControlList>\r\n");
		xml.append("              <Parameters>\r\n");

		writeParameters(creatorField);

		// The returned row reuses the same field descriptors as the read methods, under the name
		// CreateOrder, which the Creator instance names as its return parameter and path.
		xml.append("                <Parameter Name=\"@").append(createName).append("\" Direction=\"Return\">\r\n");
		xml.append("                  <TypeDescriptor Name=\"").append(createName).append("\" DefaultDisplayName=\"").append(createName).append("\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
		xml.append("                    <TypeDescriptors>\r\n");

		writeTypeDescriptors();

		xml.append("                    </TypeDescriptors>\r\n");
		xml.append("                  </TypeDescriptor>\r\n");
		xml.append("                </Parameter>\r\n");
		xml.append("              </Parameters>\r\n");
		xml.append("              <MethodInstances>\r\n");
		xml.append("                <MethodInstance Name=\"").append(createName).append("\" Type=\"Creator\" ReturnParameterName=\"@").append(createName).append("\" ReturnTypeDescriptorPath=\"").append(createName).append("\">\r\n");
		xml.append("                  <AccessControlList>\r\n");
		xml.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		xml.append("                      <Right BdcRight=\"Edit\" />\r\n");
		xml.append("                      <Right BdcRight=\"Execute\" />\r\n");
		xml.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
		xml.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
		xml.append("                    </AccessControlEntry>\r\n");
		xml.append("                  </AccessControlList>\r\n");
		xml.append("                </MethodInstance>\r\n");
		xml.append("              </MethodInstances>\r\n");
		xml.append("            </Method>\r\n");

	}

	// Writes one In parameter for every attribute in operation order. Its TypeDescriptor carries
	// attributeName="true" (CreatorField or UpdaterField) and, for keys, IdentifierName. Example:
	// key Id of type int gives Name="Id" TypeName="System.Int32" IdentifierName="Id"
	// CreatorField="true".
	private void writeParameters(String attributeName)
	{
		// Used for Updater and Creator Parameters
		for (int i = 0; i < operation.attrs.size(); i++)
		{
			AttrInfo attr = (AttrInfo) operation.attrs.get(i);
			String typeName = mapTypeName(attr);

			xml.append("                <Parameter Name=\"@").append(attr.name).append("\" Direction=\"In\">\r\n");
			xml.append("                  <TypeDescriptor Name=\"").append(attr.name).append("\" DefaultDisplayName=\"").append(attr.name).append("\" TypeName=\"").append(typeName).append("\" ").append((attr.isKey) ? "IdentifierName=\"" + attr.name + "\" " : "").append(attributeName).append("=\"true\">\r\n");

			// This test compares the raw dataType with case, whereas mapTypeName lowercases first,
			// so only a lowercase datetime or date gets the UTC normalization block.
			if (attr.dataType.equals("datetime") || attr.dataType.equals("date"))
			{
				xml.append("                    <Interpretation>\r\n");
				xml.append("                      <NormalizeDateTime LobDateTimeMode=\"UTC\"/>\r\n");
				xml.append("                    </Interpretation>\r\n");
			}

			xml.append("                  </TypeDescriptor>\r\n");
			xml.append("                </Parameter>\r\n");
		}
	}

	// Writes one field descriptor per attribute for the return types of Create, ReadSpecific and
	// ReadAll. Date and datetime fields get a UTC interpretation and no IdentifierName or
	// ReadOnly, even when they are keys; other key fields get IdentifierName and ReadOnly="true".
	private void writeTypeDescriptors()
	{
		// Used for return type descriptors
		for (int i = 0; i < operation.attrs.size(); i++)
		{
			AttrInfo attr = (AttrInfo) operation.attrs.get(i);
			String typeName = mapTypeName(attr);

			if (attr.dataType.equals("datetime") || attr.dataType.equals("date"))
			{
				xml.append("                      <TypeDescriptor Name=\"").append(attr.name).append("\"").append(" DefaultDisplayName=\"").append(attr.name).append("\" TypeName=\"").append(typeName).append("\">\r\n");
				xml.append("                        <Interpretation>\r\n");
				xml.append("                          <NormalizeDateTime LobDateTimeMode=\"UTC\"/>\r\n");
				xml.append("                        </Interpretation>\r\n");
				xml.append("                      </TypeDescriptor>\r\n");
			}
			else
			{
				if (attr.isKey)
					xml.append("                      <TypeDescriptor Name=\"").append(attr.name).append("\" DefaultDisplayName=\"").append(attr.name).append("\" TypeName=\"").append(typeName).append("\" IdentifierName=\"").append(attr.name).append("\" ReadOnly=\"true\"").append(" ></TypeDescriptor>\r\n");
				else
					xml.append("                      <TypeDescriptor Name=\"").append(attr.name).append("\" DefaultDisplayName=\"").append(attr.name).append("\" TypeName=\"").append(typeName).append("\"></TypeDescriptor>\r\n");
			}
		}
	}

	// When the context has no output stream, the bytes are dropped but the buffer is still reset. Any write
	// failure is rethrown as an OperationException.
	private void flushResponse(RenderContext context) throws OperationException
	{
		try
		{
			byte[] bytes = ByteUtils.toBytes(xml.toString());
			if (context.getOutputStream() != null)
			{
				context.getOutputStream().write(bytes);
				context.getOutputStream().flush();
			}

			// The reset happens only after a successful write or a missing stream, so a second
			// flush does not resend earlier text.
			xml = new StringBuffer();
		}
		catch (Exception ex)
		{
			// Any exception, including one from the byte conversion, is wrapped here, with the
			// cause's message appended.
			throw new OperationException("rsb:console_repsonse", "Unable to write ect to the response." + "The write failed because of the following error." + CodedException.messageOf(ex));
		}
	}

	// Maps the attribute's data type, ignoring case, to a type name such as System.Int32;
	// unrecognized names become System.String. Nullable non-key columns get the Nullable wrapper,
	// except strings. For example, a nullable long gives System.Nullable`1[System.Int64], while a
	// key or a string stays bare.
	private String mapTypeName(AttrInfo attr)
	{
		String typeName = attr.dataType;

		// When isEmpty holds for the data type, it is returned as it is, without mapping.
		if (!RsbUtils.isEmpty(typeName))
		{
			typeName = typeName.toLowerCase();
			if (typeName.equals("int") || typeName.equals("integer"))
				typeName = "System.Int32";
			else if (typeName.equals("long"))
				typeName = "System.Int64";
			else if (typeName.equals("decimal"))
				typeName = "System.Decimal";
			else if (typeName.equals("boolean") || typeName.equals("bool"))
				typeName = "System.Boolean";
			else if (typeName.equals("double"))
				typeName = "System.Double";
			else if (typeName.equals("datetime") || typeName.equals("date"))
				typeName = "System.DateTime";
			else
				typeName = "System.String";
		}

		if (!attr.isKey && attr.nullable)
		{
			if (!typeName.equals("System.String"))
				typeName = "System.Nullable`1[" + typeName + "]";
		}

		return typeName;
	}

}
