/*
 * Builds a Swagger 2.0 JSON description, or an OpenAPI 3.0 one when isOpenApi is overridden to
 * return true, in two passes over shared state. Each writeItem call turns one metadata row into a
 * schema fragment, appended to schemas, and path entries, appended to paths through addPath. end
 * then wraps both buffers into one JSON document in the inherited buffer, adding a title and
 * server details taken from the service root, and flushes it. Fragments are joined by writing a
 * comma before each one unless the target buffer is still empty. So writeItem must run for every
 * row before end is called.
 */
package GalviLin;

import java.util.Vector;

/**
 * Writes the service description as Swagger 2.0 JSON (format swagger) from the metadata rows of
 * the service (one per table: odata:table, odata:methods and the odata:cname, odata:cdatatype,
 * odata:iskey lists; one per action: odata:action, odata:pname, odata:pmode). A table has the
 * paths /Table and /Table({key}) for the methods it declares (all when it declares none), an
 * action the path /Action for POST.
 */
public class SwaggerRenderer extends AbstractODataWriter {
  /**
   * Comma-joined "path":{operations} members gathered over all rows; end places them inside the
   * paths object.
   */
  private StringBuffer paths = new StringBuffer();
  /**
   * Comma-joined "name":{schema} members; end places them under definitions (Swagger) or
   * components.schemas (OpenAPI).
   */
  private StringBuffer schemas = new StringBuffer();

  public void writeItem(RenderContext context, DataSet item) {
    if ("action".equals(item.getValue("odata:type", false))) {
      String action = item.getValue("odata:action", false);
      StringBuffer props = new StringBuffer();
      StringBuffer outputs = new StringBuffer();
      Vector names = values(item, "odata:pname");
      for (int i = 0; i < names.size(); i++) {
        String mode = (String) values(item, "odata:pmode").elementAt(i);
        // Parameters of mode input become properties of <action>Input and those of mode output
        // become properties of <action>Output; any other mode is left out of both. The mode is
        // read at the same index i, so the pmode list is matched to the pname list by position.
        StringBuffer to = "input".equalsIgnoreCase(mode) ? props : "output".equalsIgnoreCase(mode) ? outputs : null;
        if (to != null) {
          to.append(to.length() == 0 ? "" : ",").append(jsonString((String) names.elementAt(i))).append(":{\"type\":\"string\"}");
        }
      }
      schemas.append(schemas.length() == 0 ? "" : ",").append(jsonString(action + "Input")).append(":{\"type\":\"object\",\"properties\":{").append(props).append("}}");
      // The answer is the action's output parameters, the type $metadata names <action>Output.
      schemas.append(",").append(jsonString(action + "Output")).append(":{\"type\":\"object\",\"properties\":{").append(outputs).append("}}");
      // An action gets a single POST path whose body is its Input schema and whose answer is its
      // Output schema.
      addPath("/" + action, operation("post", action + "Output", "Invokes the action " + action + ".", action + "Input", false, null));
      return;
    }
    String table = item.getValue("odata:table", false);
    // An empty or missing methods value offers every verb (see declares).
    String methods = StringUtils.valueOrDefault(item.getValue("odata:methods", false), "").toLowerCase();
    Vector names = values(item, "odata:cname");
    Vector types = values(item, "odata:cdatatype");
    Vector keys = values(item, "odata:iskey");
    StringBuffer props = new StringBuffer();
    String key = null;
    for (int i = 0; i < names.size(); i++) {
      String name = (String) names.elementAt(i);
      props.append(i == 0 ? "" : ",").append(jsonString(name)).append(":").append(typeOf((String) types.elementAt(i)));
      // Only the first column flagged true becomes the key; later key columns still become
      // properties but get no path parameter.
      if (key == null && "true".equalsIgnoreCase((String) keys.elementAt(i))) {
        key = name;
      }
    }
    schemas.append(schemas.length() == 0 ? "" : ",").append(jsonString(table)).append(":{\"type\":\"object\",\"properties\":{").append(props).append("}}");
    StringBuffer set = new StringBuffer();
    // The collection path gets GET, which answers with a list of the table schema and takes the
    // query options, and POST, which takes the table as its body.
    if (declares(methods, "get")) set.append(operation("get", table, "Lists " + table + ".", null, true, null));
    if (declares(methods, "post")) set.append(set.length() == 0 ? "" : ",").append(operation("post", table, "Creates an entry of " + table + ".", table, false, null));
    addPath("/" + table, set.toString());
    // Without a key column no /Table({key}) path is written.
    if (key != null) {
      StringBuffer one = new StringBuffer();
      String[] verbs = { "get", "put", "patch", "delete" };
      for (int i = 0; i < verbs.length; i++) {
        // PATCH is also offered when the methods name merge. PUT and PATCH (the verbs starting
        // with p) take the table as their body; GET and DELETE take none.
        if (declares(methods, verbs[i]) || verbs[i].equals("patch") && declares(methods, "merge")) {
          one.append(one.length() == 0 ? "" : ",").append(operation(verbs[i], table, verbs[i].toUpperCase() + " one entry of " + table + ".",
              verbs[i].startsWith("p") ? table : null, false, key));
        }
      }
      // For example, table Orders keyed by id gives the path "/Orders({id})".
      addPath("/" + table + "({" + key + "})", one.toString());
    }
  }

