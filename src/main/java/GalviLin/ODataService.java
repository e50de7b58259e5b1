/*
 * Serves OData-style requests from a script: execute reads the request path, query and body,
 * stores odata: values in the render context's data set, and then takes one of three routes. An
 * empty or root path gives a service document listing tables, actions and events. A path holding
 * $metadata, $swagger or $oas gives container metadata. Any other path runs the script behind one
 * resource, either to read data or to invoke an action or write. Resources come from
 * ds:operation/ds:name parameter pairs or, when no operation is given, from the resource's base
 * name plus '.rsd'. The chosen template name goes into ctx.flags.format and rows are emitted
 * through req.setOutput and pushRow. An access-log data set is filled throughout and attached to
 * the context attributes in a finally block on every outcome.
 */
package GalviLin;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Built-in operation whose getInfo text declares the inputs that execute reads; the static helpers
 * share state only through the render context, its data set and the request's output rows.
 */
public class ODataService extends BuiltinOperation {
  @Override
  public String getInfo() {
    // Names ending in '#' mark repeated, indexed inputs; the helpers read them with countParameter
    // and getParameterAt on the bare name, such as ds:operation and ds:name.
    return
      "<rsb:info desc='Sets the data model for the entities as EDM enabling ADO.NET data services operations (ODATA).'>"
        + "<ns prefix='rsb' name='http://www.quillon.example/ns?RsbOps/v2/'/>"
        + "<input name=odata:path desc='The request path info which is available from the Quillon engine automatically when used within a web-server. e.g. db.rsd/Customers(&apos;John&apos;). It is used to interpret the operation requested.' default=''/>"
        + "<input name=odata:query desc='The request query info which is available from the Quillon engine when used within a web-server.' default=''/>"
        + "<input name=odata:postdata desc='The request postdata info which is available from the Quillon engine when used within a web-server.' default=''/>"
        + "<input name=odata:select desc='The OData select parameter.' />"
        + "<input name=odata:filter desc='The OData filter parameter.'/>"
        + "<input name=odata:top desc='The OData top parameter.' />"
        + "<input name=odata:skip desc='The OData skip parameter.' />"
        + "<input name=ds:operation# desc='The name of a script or operation that should be modelled as a table.  If no operations are specified, all the scripts in the current folder will be exposed as tables.' default='' />"
        + "<input name=ds:name# desc='The name given to the table modelled by the operation specfified in operation. The names are required if operation is specified.' default='' />"
        + "<input name=ds:serverpagingsize desc='The number of results to return per page of data retrieved from OData server.' default='0'/>"
        + "<input name=ds:defaultformat desc='The default OData format.' default='JSON' values='JSON,Atom'/>"
        + "<input name=ds:defaultversion desc='The default OData version.' default='4.0' values='2.0,3.0,4.0'/>"
        + "<input name=ds:primarykeyfrombody desc='Get the primary key from post body' default='false'/>"
        + "<input name=ds:username desc=''/>"
        + "<input name=ds:httpforwardedheader desc=''/>"
        + "</rsb:info>";
  }

