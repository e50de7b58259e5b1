/*
 * Runs scripts written into a temporary folder through the script server and compares each answer
 * as a "code:body" string. Each test first writes its scripts with script(...) and then fetches
 * them with get or request, which start the server lazily on the first call. The tests cover
 * method sections, input checks from info, namespaces, allow with basic credentials, language
 * sections, catch and finally, the if operators and their errors, and enum with first, last, break
 * and continue. The "users" system property is read by the server for allow. One test sets it
 * before its first request and clearUsers removes it after every test.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Base64;
import org.junit.After;
import org.junit.Test;

/**
 * Jobs S2 (sections, allow, catch/finally, info), S3 (if/else) and S4 (enum) through the real
 * server over a folder of scripts.
 */
public class ScriptKeywordsTest extends ServerTestBase {
  @After
  public void clearUsers() {
    // Clearing after every test keeps the user list set by the allow test from reaching later
    // tests in the same JVM.
    System.clearProperty("users");
  }

  /** Returns "code:body"; a form is posted when given, with basic credentials "user:password" when given. */
  private String request(String path, String form, String credentials) throws Exception {
    // A null form means GET; any form makes it a POST, and answer then writes the form as the body
    // with the FORM content type.
    HttpURLConnection conn = open(form == null ? "GET" : "POST", path);
    if (credentials != null) {
      // Basic credentials are the Base64 of the UTF-8 bytes of "user:password", for example
      // "alice:pw1".
      conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
    }
    return answer(conn, form, FORM);
  }

  @Test
  public void sectionsPerMethodBindTheInfoInputs() throws Exception {
    // The outer info declares the inputs for every section. The inner sections are picked by
    // request method, and 'POST,PUT' lists two methods for one section.
    script("greet.rsb", "<rsb:script><rsb:info title='Greeter'><input name='name' required='true'/>"
        + "<input name='greeting' default='Hello'/></rsb:info>"
        + "<rsb:script method='GET'>[greeting], [name]</rsb:script>"
        + "<rsb:script method='POST,PUT'>posted [name]</rsb:script></rsb:script>");
    // Only name is given, so greeting takes its default 'Hello'.
    assertEquals("200:Hello, Ann", get("/greet.rsb?name=Ann"));
    assertEquals("200:Hi, Bo", get("/greet.rsb?name=Bo&greeting=Hi"));
    // The form body name=Cy binds as an input just as a query parameter does, and the POST section
    // runs.
    assertEquals("200:posted Cy", request("/greet.rsb", "name=Cy", null));
  }

  @Test
  public void infoChecksRequiredAndAllowedValues() throws Exception {
    script("color.rsb", "<rsb:script><rsb:info><input name='name' required='true'/>"
        + "<input name='color' values='red,green'/></rsb:info>[name] [color]</rsb:script>");
    assertEquals("200:Ann red", get("/color.rsb?name=Ann&color=red"));
    String missing = get("/color.rsb?color=red");
    assertTrue(missing, missing.startsWith("500:") && missing.contains("The attribute name is required"));
    // Calling color.rsb without name raises the info check inside the caller, where the catch with
    // code rsb:info_check takes it and [_code] prints that code.
    script("caller.rsb", "<rsb:script><rsb:call op='color.rsb'><rsb:catch code='rsb:info_check'>caught [_code]</rsb:catch></rsb:call></rsb:script>");
    assertEquals("200:caught rsb:info_check", get("/caller.rsb"));
    String outside = get("/color.rsb?name=Ann&color=pink");
    assertTrue(outside, outside.startsWith("500:") && outside.contains("The eligible values are: red, green."));
    script("table.rsd", "<rsb:script><rsb:info><attr name='id' key='true'/></rsb:info>row [id]</rsb:script>");
    assertEquals("200:row 7", get("/table.rsd?id=7"));
    // The message comes back XML-escaped, so the quotes around id appear as &apos;.
    assertTrue(get("/table.rsd?id=1&id=2").contains("expects a single value for the attribute &apos;id&apos;."));
  }

  @Test
  public void everyNamespaceTheInfoDeclaresIsSetForTheRun() throws Exception {
    script("ns.rsb", "<rsb:script><rsb:info><ns prefix='a' name='http://a/'/><ns prefix='b' name='http://b/'/></rsb:info>x</rsb:script>");
    // The context is built without going over HTTP so that its data can be inspected after the
    // script's info has been loaded into it.
    RenderContext ctx = ((ServerRequest) new ConnectorRuntime("http://localhost/", folder.getPath()).createRequest(
        new FormatDispatcher((RowCollector) null), new java.io.ByteArrayOutputStream(), null, new ExecutionOptions(), 0)).getRenderContext();
    RsbUtils.resolveResource(ctx, folder.getPath(), "ns.rsb").load(ctx, false);
    assertEquals("http://a/ http://b/", ctx.getData().getNamespaces().get("a") + " " + ctx.getData().getNamespaces().get("b"));
  }