  public void end(RenderContext context) {
    String root = serviceRoot(context.getData());
    String title = jsonString(StringUtils.valueOrDefault(containerName, "DefaultContainer"));
    if (isOpenApi()) {
      buffer.append("{\"openapi\":\"3.0.0\",\"info\":{\"title\":").append(title).append(",\"version\":\"1.0\"}");
      buffer.append(",\"servers\":[{\"url\":").append(jsonString(root)).append("}]");
      buffer.append(",\"paths\":{").append(paths).append("},\"components\":{\"schemas\":{").append(schemas).append("}}}");
    } else {
      buffer.append("{\"swagger\":\"2.0\",\"info\":{\"title\":").append(title).append(",\"version\":\"1.0\"}");
      int host = root.indexOf("://");
      if (host > -1) {
        int path = root.indexOf('/', host + 3);
        buffer.append(",\"schemes\":[").append(jsonString(root.substring(0, host))).append("],\"host\":").append(jsonString(root.substring(host + 3, path)));
        buffer.append(",\"basePath\":").append(jsonString(root.substring(path, root.length() - 1)));
      }
      buffer.append(",\"consumes\":[\"application/json\"],\"produces\":[\"application/json\"]");
      buffer.append(",\"paths\":{").append(paths).append("},\"definitions\":{").append(schemas).append("}}");
    }
    flushResponse(context);
  }

  /**
   * Whether the description is written as OpenAPI 3 rather than Swagger 2.
   */
  protected boolean isOpenApi() {
    // Overriding this to return true switches end and operation to the OpenAPI 3 layout.
    return false;
  }

  /**
   * One operation: its body is the named schema, its answer the schema (a list of it with
   * list), a key parameter when key is set.
   */
  private String operation(String verb, String schema, String summary, String body, boolean list, String key) {
    // The $ref prefix follows the layout, matching where end places the schemas.
    String ref = jsonString((isOpenApi() ? "#/components/schemas/" : "#/definitions/") + schema);
    String result = list ? "{\"type\":\"array\",\"items\":{\"$ref\":" + ref + "}}" : "{\"$ref\":" + ref + "}";
    StringBuffer op = new StringBuffer(jsonString(verb)).append(":{\"summary\":").append(jsonString(summary));
    op.append(",\"parameters\":[");
    // The parameters array is joined by hand: the key parameter comes first, and each later entry
    // gets a leading comma unless nothing precedes it.
    if (key != null) {
      op.append("{\"name\":").append(jsonString(key)).append(",\"in\":\"path\",\"required\":true,").append(isOpenApi() ? "\"schema\":{\"type\":\"string\"}" : "\"type\":\"string\"").append("}");
    }
    if (list) {
      String[] options = { "$top", "$skip", "$filter", "$select" };
      for (int i = 0; i < options.length; i++) {
        op.append(i == 0 && key == null ? "" : ",").append("{\"name\":").append(jsonString(options[i])).append(",\"in\":\"query\",").append(isOpenApi() ? "\"schema\":{\"type\":\"string\"}" : "\"type\":\"string\"").append("}");
      }
    }
    // Swagger 2 passes the body as an in:body parameter; OpenAPI 3 passes it as requestBody after
    // the parameters array.
    if (body != null && !isOpenApi()) {
      op.append(key == null && !list ? "" : ",").append("{\"name\":\"body\",\"in\":\"body\",\"schema\":{\"$ref\":").append(jsonString("#/definitions/" + body)).append("}}");
    }
    op.append("]");
    if (body != null && isOpenApi()) {
      op.append(",\"requestBody\":{\"content\":{\"application/json\":{\"schema\":{\"$ref\":").append(jsonString("#/components/schemas/" + body)).append("}}}}");
    }
    op.append(",\"responses\":{\"200\":{\"description\":\"OK\",").append(isOpenApi() ? "\"content\":{\"application/json\":{\"schema\":" + result + "}}" : "\"schema\":" + result).append("}}}");
    return op.toString();
  }

  private void addPath(String path, String operations) {
    // A path whose declared methods leave no operation gets no empty entry.
    if (operations.length() > 0) {
      paths.append(paths.length() == 0 ? "" : ",").append(jsonString(path)).append(":{").append(operations).append("}");
    }
  }

  private static boolean declares(String methods, String verb) {
    // A substring test on the lower-cased methods text: "get,post" declares get and post, and a
    // blank value declares every verb.
    return methods.trim().length() == 0 || methods.indexOf(verb) != -1;
  }

  private static Vector values(DataSet item, String name) {
    // A missing list reads as empty, so an item without columns or parameters gives an empty
    // object schema.
    Vector v = item.getValues(name, false);
    return v == null ? new Vector() : v;
  }

  /**
   * The JSON schema of a column type.
   */
  private static String typeOf(String dataType) {
    // Matching ignores case and goes by prefix or exact name: "Integer" and "int64" give integer,
    // "datetime2" gives date-time, and any unknown or null type gives string.
    String t = StringUtils.valueOrDefault(dataType, "").toLowerCase();
    if (t.startsWith("int") || t.equals("long")) return "{\"type\":\"integer\"}";
    if (t.equals("double") || t.equals("decimal") || t.equals("float")) return "{\"type\":\"number\"}";
    if (t.startsWith("bool")) return "{\"type\":\"boolean\"}";
    if (t.equals("date")) return "{\"type\":\"string\",\"format\":\"date\"}";
    if (t.startsWith("datetime")) return "{\"type\":\"string\",\"format\":\"date-time\"}";
    return "{\"type\":\"string\"}";
  }
}