  @Override
  public void execute(Request req) throws RenderException {
    // The helpers below make the same cast to ServerRequest to reach the render context and the
    // indexed parameters.
    RenderContext ctx = ((ServerRequest) req).getRenderContext();
    // The access log and the odata: parameter store ds both come from ctx.getData(), so log fields
    // and odata: values are written to the same data.
    DataSet dsAccessLog = ctx.getData();
    // Status starts as FAILED and is switched to SUCCESS only at the end of each successful route,
    // so any throw leaves FAILED in the log.
    dsAccessLog.setValue("status", "FAILED");

    // Start time for the elapsed milliseconds written to the log in the finally block.
    long beginStamp = System.currentTimeMillis();

    try {
      DataSet ds = applySettings(ctx, req);

      // Copied first, so that $format and $skiptoken count below. Only query names starting with
      // "$" are copied, without the "$", e.g. "$top=5" sets odata:top to "5".
      if (!RsbUtils.isEmpty(req.getParam("odata:query"))) {
        String query = req.getParam("odata:query");
        Vector pnames = new Vector();
        Vector pvalues = new Vector();
        StringUtils.splitQuery(query, pnames, pvalues);
        ds.setValue("odata:query", query);
        for (int i = 0; i < pnames.size(); i++) {
          String pn = (String) pnames.get(i);
          String pv = (String) pvalues.get(i);
          if (pn.startsWith("$")) {
            ds.setValue("odata:" + pn.substring(1), pv);
          }
        }
      }

      // Defaults odata:restrictcolumns to true unless something set it already, for example a
      // $restrictcolumns query option; metadata requests later force it to false.
      if (ds.getValue("odata:restrictcolumns", false) == null)
        ds.setValue("odata:restrictcolumns", "true");

      // A non-blank $skiptoken means the client is fetching a later page, which is logged as
      // pageretrieved=true.
      dsAccessLog.setValue("pageretrieved", StringUtils.isBlank(ds.getValue("odata:skiptoken", false)) ? "false" : "true");
      // A missing data:httpmethod becomes an empty string, so method is never null below; an empty
      // method matches none of the GET or write checks.
      String method = StringUtils.valueOrDefault(ds.getValue("data:httpmethod", true), "");
      dsAccessLog.setValue("method", method.toUpperCase());

      // Outside a web request there is no current RequestHolder entry, and each use of httpContext
      // below is guarded by a null check.
      RequestInfo httpContext = RequestHolder.getCurrent() == null ? null : RequestHolder.getCurrent().getRequestInfo();
      if (httpContext != null) {
        String remoteip = httpContext.getRemoteAddr();
        // When ds:httpforwardedheader names a header, that header's last value replaces the socket
        // address as the logged remote IP; values [a, b] log b.
        if (!StringUtils.isBlank(req.getParam("ds:httpforwardedheader"))) {
          String[] headerValues = httpContext.getHeaderValues(req.getParam("ds:httpforwardedheader"));
          if (headerValues != null && headerValues.length > 0) {
            remoteip = headerValues[headerValues.length - 1];
          }
        }
        dsAccessLog.setValue("table", httpContext.getPathInfo());
        dsAccessLog.setValue("url", httpContext.getUrl());
        dsAccessLog.setValue("remoteip", remoteip);
        dsAccessLog.setValue("bytes", "" + RequestHolder.getCurrent().getResponse().getBytesSent());
      }

      // Format precedence, from lowest to highest, is ds:defaultformat, then the Accept header,
      // then $format. Only a default of 'json' (any case) starts as JSON; any other value starts
      // as Atom.
      boolean jsonResponse = RsbUtils.equalsIgnoreCaseNullSafe(req.getParam("ds:defaultformat"), "json");
      String accept = "";
      if (httpContext != null) {
        accept = StringUtils.valueOrDefault(httpContext.getHeader("accept"), "");
        if (!StringUtils.isBlank(accept)) {
          // Atom is tested first, so an Accept header that lists both types picks Atom.
          if (accept.contains("application/atom+xml")) {
            jsonResponse = false;
          } else if (accept.contains("application/json")) {
            jsonResponse = true;
          }
        }
      }

      // An explicit $format overrides the Accept header; any value other than json or atom, in any
      // case, throws instead of being ignored.
      String param = ds.getValue("odata:format", true);
      if (!RsbUtils.isEmpty(param)) {
        String lparam = param.toLowerCase();
        if (RsbUtils.equalsIgnoreCaseNullSafe(lparam, "atom")) {
          jsonResponse = false;
        } else if (RsbUtils.equalsIgnoreCaseNullSafe(lparam, "json")) {
          jsonResponse = true;
        } else {
          throw new RenderException("dataservices",
              "Invalid $format query option - the only acceptable values are \"json\" and \"atom\".");
        }
      }

      // The container name is taken from the title of the script element on top of the context's
      // element stack when that title is non-blank; the schema name is the container name plus
      // 'Schema'.
      String container = "QuillonDB";
      if (ctx.flags.elements.size() > 0) {
        ScriptElement se = (ScriptElement) ctx.flags.elements.peek();
        if (!StringUtils.isBlank(se.getInfo().title))
          container = se.getInfo().title;
      }

      // A non-empty odata:path input overrides any earlier odata:path value; the HTTP path info is
      // used only when neither gives a path.
      if (!RsbUtils.isEmpty(req.getParam("odata:path")))
        ds.setValue("odata:path", req.getParam("odata:path"));

      String path = ds.getValue("odata:path", true);
      if (RsbUtils.isEmpty(path) && httpContext != null)
        path = httpContext.getPathInfo();

      ds.setValue("odata:container", container);
      ds.setValue("odata:schema", container + "Schema");

      // An '@name' segment (an annotation) is removed together with the '/' before it, so
      // 'Orders/@x' becomes 'Orders'. Only the first such segment is looked for, and only text
      // preceded by '/' is removed.
      if (!RsbUtils.isEmpty(path)) {
        String annotationName = null;
        String[] pathInfoParts = splitPath(path);
        for (String pathInfoPart : pathInfoParts) {
          if (pathInfoPart.startsWith("@") && pathInfoPart.length() > 1) {
            annotationName = "/" + pathInfoPart;
            break;
          }
        }
        if (annotationName != null)
          path = path.replace(annotationName, "");
      }

      // The body is parsed into the context's _postdata data set, which invokeOperation later
      // merges into the script inputs. odata:postdata wins over json:postdata, and the last
      // argument is true only for the JSON body.
      if (!RsbUtils.isEmpty(req.getParam("odata:postdata"))) {
        RsbUtils.parsePostData(ctx, ctx.getDataSet("_postdata"), req.getParam("odata:postdata"), false);
      } else if (!RsbUtils.isEmpty(ctx.getData().getValue("json:postdata", false))) {
        // A JSON body's members are parsed there too (an action's inputs, as a form's fields are).
        RsbUtils.parsePostData(ctx, ctx.getDataSet("_postdata"), ctx.getData().getValue("json:postdata", false), true);
      }

      // An empty or root path is the service document: one row per table, action and event, using
      // the dsdefault template unless a format was chosen before this operation ran.
      if (StringUtils.isBlank(path) || path.equals("/")) {
        if (ctx.flags.format == null)
          ctx.flags.format = jsonResponse ? "dsdefault_json" : "dsdefault";
        TreeMap<String, String> tables = getTables(req);
        TreeMap<String, String> functions = getActions(req);
        TreeMap<String, String> events = getEvents(req);
        writeServiceEntries(req, tables, functions, events);
        dsAccessLog.setValue("status", "SUCCESS");
      } else {
        // resource is the first path segment without its key part. splitPath drops the quotes, so
        // "Customers('John')/Name" gives 'Customers(John)' and then 'Customers'. lpath serves only
        // the case-insensitive metadata checks.
        String resource = resolveResourceName(path);
        String lpath = RsbUtils.toLowerKey(path);

        String metadataTemplate = null;

        String aws = null;

        // $metadata anywhere in the path selects the EDM template, and $swagger or $oas select
        // those templates. A ver=2 or ver=3 query option then overrides the choice between swagger
        // and oas, and a true aws option sets a format variant.
        if (lpath.indexOf("$metadata") > -1) {
          metadataTemplate = "dsmetadata";
        } else if (lpath.indexOf("$swagger") > -1 || lpath.indexOf("$oas") > -1) {
          metadataTemplate = lpath.indexOf("$swagger") > -1 ? "swagger" : "oas";
          Vector qparams = new Vector();
          Vector qvalues = new Vector();
          StringUtils.splitQuery(ds.getValue("odata:query", true), qparams, qvalues);
          for (int i = 0; i < qparams.size(); i++) {
            if (RsbUtils.equalsIgnoreCaseNullSafe((String) qparams.get(i), "ver")) {
              if ("2".equals(qvalues.get(i))) {
                metadataTemplate = "swagger";
              } else if ("3".equals(qvalues.get(i))) {
                metadataTemplate = "oas";
              }
            } else if (RsbUtils.equalsIgnoreCaseNullSafe((String) qparams.get(i), "aws")) {
              if (StringUtils.toBooleanOrDefault((String) qvalues.get(i), false)) {
                aws = "aws";
              }
            }
          }
        }

        if (metadataTemplate != null) {
          // A format chosen before this operation ran is kept, and then the aws variant is not
          // applied either.
          if (ctx.flags.format == null) {
            ctx.flags.format = metadataTemplate;
            if (aws != null)
              ctx.flags.formatVariant = aws;
          }
          TreeMap tables;
          // A bare $metadata path and every Swagger or OAS request describe all tables, while
          // 'Orders/$metadata' describes only Orders. Tables come only from ds:operation entries,
          // so the list is empty when none are given.
          if (resource.equals("$metadata") || metadataTemplate.equals("swagger") || metadataTemplate.equals("oas")) {
            tables = getTables(req);
          } else {
            // resolveResourceFile throws when ds:operation is set and no ds:name matches the
            // resource.
            String resourcePath = resolveResourceFile(req, resource);
            tables = new TreeMap();
            tables.put(resource, resourcePath);
          }

          TreeMap functions = getActions(req);

          // Dont restrict columns in FULL Metadata.
          ds.setValue("odata:restrictcolumns", "false");
          // Actions are always listed in full, even when only one table is described.
          writeContainerEntries(req, container, tables, functions);
          dsAccessLog.setValue("status", "SUCCESS");

        } else {
          String resourcePath = resolveResourceFile(req, resource);
          dsAccessLog.setValue("table", resource);

          ResourceInfo ri = getResourceInfo(req, resourcePath);
          // A resource counts as an action only by its '.rsb' extension; for an action the
          // reported table is the resource name itself rather than ri.table.
          boolean isAction = RsbUtils.equalsIgnoreCaseNullSafe(".rsb", new FileSystem(null).getExtension(resourcePath));
          String resourcetable = isAction ? resource : ri.table;
          // Set DataSet DB
          dsAccessLog.setValue("database", ri.connection);

          // Four templates cover the action or table case crossed with JSON or Atom, again applied
          // only when no format was set before.
          if (ctx.flags.format == null) {
            if (jsonResponse)
              ctx.flags.format = isAction ? "odata_action_json" : "odata_json";
            else
              ctx.flags.format = isAction ? "odata_action" : "odata";
          }

          // Negative $top and $skip values are clamped to 0; a non-numeric value parses as 0 here
          // and is left unchanged.
          if (StringUtils.parseIntOr(ds.getValue("odata:top", false), 0) < 0) {
            ds.setValue("odata:top", "0");
          }

          if (StringUtils.parseIntOr(ds.getValue("odata:skip", false), 0) < 0) {
            ds.setValue("odata:skip", "0");
          }
          // These odata: values feed the template and the script: title is the resource name,
          // table is the action name or ri.table, tablepath is the script file, and navigation is
          // the full path.
          ds.setValue("odata:title", resource);
          ds.setValue("odata:connection", ri.connection);
          ds.setValue("odata:table", resourcetable);
          ds.setValue("odata:tablepath", resourcePath);
          ds.setValue("odata:navigation", path);
          DataSet pathArguments = new DataSet("pathinfo_item");
          // When parseArguments finds arguments in the path, the request targets single items and
          // odata:key# receives the names of the matching key columns.
          if (RsbUtils.parseArguments(path, pathArguments)) {
            ds.setValue("odata:itemquery", "true");
            if (ri.columns.size() > 0) {
              Vector argNames = pathArguments.listNames("*", false);
              for (int ii = 0; ii < argNames.size(); ii++) {
                String a = (String) argNames.get(ii);

                // Default value without name, so we take the primary key name
                if (a.equals("_defaultVALUE")) {
                  // An unnamed value maps to the first key column of the resource; the outer loop
                  // then stops, so no later argument is matched.
                  for (int i = 0; i < ri.columns.size(); i++) {
                    ColumnDefinition c = (ColumnDefinition) ri.columns.get(i);
                    if (c != null && c.isKey) {
                      ds.setValue("odata:key#", c.name);
                      break;
                    }
                  }
                  break;
                }

                // A named argument is matched to a column through findColumn with true as its
                // second argument, and a matched column's name is set as odata:key#.
                ColumnDefinition c = ri.findColumn(a, true);
                if (c != null)
                  ds.setValue("odata:key#", c.name);
              }
            }
          } else {
            ds.setValue("odata:itemquery", "false");
          }
          ds.setValue("odata:username", req.getParam("ds:username"));

          if (isAction) {
            // Actions need POST unless odata:wsdl is set; any other method, including an empty
            // one, is rejected before the script runs.
            if (method != null && !method.equalsIgnoreCase("post") && StringUtils.isBlank(ds.getValue("odata:wsdl", true)))
              throw new RenderException("Wrong HTTP method", "To invoke an action, you must make a POST request.");
            invokeOperation(ctx, ds, resourcePath, null);
          } else {
            // A non-blank odata:sharepoint sends the request to invokeSharePoint, whatever the
            // HTTP method is.
            String splink = ds.getValue("odata:sharepoint", true);
            if (!StringUtils.isBlank(splink)) {
              invokeSharePoint(ctx, ds, resourcePath);
            } else {
              // GET reads through writeResponse, and only GET passes the server paging size. POST,
              // DELETE, PUT, MERGE and PATCH all go to invokeOperation, which hands ds, including
              // data:httpmethod, to the script.
              if (RsbUtils.equalsIgnoreCaseNullSafe(method, "get")) {
                ds.setValue("odata:serverpagingsize", req.getParam("ds:serverpagingsize"));
                writeResponse(ctx, ds, resourcePath, path, ri, jsonResponse);
              } else if (RsbUtils.equalsIgnoreCaseNullSafe(method, "post")
                  || RsbUtils.equalsIgnoreCaseNullSafe(method, "delete")
                  || RsbUtils.equalsIgnoreCaseNullSafe(method, "put")
                  || RsbUtils.equalsIgnoreCaseNullSafe(method, "merge")
                  || RsbUtils.equalsIgnoreCaseNullSafe(method, "patch")) {
                invokeOperation(ctx, ds, resourcePath, null);
              } else {
                throw new RenderException("dataservices", "This http method is not supported or allowed.");
              }
            }
          }
          dsAccessLog.setValue("status", "SUCCESS");
        }
      }
    } catch (Exception ex) {
      // The full stack trace is logged. A RenderException is rethrown unchanged and any other
      // exception is wrapped, so callers see only RenderException.
      dsAccessLog.setValue("error", CodedException.stackTraceToString(ex));
      if (ex instanceof RenderException) {
        throw (RenderException) ex;
      } else {
        throw new RenderException("DataService", CodedException.stackTraceToString(ex), ex);
      }
    } finally {
      try {
        dsAccessLog.setValue("time", "" + (System.currentTimeMillis() - beginStamp));
        dsAccessLog.setValue("timestamp", RsbUtils.currentTimestamp());
        String user = req.getParam("ds:username");
        String portid = req.getParam("ds:portid");
        if (!StringUtils.isBlank(portid))
          user = portid + "\\" + user;
        dsAccessLog.setValue("user", user);

        ctx.attributes.put("appSetAPIRequestLogs", new DataWrapper((DataNode) dsAccessLog));
      } catch (RenderException ex) {
        // An exception thrown from this finally block replaces any exception still propagating
        // from the try block.
        throw new RenderException("LogAccessRequest", CodedException.stackTraceToString(ex), ex);
      }
    }
  }

