/*
 * Runs the OData service end to end over HTTP with the ServerTestBase helpers, matching each
 * response as status code plus body. writeService writes the scripts before every test: two
 * service scripts that differ only in default version, the Customers.rsd entity, the Hello.rsb
 * action and the helper scripts they call. Customers.rsd branches on channel values: countonly
 * sends it to count.rsb, otherwise the id from the path picks one row or both. POST,
 * PUT/PATCH/MERGE and DELETE each have their own script. Every row is echoed back by row.rsb, so
 * each response shows exactly the inputs the entity script passed.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import org.junit.Before;
import org.junit.Test;

/**
 * Job S15: the OData service over HTTP. api.rsc (version 4.0) and v2.rsc (2.0) call the built-in
 * operation rsbODataService; Customers.rsd is the entity (its rows come from row.rsb, which pushes
 * its inputs back), Hello.rsb an action.
 */
public class ODataServiceTest extends ServerTestBase {
  /**
   * Namespace declaration put on the root of each script that uses rsb:info or nested rsb
   * elements.
   */
  private static final String NS = " xmlns:rsb=\"http://ns.example/rsbscript/2\"";
  /**
   * The name value is URL-encoded, so %20%26%20 reads back as "Ann & Co", and &amp; separates
   * query parameters inside the XML attribute.
   */
  private static final String ROW1 = "<rsb:call op=\"row.rsb?id=1&amp;name=Ann%20%26%20Co&amp;since=2020-01-02\"><rsb:push/></rsb:call>";
  private static final String ROW2 = "<rsb:call op=\"row.rsb?id=2&amp;name=Bob&amp;since=2021-03-04\"><rsb:push/></rsb:call>";
  /**
   * id is the only key column, so entries are addressed as Customers(1); the name columnsize shows
   * up as MaxLength in version 2 metadata.
   */
  private static final String COLUMNS = "<attr name=\"id\" type=\"int\" key=\"true\"/><attr name=\"name\" type=\"string\" columnsize=\"50\"/>"
      + "<attr name=\"since\" type=\"date\"/>";