  @Test
  public void allowAnswers401ForAnonymousAnd403ForAUserNotAllowed() throws Exception {
    // Entries are name:password with an optional role list split by '|': alice has no role, bob
    // has admin and staff, and carol has staff.
    System.setProperty("users", "alice:pw1,bob:pw2:admin|staff,carol:pw3:staff");
    script("sec.rsb", "<rsb:script><rsb:allow user='alice' role='admin'>Ask the admins.</rsb:allow>secret</rsb:script>");
    // alice is let in by name and bob by his admin role.
    assertEquals("200:secret", request("/sec.rsb", null, "alice:pw1"));
    assertEquals("200:secret", request("/sec.rsb", null, "bob:pw2"));
    // Without credentials the answer is 401, with the allow text appended to "Access denied."
    assertEquals("401:Access denied. Ask the admins.", get("/sec.rsb"));
    // A wrong password is answered like no credentials at all.
    assertEquals("401:Access denied. Ask the admins.", request("/sec.rsb", null, "alice:wrong"));
    // carol authenticates, but she is neither alice nor in admin, so the answer is 403 rather than
    // 401.
    assertEquals("403:Forbidden.", request("/sec.rsb", null, "carol:pw3"));
  }

  @Test
  public void aLanguageSectionRunsItsExecutorOperationWithTheSource() throws Exception {
    new File(folder, "lib").mkdir();
    // The executor operation receives the section's source as the input rsb:script.
    script("lib/pyExecute.rsb", "<rsb:script>ran [_input.rsb:script]</rsb:script>");
    // After the import of lib, language 'py' finds the operation lib/pyExecute.rsb.
    script("py.rsb", "<rsb:script><rsb:import lib='lib'/><rsb:script language='py'>print([x])</rsb:script></rsb:script>");
    assertEquals("200:ran print([x])", get("/py.rsb"));
    // A dotted language names the operation's folder and name directly, with no import.
    script("dotted.rsb", "<rsb:script language='lib.pyExecute'>go</rsb:script>");
    assertEquals("200:ran go", get("/dotted.rsb"));
    script("js.rsb", "<rsb:script language='js'>var x;</rsb:script>");
    // Language 'js' looks for 'jsExecute', and no such operation exists in the folder.
    assertTrue(get("/js.rsb").contains("The operation &apos;jsExecute&apos; was not found."));
  }

  @Test
  public void catchTakesTheFailuresOfItsCodeAndFinallyAlwaysRuns() throws Exception {
    // The if fails because no.x does not exist. By then "a " is already printed, and "b" never is.
    // %s is replaced by the catch code.
    String body = "<rsb:script>a <rsb:if attr='no.x' operator='equals' value='1'>never</rsb:if>b"
        + "<rsb:catch code='%s'>caught [_code]</rsb:catch><rsb:finally>|end</rsb:finally></rsb:script>";
    script("taken.rsb", String.format(body, "rsb:*"));
    script("passed.rsb", String.format(body, "other"));
    // The pattern 'rsb:*' matches the error code rsb:if, so the catch prints and finally adds
    // "|end".
    assertEquals("200:a caught rsb:if|end", get("/taken.rsb"));
    String passed = get("/passed.rsb");
    // With 'other' the error is not caught and the answer is 500. The output "a " and the finally
    // text "|end" are still written ahead of the error.
    assertTrue(passed, passed.startsWith("500:a |end") && passed.contains("Attribute no.x does not exist"));
  }

  @Test
  public void ifAndElseFollowTheInputs() throws Exception {
    script("if.rsb", "<rsb:script><rsb:if attr='n' value='5' operator='greaterthan'>big"
        + "<rsb:else>small</rsb:else></rsb:if></rsb:script>");
    // greaterthan compares numerically here: 10 is above 5, and 3 is not.
    assertEquals("200:big", get("/if.rsb?n=10"));
    assertEquals("200:small", get("/if.rsb?n=3"));
  }