  private static void invokeSharePoint(RenderContext ctx, DataSet params, String resourcePath) throws RenderException {
    ctx.flags.format = "sharepoint";
    DataSet header = ctx.findItem("_input");
    DataSet ds = new DataNode();
    if (header != null) {
      ds.copyFrom(header.select("ds:*", true), false);
    }
    ds.setValue("@info", "true");
    ctx.execute(resourcePath, ds, (RowSink) null, (DataSet) null, params);
  }

  /**
   * Tables are the ds:operation entries whose extension is '.rsd'; actions use '.rsb' and events
   * use '.rse'.
   */
  private static TreeMap<String, String> getTables(Request req) throws RenderException {
    return getOperationsByExtension(req, "rsd");
  }

  private static TreeMap<String, String> getActions(Request req) throws RenderException {
    return getOperationsByExtension(req, "rsb");
  }

  private static TreeMap<String, String> getEvents(Request req) throws RenderException {
    return getOperationsByExtension(req, "rse");
  }

  /**
   * Maps each ds:name to its ds:operation path for operations whose extension matches
   * case-insensitively; operation 'orders.RSD' named 'Orders' gives Orders -> orders.RSD for
   * 'rsd'. With no operations the map is empty. The TreeMap sorts names, and a duplicate name
   * keeps the later path.
   */
  private static TreeMap<String, String> getOperationsByExtension(Request req, String extension) throws RenderException {
    TreeMap<String, String> resources = new TreeMap<String, String>();
    int ops = ((ServerRequest) req).countParameter("ds:operation");
    int names = ((ServerRequest) req).countParameter("ds:name");
    // Operation and name counts are compared only when some operations are given; names without
    // any operations pass this check.
    if (ops != 0 && ops != names) {
      throw new RenderException("rsb:dataservice", "If you choose to select operations to be modelled as tables or functions, you must also provide names for them.");
    }
    if (ops > 0) {
      for (int i = 0; i < ops; i++) {
        String val = ((ServerRequest) req).getParameterAt("ds:operation", i);
        if (new FileSystem(null).getExtension(val).equalsIgnoreCase("." + extension))
          resources.put(((ServerRequest) req).getParameterAt("ds:name", i), val);
      }
    }
    return resources;
  }