  @Before
  public void writeService() throws Exception {
    // Each ds:operation is followed by its ds:name, the name the service exposes; the info title
    // Sales becomes the schema namespace in the metadata.
    String service = "<rsb:script" + NS + "><rsb:info title=\"Sales\" desc=\"The sales service\"/><rsb:call op=\"rsbODataService?"
        + "ds:operation=Customers.rsd&amp;ds:name=Customers&amp;ds:operation=Hello.rsb&amp;ds:name=Hello";
    script("api.rsc", service + "\"><rsb:push/></rsb:call></rsb:script>");
    // The same service with ds:defaultversion=2.0 appended, which selects the 2.0 type names and
    // response shapes.
    script("v2.rsc", service + "&amp;ds:defaultversion=2.0\"><rsb:push/></rsb:call></rsb:script>");
    script("row.rsb", "<rsb:script" + NS + "><rsb:info title=\"Customers\">" + COLUMNS + "</rsb:info><rsb:push item=\"_input\"/></rsb:script>");
    // Echoes its inputs with no info block; Customers.rsd calls it with count=2 to answer $count.
    script("count.rsb", "<rsb:script><rsb:push item=\"_input\"/></rsb:script>");
    // GET: with odata:countonly set, only the count call runs; without it, an absent odatapath:id
    // pushes both rows, and an id of 1 or 2 pushes only that row.
    script("Customers.rsd", "<rsb:script" + NS + "><rsb:info title=\"Customers\" desc=\"Our customers\">" + COLUMNS + "</rsb:info>"
        + "<rsb:script method=\"GET\"><rsb:if attr=\"_channel.odata:countonly\" operator=\"notnull\">"
        + "<rsb:call op=\"count.rsb?count=2\"><rsb:push/></rsb:call></rsb:if>"
        + "<rsb:if attr=\"_channel.odata:countonly\" operator=\"null\">"
        + "<rsb:if attr=\"_channel.odatapath:id\" operator=\"null\">" + ROW1 + ROW2 + "</rsb:if>"
        + "<rsb:if attr=\"_channel.odatapath:id\" operator=\"notnull\">"
        + "<rsb:if attr=\"_channel.odatapath:id\" value=\"1\" operator=\"equals\">" + ROW1 + "</rsb:if>"
        + "<rsb:if attr=\"_channel.odatapath:id\" value=\"2\" operator=\"equals\">" + ROW2 + "</rsb:if></rsb:if></rsb:if></rsb:script>"
        + "<rsb:script method=\"POST\"><rsb:call op=\"row.rsb?id=3&amp;name=[name]&amp;since=[since]\"><rsb:push/></rsb:call></rsb:script>"
        + "<rsb:script method=\"PUT,PATCH,MERGE\"><rsb:call op=\"row.rsb?id=[_channel.odatapath:id]&amp;name=[name]&amp;since=2020-01-02\">"
        + "<rsb:push/></rsb:call></rsb:script><rsb:script method=\"DELETE\"></rsb:script></rsb:script>");
    // Echoes the greeting input as its single declared output.
    script("greet.rsb", "<rsb:script" + NS + "><rsb:info title=\"greet\"><output name=\"greeting\"/></rsb:info><rsb:push item=\"_input\"/></rsb:script>");
    // The required input who is substituted into the greeting, so who=Ann gives "Hello Ann".
    script("Hello.rsb", "<rsb:script" + NS + "><rsb:info title=\"Hello\" desc=\"Greets\"><input name=\"who\" required=\"true\"/>"
        + "<output name=\"greeting\"/></rsb:info><rsb:call op=\"greet.rsb?greeting=Hello%20[who]\"><rsb:push/></rsb:call></rsb:script>");
  }

  /** Returns the status code and the body, as "code:body"; a form (or a JSON object) is sent when given. */
  private String request(String method, String path, String form, String tunneled) throws Exception {
    HttpURLConnection conn = open(method, path);
    // X-HTTP-Method carries MERGE or PATCH through a POST.
    if (tunneled != null) {
      conn.setRequestProperty("X-HTTP-Method", tunneled);
    }
    // A body that starts with '{' is sent as JSON; any other body, or none, goes with the FORM
    // type.
    return answer(conn, form, form == null || !form.startsWith("{") ? FORM : "application/json");
  }

  @Test
  public void serviceDocumentInJsonAndAtom() throws Exception {
    String base = url("/api.rsc/");
    // The JSON service document lists the action as a FunctionImport next to the entity set, each
    // with its exposed name as url.
    assertEquals("200:{\"@odata.context\":\"" + base + "$metadata\",\"value\":[{\"name\":\"Customers\",\"kind\":\"EntitySet\",\"url\":\"Customers\"},"
        + "{\"name\":\"Hello\",\"kind\":\"FunctionImport\",\"url\":\"Hello\"}]}", get("/api.rsc/"));
    String atom = get("/v2.rsc/?$format=atom");
    assertTrue(atom, atom.contains("<collection href=\"Customers\"><atom:title type=\"text\">Customers</atom:title></collection>"));
    // The version 2 Atom service document lists only the entity set collection, so no trace of the
    // action appears.
    assertTrue(atom, !atom.contains("Hello"));
  }