  @Test
  public void ifOperators() throws Exception {
    // Each case holds the attributes of an rsb:if and whether it should take the T branch. The
    // inputs are s=abc, n=10 and e set to an empty value. n lessthan 9 is F, while s lessthan
    // 'abd' is T. e counts as notnull but has no value. The first exp becomes 10 * 2 == 20 &&
    // "abc" == "abc" once the brackets are filled in.
    String[][] cases = {
        { "attr='s' value='abc' operator='equals'", "T" }, { "attr='s' value='ABC' operator='equals'", "F" },
        { "attr='s' value='ABC' operator='equalsignorecase'", "T" }, { "attr='s' value='abc' operator='notequals'", "F" },
        { "attr='s' value='ABC' operator='notequalsignorecase'", "F" }, { "attr='n' value='9' operator='lessthan'", "F" },
        { "attr='n' value='9' operator='greaterthan'", "T" }, { "attr='s' value='abd' operator='lessthan'", "T" },
        { "attr='none' operator='null'", "T" }, { "attr='s'", "T" }, { "attr='e' operator='notnull'", "T" },
        { "attr='e' operator='hasvalue'", "F" }, { "attr='s' operator='hasvalue'", "T" },
        { "item='nosuchitem' attr='x' operator='null'", "T" },
        { "exp='[n] * 2 == 20 &amp;&amp; \"[s]\" == \"abc\"'", "T" }, { "exp='[n] &lt; 3'", "F" } };
    StringBuffer text = new StringBuffer("<rsb:script>");
    StringBuffer expected = new StringBuffer();
    for (int i = 0; i < cases.length; i++) {
      // Every case becomes an if/else printing T or F. The outputs join in order, so the expected
      // string lines up by position.
      text.append("<rsb:if " + cases[i][0] + ">T<rsb:else>F</rsb:else></rsb:if>");
      expected.append(cases[i][1]);
    }
    script("ops.rsb", text.append("</rsb:script>").toString());
    // "e=" gives e an empty value, which separates notnull from hasvalue.
    assertEquals("200:" + expected, get("/ops.rsb?s=abc&n=10&e="));
  }

  @Test
  public void ifErrorsTheCodeChecks() throws Exception {
    // 'op' is not an attribute name that rsb:if knows.
    script("unknown.rsb", "<rsb:script><rsb:if attr='n' op='equals'>x</rsb:if></rsb:script>");
    script("nothere.rsb", "<rsb:script><rsb:if attr='gone' operator='equals' value='1'>x</rsb:if></rsb:script>");
    script("badexp.rsb", "<rsb:script><rsb:if exp='[n] &gt;&gt; = 3'>x</rsb:if></rsb:script>");
    // An expression with a method call is rejected by the expression parser.
    script("call.rsb", "<rsb:script><rsb:if exp='\"\".getClass() != null'>x</rsb:if></rsb:script>");
    assertTrue(get("/unknown.rsb").contains("Unknown attribute op."));
    assertTrue(get("/nothere.rsb?n=1").contains("The attribute &apos;gone&apos; does not exist."));
    // No value attribute is given, so the value n is compared against is reported as null.
    script("novalue.rsb", "<rsb:script><rsb:if attr='n' operator='lessthen'>x</rsb:if></rsb:script>");
    assertTrue(get("/novalue.rsb?n=1").contains("&apos;n&apos; was being compared evaluates to null."));
    // The error shows the expression after [n] has been replaced by 1.
    assertTrue(get("/badexp.rsb?n=1").contains("Cannot parse expression: 1 &gt;&gt; = 3."));
    assertTrue(get("/call.rsb").contains("Cannot parse expression"));
  }

  @Test
  public void enumOverListRangeAndAttributes() throws Exception {
    script("enum.rsb", "<rsb:script><rsb:enum list='a,b,c' separator=','><rsb:first>[</rsb:first>"
        + "[_separator][_index]=[_value]<rsb:last>]</rsb:last></rsb:enum>"
        + "|<rsb:enum range='3..1'>[_value]</rsb:enum>|<rsb:enum range='c'>[_value]</rsb:enum>"
        + "|<rsb:enum attr='x*'>[_attr]:[_value]([_index]/[_count]) </rsb:enum>"
        + "|<rsb:enum attr='x*' expand='true'>[_attr]=[_value]/[_count] </rsb:enum>"
        + "|<rsb:enum attr='tag#'>[_attr]=[_value] </rsb:enum></rsb:script>");
    // The list puts [_separator] empty before a and ',' before later items, and first and last
    // wrap the run once. range 3..1 counts down, and range 'c' gives abc. x* matches xa and xb but
    // not y. Unexpanded, xb holds "2\n3" and prints (2/2); with expand it splits into xb#1 and
    // xb#2. tag# lists tag's two values as tag#1 and tag#2.
    assertEquals("200:[1=a,2=b,3=c]|321|abc|xa:1(1/1) xb:2\n3(2/2) |xa=1/1 xb#1=2/2 xb#2=3/2 |tag#1=t1 tag#2=t2 ",
        get("/enum.rsb?xa=1&xb=2&xb=3&tag=t1&tag=t2&y=9"));
  }

  @Test
  public void breakAndContinueInEnum() throws Exception {
    script("loop.rsb", "<rsb:script><rsb:enum range='1..9'>"
        + "<rsb:if attr='_value' value='2' operator='equals' action='continue'/>"
        + "<rsb:if attr='_value' value='[stop]' operator='equals' action='break'/>[_value]"
        + "<rsb:last>.</rsb:last></rsb:enum></rsb:script>");
    // With stop=5, 2 is skipped and the loop breaks at 5, giving 134. The last section still
    // prints the "." after the break. With stop=0 no value matches, so only 2 is skipped.
    assertEquals("200:134.", get("/loop.rsb?stop=5"));
    assertEquals("200:13456789.", get("/loop.rsb?stop=0"));
  }
}