  /**
   * Returns the first path segment, cut at '(' when the segment also contains ')'. A blank path is
   * returned as is, and so is a path that splits into no segments, such as '/'.
   */
  private static String resolveResourceName(String path) throws RenderException {
    String resource = null;
    // Get Table Name
    String[] pathInfoParts = splitPath(path);

    if (pathInfoParts != null && pathInfoParts.length > 0)
      resource = pathInfoParts[0];
    else
      resource = path;

    if (StringUtils.isBlank(resource))
      return resource;

    int openParen = resource.indexOf('(');
    int closeParen = resource.indexOf(')');
    if (openParen >= 0 && closeParen >= 0)
      resource = resource.substring(0, openParen);
    return resource;
  }

  /**
   * Emits one output row per table, then per action, then per event, each group in name order.
   * Each table row also gets odata:type and kind from getResourceInfo, which reads its script.
   * Errors keep only their message. Events get '.rse' appended to odata:name but not to odata:url.
   */
  private static void writeServiceEntries(Request req, TreeMap tables, TreeMap functions, TreeMap events) throws RenderException {

    Iterator i = tables.keySet().iterator();
    while (i.hasNext()) {
      final String table = (String) i.next();
      final String path = (String) tables.get(table);
      try {
        req.setOutput("odata:name", table);
        req.setOutput("odata:url", table);
        getResourceInfo(req, path);
        req.pushRow();
      } catch (RenderException ex) {
        throw new RenderException("rsb:dataservices", ex.getMessage());
      }
    }

    Iterator f = functions.keySet().iterator();
    while (f.hasNext()) {
      String function = (String) f.next();
      try {
        // write function
        req.setOutput("odata:name", function);
        req.setOutput("odata:kind", "FunctionImport");
        req.setOutput("odata:url", function);
        req.pushRow();
      } catch (RenderException ex) {
        throw new RenderException("rsb:dataservices", ex.getMessage());
      }
    }

    Iterator e = events.keySet().iterator();
    while (e.hasNext()) {
      String event = (String) e.next();
      try {
        // write event
        req.setOutput("odata:name", event + ".rse");
        req.setOutput("odata:kind", "Event");
        req.setOutput("odata:url", event);
        req.pushRow();
      } catch (RenderException ex) {
        throw new RenderException("rsb:dataservices", ex.getMessage());
      }
    }
  }