  @Test
  public void metadataInVersions2And4() throws Exception {
    String v4 = get("/api.rsc/$metadata");
    // Version 4.0 metadata uses the OASIS edm namespace and maps the date column to Edm.Date.
    assertTrue(v4, v4.startsWith("200:<?xml") && v4.contains("<Schema Namespace=\"Sales\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">"));
    assertTrue(v4, v4.contains("<PropertyRef Name=\"id\" />") && v4.contains("<Property Name=\"since\" Type=\"Edm.Date\" Nullable=\"true\"/>"));
    assertTrue(v4, v4.contains("<ActionImport Name=\"Hello\" Action=\"Sales.Hello\" />"));
    String v2 = get("/v2.rsc/$metadata");
    assertTrue(v2, v2.contains("<Property Name=\"since\" Type=\"Edm.DateTime\" Nullable=\"true\"/>")
        && v2.contains("<Property Name=\"name\" Type=\"Edm.String\" Nullable=\"true\" MaxLength=\"50\" FixedLength=\"false\" />"));
    // Version 2 declares the action as a FunctionImport returning a collection of
    // Sales.HelloOutput.
    assertTrue(v2, v2.contains("<FunctionImport Name=\"Hello\" ReturnType=\"Collection(Sales.HelloOutput)\">"));
    // Below 4.0 every column's relationships get their Association and AssociationSet.
    script("Orders.rsd", "<rsb:script" + NS + "><rsb:info title=\"Orders\"><attr name=\"id\" key=\"true\" relationships=\"Buyer:Customers\"/>"
        + "<attr name=\"item\" relationships=\"Item:Items:0\"/></rsb:info></rsb:script>");
    // Version 3.0 is below 4.0, so each relationship of the Orders columns must produce an
    // Association.
    script("v3.rsc", "<rsb:script" + NS + "><rsb:info title=\"Sales\"/><rsb:call op=\"rsbODataService?ds:operation=Orders.rsd&amp;ds:name=Orders"
        + "&amp;ds:defaultversion=3.0\"><rsb:push/></rsb:call></rsb:script>");
    String v3 = get("/v3.rsc/$metadata");
    // Association names join schema, entity and relationship name with a counter that runs 1, 2
    // across the columns in order.
    assertTrue(v3, v3.contains("Relationship=\"Sales.Sales_Orders_Buyer_1\"") && v3.contains("Relationship=\"Sales.Sales_Orders_Item_2\""));
    assertTrue(v3, v3.contains("<Association Name=\"Sales_Orders_Buyer_1\">") && v3.contains("<Association Name=\"Sales_Orders_Item_2\">"));
    // The AssociationSet name joins entity, relationship and target entity with the same counter:
    // Orders_Buyer_Customers_1.
    assertTrue(v3, v3.contains("<AssociationSet Name=\"Orders_Buyer_Customers_1\" Association=\"Sales.Sales_Orders_Buyer_1\">"));
  }

  @Test
  public void entityFeedInJsonAndAtomWithSelect() throws Exception {
    String feed = get("/api.rsc/Customers");
    // In 4.0 JSON the key id comes after the other columns, and the & in the name is written as it
    // is.
    assertTrue(feed, feed.endsWith("$metadata#Customers\",\"value\":[{\"name\":\"Ann & Co\",\"since\":\"2020-01-02\",\"id\":1},"
        + "{\"name\":\"Bob\",\"since\":\"2021-03-04\",\"id\":2}]}"));
    String v2 = get("/v2.rsc/Customers?$select=name");
    // In version 2, $select=name still emits __metadata with the entry uri, and no other column is
    // written.
    assertTrue(v2, v2.startsWith("200:{\"d\":{\"results\":[{\"__metadata\":{\"uri\":\"http://localhost:") && v2.endsWith("\"name\":\"Bob\"}]}}"));
    String atom = get("/api.rsc/Customers?$format=atom");
    assertTrue(atom, atom.contains("<category term=\"Sales.Customers\" scheme=\"http://docs.oasis-open.org/odata/ns/scheme\"/>"));
    // Atom property types in 4.0 carry no Edm. prefix, while the version 2 entry below writes
    // Edm.DateTime.
    assertTrue(atom, atom.contains("<d:name m:type=\"String\">Ann &amp; Co</d:name>") && atom.contains("<d:id m:type=\"Int32\">2</d:id>"));
    // trim allows trailing whitespace after the closing feed element.
    assertTrue(atom, atom.trim().endsWith("</feed>"));
  }

  @Test
  public void entryByKeyPropertyValueAndCount() throws Exception {
    // Customers(2) sets odatapath:id to 2, so only ROW2 is pushed and the context ends in $entity
    // for a single entry.
    assertTrue(get("/api.rsc/Customers(2)").endsWith("$metadata#Customers/$entity\",\"name\":\"Bob\",\"since\":\"2021-03-04\",\"id\":2}"));
    String entry = get("/v2.rsc/Customers(1)?$format=atom");
    // A single entry in Atom is written as a lone entry element, with no feed around it.
    assertTrue(entry, entry.contains("<entry xmlns:d=") && !entry.contains("<feed") && entry.contains("<d:since m:type=\"Edm.DateTime\">2020-01-02T"));
    assertTrue(get("/api.rsc/Customers(1)/name").endsWith("$metadata#Customers(1)/name\",\"value\":\"Ann \\u0026 Co\"}"));
    // Version 2 wraps a single property in an object keyed by its name, with no context member.
    assertEquals("200:{\"name\":\"Bob\"}", get("/v2.rsc/Customers(2)/name"));
    // $value returns the bare property text, unescaped.
    assertEquals("200:Ann & Co", get("/api.rsc/Customers(1)/name/$value"));
    // $count sets odata:countonly, so the script calls count.rsb with count=2 and the body is just
    // 2.
    assertEquals("200:2", get("/api.rsc/Customers/$count"));
  }

  @Test
  public void writesRunTheEntityScript() throws Exception {
    // POST runs the POST script, whose row has the fixed id 3 together with the posted name and
    // since.
    assertTrue(request("POST", "/api.rsc/Customers", "name=Cy&since=2022-05-06", null)
        .endsWith("$entity\",\"name\":\"Cy\",\"since\":\"2022-05-06\",\"id\":3}"));
    // PUT takes the id from the path and name from the form, while since is fixed at 2020-01-02 by
    // the script.
    assertTrue(request("PUT", "/api.rsc/Customers(2)", "name=Bobby", null).endsWith("$entity\",\"name\":\"Bobby\",\"since\":\"2020-01-02\",\"id\":2}"));
    // MERGE and PATCH tunneled through POST reach the same script as PUT and give the same shape
    // of result.
    assertTrue(request("POST", "/api.rsc/Customers(2)", "name=Bo", "MERGE").endsWith("\"name\":\"Bo\",\"since\":\"2020-01-02\",\"id\":2}"));
    assertTrue(request("POST", "/api.rsc/Customers(2)", "name=B", "PATCH").endsWith("\"name\":\"B\",\"since\":\"2020-01-02\",\"id\":2}"));
    // The DELETE script pushes nothing, so the response body is empty.
    assertEquals("200:", request("DELETE", "/api.rsc/Customers(2)", null, null));
  }

  @Test
  public void jsonBodiesCreateAndUpdate() throws Exception {
    // JSON members become inputs just as form fields do, and the @odata.type member does not
    // appear in the resulting row.
    assertTrue(request("POST", "/api.rsc/Customers", "{\"@odata.type\":\"#Sales.Customers\",\"name\":\"Cy\",\"since\":\"2022-05-06\"}", null)
        .endsWith("$entity\",\"name\":\"Cy\",\"since\":\"2022-05-06\",\"id\":3}"));
    assertTrue(request("PUT", "/api.rsc/Customers(2)", "{\"name\":\"Bobby\"}", null).endsWith("$entity\",\"name\":\"Bobby\",\"since\":\"2020-01-02\",\"id\":2}"));
  }

  @Test
  public void actionTakesPostOnly() throws Exception {
    // In 4.0, an action's result is a collection typed by its outputs in the Sales namespace.
    assertTrue(request("POST", "/api.rsc/Hello", "who=Ann", null).endsWith("$metadata#Collection(Sales.HelloOutput)\",\"value\":[{\"greeting\":\"Hello Ann\"}]}"));
    // The version 2 Atom result wraps each output row in a d:element inside an element named after
    // the action.
    assertTrue(request("POST", "/v2.rsc/Hello?$format=atom", "who=Ann", null)
        .endsWith("m:type=\"Collection(Sales.HelloOutput)\">\n  <d:element><d:greeting>Hello Ann</d:greeting></d:element>\n</d:Hello>\n"));
    // A GET on an action is refused with status 500 and a JSON error object.
    assertEquals("500:{\"error\":{\"code\":\"Wrong HTTP method\",\"message\":\"To invoke an action, you must make a POST request.\"}}", get("/api.rsc/Hello"));
  }

  @Test
  public void jsonBodyMembersAreTheActionsInputs() throws Exception {
    assertTrue(request("POST", "/api.rsc/Hello", "{\"who\":\"Cy\"}", null).endsWith("\"value\":[{\"greeting\":\"Hello Cy\"}]}"));
  }

  @Test
  public void swaggerOpenApiAndSharePointDescriptions() throws Exception {
    String swagger = get("/api.rsc/$swagger");
    // $swagger gives Swagger 2.0, with basePath taken from the service script path and the key of
    // Customers templated as {id}.
    assertTrue(swagger, swagger.startsWith("200:{\"swagger\":\"2.0\"") && swagger.contains("\"basePath\":\"/api.rsc\"")
        && swagger.contains("\"/Customers({id})\":{\"get\":") && swagger.contains("\"definitions\":{\"Customers\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"integer\"}"));
    String oas = get("/api.rsc/$swagger?ver=3");
    // ver=3 switches to OpenAPI 3.0.0, where the action is a post path and the types sit under
    // components/schemas.
    assertTrue(oas, oas.startsWith("200:{\"openapi\":\"3.0.0\"") && oas.contains("\"/Hello\":{\"post\":") && oas.contains("\"components\":{\"schemas\":{"));
    // The $sharepoint value holds comma-separated name:value options, and the result describes the
    // entity with its key typed System.Int32.
    String ect = get("/api.rsc/Customers?$sharepoint=authmode:PassThrough");
    assertTrue(ect, ect.contains("<Entity Name=\"Customers\" DefaultDisplayName=\"Customers\"") && ect.contains("<Identifier Name=\"id\" TypeName=\"System.Int32\" />"));
    // No missing value may be written out as the word null.
    assertTrue(ect, !ect.contains("null"));
    // A comparison filter is a second query option of the read-all URL.
    ect = get("/api.rsc/Customers?$sharepoint=authmode:PassThrough,comparisoncolumn:name,comparisonoperation:Equals");
    // The comparison options add the $filter=@Comparison option after $top in the read-all URL.
    assertTrue(ect, ect.contains(">/Customers?$top=@LimitCustomerss&amp;$filter=@Comparison</Property>"));
  }

  @Test
  public void propertyErrorsKeepTheStatusTheServiceSets() throws Exception {
    // Addressing a property on the whole collection gives status 404.
    assertTrue(get("/api.rsc/Customers/name").startsWith("404:Error: The request URI is not valid. Since the segment 'Customers' refers to a collection"));
    // Atom is not offered for a single property, so status 415 comes back.
    assertTrue(get("/api.rsc/Customers(1)/name?$format=atom").startsWith("415:Error: A supported MIME type could not be found"));
  }

  @Test
  public void unknownEntityAndFormatAreErrors() throws Exception {
    String missing = get("/api.rsc/Nope");
    // The quotes around the unknown segment are XML-escaped as &apos;.
    assertTrue(missing, missing.startsWith("500:") && missing.contains("Resource not found for the segment &apos;Nope&apos;"));
    String format = get("/api.rsc/Customers?$format=xml");
    assertTrue(format, format.startsWith("500:") && format.contains("Invalid $format query option"));
  }
}