  /**
   * Emits one row per table with indexed column outputs, then one row per action with indexed
   * parameter outputs; parameters whose index is below inputCount are inputs and the rest are
   * outputs.
   */
  private static void writeContainerEntries(Request req, String container, TreeMap tables, TreeMap functions) throws RenderException {
    // Enumerate the tables in the data source.
    Iterator i = tables.keySet().iterator();
    while (i.hasNext()) {
      String table = (String) i.next();
      String path = (String) tables.get(table);
      ResourceInfo ri = getResourceInfo(req, path);
      req.setOutput("odata:container", container);
      req.setOutput("odata:table", table);
      req.setOutput("odata:methods", ri.methods);

      for (int ii = 0; ii < ri.columns.size(); ii++) {
        ColumnDefinition c = (ColumnDefinition) ri.columns.get(ii);
        // A non-blank alias wins over the column name, and null fields are written as empty
        // strings.
        req.setOutput("odata:cname#", StringUtils.valueOrDefault(StringUtils.isBlank(c.alias) ? c.name : c.alias, ""));
        req.setOutput("odata:cdescription#", StringUtils.valueOrDefault(c.description, ""));
        req.setOutput("odata:cdatatype#", StringUtils.valueOrDefault(c.dataType, ""));
        req.setOutput("odata:csize#", StringUtils.valueOrDefault(c.columnSize, ""));
        req.setOutput("odata:iskey#", "" + c.isKey);
        req.setOutput("odata:isnullable#", "" + c.nullable);
        req.setOutput("odata:relationships#", StringUtils.valueOrDefault(c.relationships, ""));
      }
      req.pushRow();
    }

    // Enumerate the functions in our container.
    Iterator f = functions.keySet().iterator();
    while (f.hasNext()) {
      String name = (String) f.next();
      String path = (String) functions.get(name);
      // Actions are read with ResourceInfo directly rather than getResourceInfo, so no table or
      // singleton kind is set for them; odata:type is set to action below.
      ResourceInfo ri = new ResourceInfo(((ServerRequest) req).getRenderContext(), path);
      req.setOutput("odata:container", container);
      req.setOutput("odata:action", name);
      req.setOutput("odata:description", ri.description);
      for (int ii = 0; ii < ri.parameters.size(); ii++) {
        ColumnDefinition p = (ColumnDefinition) ri.parameters.elementAt(ii);
        req.setOutput("odata:pname#", StringUtils.valueOrDefault(p.name, ""));
        req.setOutput("odata:pdescription#", StringUtils.valueOrDefault(p.description, ""));
        req.setOutput("odata:prequired#", "" + p.required);
        req.setOutput("odata:pmode#", ii < ri.inputCount ? "input" : "output");
        req.setOutput("odata:pdefault#", StringUtils.valueOrDefault(p.defaultValue, ""));
      }
      req.setOutput("odata:type", "action");
      req.pushRow();
    }
  }

  /**
   * Reads a script's resource info and sets odata:type and odata:kind on the current output row. A
   * type containing 'singleton' in any case also appends FormatAsEntry to the render flags.
   */
  private static ResourceInfo getResourceInfo(Request req, String resourcePath) throws RenderException {
    ResourceInfo ri = new ResourceInfo(((ServerRequest) req).getRenderContext(), resourcePath);
    if (ri.type != null && ri.type.toLowerCase().contains("singleton")) {
      req.setOutput("odata:type", "singleton");
      req.setOutput("odata:kind", "Singleton");
      RsbUtils.appendLine("FormatAsEntry", ((ServerRequest) req).getRenderContext().flags);
    } else {
      req.setOutput("odata:type", "table");
      req.setOutput("odata:kind", "EntitySet");
    }
    return ri;
  }

  private static void invokeOperation(RenderContext ctx, DataSet ds, String resourcePath, ValueLoader rc) throws RenderException {
    DataSet postdata, header;
    postdata = ctx.findItem("_postdata");
    header = ctx.findItem("_input");
    DataSet scriptInputs = new DataNode();
    if (header != null) {
      scriptInputs.copyFrom(header.select("ds:*", true), false);
    }
    if (postdata != null) {
      scriptInputs.copyFrom(postdata, true);
    }
    if (!StringUtils.isBlank(ds.getValue("odata:wsdl", true)))
      scriptInputs.setValue("@wsdl", "true");
    if (ctx.findOperation("op:" + resourcePath) != null)
      ctx.executeOperation((Operation) ctx.findOperation("op:" + resourcePath), scriptInputs, (rc == null ? null : new CallbackAdapter(rc)), null, ds);
    else
      ctx.execute(resourcePath, scriptInputs, (rc == null ? null : new CallbackAdapter(rc)), null, ds);
  }

  /**
   * Handles GET. For 'Table/$count' or 'Table(key)/Prop', optionally followed by '/$value', it
   * sets the format to 'null', lets a PropertyValueReader capture one value while the script runs,
   * and writes that value itself. Any other path renders through the chosen template.
   */
  private static void writeResponse(RenderContext ctx, DataSet ds, String resourcePath, String path, ResourceInfo ri, boolean jsonResponse) throws RenderException {
    final String countSegment = "$count";
    final String valueSegment = "$value";
    PropertyValueReader resolve = null;
    boolean isVal = false;
    while (!StringUtils.isBlank(path) && path.endsWith("/"))
      path = path.substring(0, path.length() - 1);
    String[] pathInfoParts = splitPath(path);
    if (null != pathInfoParts && pathInfoParts.length > 1) {
      // $count in any case asks for a raw count: the reader's key is 'count' and odata:countonly
      // is set for the script.
      if (RsbUtils.equalsIgnoreCaseNullSafe(pathInfoParts[1], countSegment)) {
        ctx.flags.format = "null";
        ds.setValue("odata:countonly", "true");
        resolve = new PropertyValueReader();
        resolve.key = "count";
        isVal = true;
      } else {
        // Any other second segment is taken as a property name and becomes odata:select and the
        // reader's key; a third segment of $value asks for the raw value instead of an envelope.
        ctx.flags.format = "null";
        ds.setValue("odata:select", pathInfoParts[1]);
        resolve = new PropertyValueReader();
        resolve.key = pathInfoParts[1];
        if (pathInfoParts.length > 2) {
          if (RsbUtils.equalsIgnoreCaseNullSafe(pathInfoParts[2], valueSegment)) {
            isVal = true;
          }
        }
      }
    }
    try {
      invokeOperation(ctx, ds, resourcePath, resolve);
    } finally {
      // Runs even if the call threw. A property or count that produced no value ends as 404 (in a
      // web request; outside one there is no response to set).
      if (resolve != null && resolve.value == null && RequestHolder.getCurrent() != null)
        RequestHolder.getCurrent().getResponse().setStatus(404);
    }
    try {
      // Nothing is written when there is no reader, no output stream or an empty value. Only a
      // null value has already produced the 404 above; an empty string yields neither 404 nor
      // output.
      if (resolve != null && ctx.getOutputStream() != null) {
        if (!RsbUtils.isEmpty(resolve.value)) {
          // Raw results ($count, $value) are written as bytes with no envelope.
          if (isVal) {
            ctx.getOutputStream().write(ByteUtils.toBytes(resolve.value));
            ctx.getOutputStream().flush();
          } else {
            // A property read needs a single entity, so a blank odata:key answers 404 with an
            // error naming the table.
            if (StringUtils.isBlank(ctx.getData().getValue("odata:key", true))) {
              RequestHolder.getCurrent().getResponse().setStatus(404);
              String resourceTable = ctx.getData().getValue("odata:table", true);
              String ex = StringUtils.formatMessage("The request URI is not valid. Since the segment '{0}' refers to a collection, this must be the last segment in the request URI or it must be followed by an function or action that can be bound to it otherwise all intermediate segments must refer to a single resource.", new String[]{resourceTable});
              throw new RenderException("rsb:dataservices", ex);
            } else {
              String responseType = "string";
              String propertyKey = resolve.key;
              String value = resolve.value;
              ColumnDefinition ci = ri.findColumn(propertyKey, true);
              if (ci != null) {
                responseType = ci.dataType;
              }
              // The column's data type, or string when the property is not a known column, picks
              // the EDM type; 'integer' gives Edm.Int32.
              String edmType = toEdmType(responseType);
              String defaultVersion = ctx.getData().getValue("odata:defaultversion", true);
              String metaurl = buildMetadataUrl(defaultVersion, ctx.getData().getValue("odata:title", true));
              String payload = "";
              StringBuilder strb = new StringBuilder();
              // JSON envelopes depend on the version. 4.0 writes {"@odata.context":url,"value":v},
              // 3.0 appends the EDM type to the metadata url, and any other version uses the
              // property name as the key. XML is written only for 2.0 and 3.0, 4.0 answers 415,
              // and any other version writes an empty payload.
              if (jsonResponse) {
                if (defaultVersion.equals("4.0")) {
                  strb.append("{" + "\"@odata.context\":" + "\"").append(escapeJson(metaurl)).append("\"" + "," + "\"value\":" + "\"").append(escapeJson(value)).append("\"" + "}");
                } else if (defaultVersion.equals("3.0")) {
                  strb.append("{" + "\"odata.metadata\":" + "\"").append(escapeJson(metaurl)).append(edmType).append("\"" + "," + "\"value\":" + "\"").append(escapeJson(value)).append("\"" + "}");
                } else {
                  // Other versions: the key and value alone
                  strb.append("{\"").append(escapeJson(propertyKey)).append("\":\"").append(escapeJson(value)).append("\"}");
                }
              } else {
                if (defaultVersion.equals("3.0") || defaultVersion.equals("2.0")) {
                  strb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                  strb.append("<d:").append(escapeXml(propertyKey))
                      .append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"");
                  strb.append(" m:type=\"").append(edmType)
                      .append("\">").append(escapeXml(value)).append("</d:").append(escapeXml(propertyKey)).append(">");
                } else if (defaultVersion.equals("4.0")) {
                  RequestHolder.getCurrent().getResponse().setStatus(415);
                  throw new RenderException("UnsupportedMediaType",
                      "A supported MIME type could not be found that matches the acceptable MIME types for the request.");
                }
              }
              payload = strb.toString();
              ctx.getOutputStream().write(ByteUtils.toBytes(payload));
              ctx.getOutputStream().flush();
            }
          }
        }
      }
    } catch (Exception ex) {
      // Every failure in this block, including the 404 and 415 errors above, is rewrapped with its
      // stack trace as the message.
      throw new RenderException("rsb:dataservices", CodedException.stackTraceToString(ex));
    }
  }

  /**
   * Escapes the five XML special characters; null stays null.
   */
  private static String escapeXml(String s) {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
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

  private static String escapeJson(String s) {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
            sb.append(String.format("\\u%04x", (int) c));
          else
            sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * In a web request the base is the request URL cut just after '.rsc' plus '/', so
   * 'X/api.rsc/Orders' gives 'X/api.rsc/', and the path is the request path info. Only 4.0 appends
   * that path, without its leading slash, after '$metadata#'. Outside a web request the base is
   * empty and resourcePath is used.
   */
  private static String buildMetadataUrl(String defaultVersion, String resourcePath) {
    RequestInfo httpContext = RequestHolder.getCurrent() == null ? null : RequestHolder.getCurrent().getRequestInfo();
    String serverBaseUrl = "";
    String path = resourcePath;
    if (null != httpContext) {
      serverBaseUrl = httpContext.getUrl();
      path = httpContext.getPathInfo();
    }
    int suffix = serverBaseUrl.indexOf(".rsc");
    if (suffix > -1) {
      serverBaseUrl = serverBaseUrl.substring(0, (suffix + 4)) + "/";
    }
    String metaurl = serverBaseUrl + "$metadata#";
    if (defaultVersion != null && defaultVersion.equals("4.0")) {
      if (path.startsWith("/"))
        metaurl = metaurl + path.substring(1);
      else
        metaurl = metaurl + path;
    }
    return metaurl;
  }

  /**
   * Maps a resource name to its script. With ds:operation given, the first ds:name equal to the
   * name, ignoring case and with '[' and ']' removed, wins, and an unmatched name throws.
   * Otherwise the name's base name plus '.rsd' is used. A blank name gives an empty path.
   */
  private static String resolveResourceFile(Request req, String resource) throws RenderException {
    if (StringUtils.isBlank(resource))
      return "";

    // Since we can have path names with '[' or ']'
    String cleanName = resource.replace("[", "").replace("]", "");

    int ops = ((ServerRequest) req).countParameter("ds:operation");
    if (ops > 0) {
      for (int i = 0; i < ops; i++) {
        String val = ((ServerRequest) req).getParameterAt("ds:name", i);
        if (StringUtils.isBlank(val))
          continue;
        if (cleanName.equalsIgnoreCase(val))
          return ((ServerRequest) req).getParameterAt("ds:operation", i);
      }
      throw new RenderException("DataServices", "Resource not found for the segment '" + resource + "'");
    } else {
      return StringUtils.baseName(resource) + ".rsd";
    }
  }

  /**
   * Maps a type name, in any case, to an EDM type; both date and datetime give Edm.DateTime, and
   * null or unknown names fall back to Edm.String.
   */
  private static String toEdmType(String type) {
    if (type == null)
      return "Edm.String";
    String value = type.toLowerCase();
    if (value.equals("string"))
      return "Edm.String";
    else if (value.equals("datetime") || value.equals("date"))
      return "Edm.DateTime";
    else if (value.equals("int") || value.equals("integer"))
      return "Edm.Int32";
    else if (value.equals("bool") || value.equals("boolean"))
      return "Edm.Boolean";
    else if (value.equals("double"))
      return "Edm.Double";
    else if (value.equals("decimal"))
      return "Edm.Decimal";
    else if (value.equals("binary") || value.equals("base64binary") || value.equals("hexbinary"))
      return "Edm.Binary";
    else
      return "Edm.String";
  }

  /**
   * Copies each non-blank ds: setting to its odata: name on the context data set, for example
   * ds:serverbaseurl to odata:link; a blank setting leaves any existing value in place.
   */
  private static DataSet applySettings(RenderContext ctx, Request request) throws RenderException {
    DataSet ds = ctx.getData();
    if (!StringUtils.isBlank(request.getParam("ds:defaultversion")))
      ds.setValue("odata:defaultversion", request.getParam("ds:defaultversion"));
    if (!StringUtils.isBlank(request.getParam("ds:datetimeformat")))
      ds.setValue("odata:datetimeformat", request.getParam("ds:datetimeformat"));
    if (!StringUtils.isBlank(request.getParam("ds:appname")))
      ds.setValue("odata:appname", request.getParam("ds:appname"));
    if (!StringUtils.isBlank(request.getParam("ds:serverbaseurl")))
      ds.setValue("odata:link", request.getParam("ds:serverbaseurl"));
    if (!StringUtils.isBlank(request.getParam("ds:atomdisablersbinfo")))
      ds.setValue("odata:atomdisablersbinfo", request.getParam("ds:atomdisablersbinfo"));
    if (!StringUtils.isBlank((String) request.getParam("ds:isfreelicense")))
      ds.setValue("odata:isfreelicense", request.getParam("ds:isfreelicense"));
    return ds;
  }

  /**
   * Splits on '/' outside quotes, trims each segment and drops blank ones. Quote characters are
   * removed and the text between them is kept whole, so "a/'b/c'/d" gives [a, b/c, d]. An unclosed
   * quote takes the rest of the string, and blank input gives an empty array.
   */
  private static String[] splitPath(String pathInfo) {
    if (!StringUtils.isBlank(pathInfo)) {
      Vector paths = new Vector();
      int state = 0;
      StringBuilder buffer = new StringBuilder();
      // Character.UNASSIGNED (0) marks that no quote is open.
      char delim = Character.UNASSIGNED;
      for (int i = 0; i < pathInfo.length(); i++) {
        char c = pathInfo.charAt(i);
        if (state != 0) {
          // Delimited mode, copy everything up to the closing delimiter
          if (c == delim) {
            // Stop Delimited Mode
            state = 0;
            delim = Character.UNASSIGNED;
          } else {
            buffer.append(c);
          }
        } else {
          // Not delimited, '/' separates segments
          if (c == '"' || c == '\'') {
            // We have found a quote or double quote
            delim = c;  // We now have a delim we want to look for, then go to delimmited mode
            state = 1;
          } else if (c == '/') {
            String path = buffer.toString().trim();
            buffer = new StringBuilder();
            if (!StringUtils.isBlank(path))
              paths.add(path);
          } else {
            buffer.append(c);
          }
        }
      }
      if (buffer.length() > 0) {
        String path = buffer.toString().trim();
        if (!StringUtils.isBlank(path))
          paths.add(path);
      }
      return (String[]) paths.toArray(new String[paths.size()]);
    }
    return new String[0];
  }
}
