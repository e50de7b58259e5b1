package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;
import org.junit.Test;

/**
 * Job S17: the source ScriptElement writes for a parsed script, and the writer rules the keywords
 * rest on.
 */
public class CodeGenerationTest extends ServerTestBase {

  private static ScriptElement parse(String code) {
    ScriptOperation script = new ScriptOperation(null);
    script.initialize("/app", "/app/all.rsb", code, null, null);
    return script.entry;
  }

  private static String java(String code) {
    JavaWriter writer = new JavaWriter();
    parse(code).writeCode(writer);
    return writer.toString();
  }

  /** Fails unless (), {} are balanced in the code outside comments and literals. */
  private static void assertBalanced(String code) {
    Vector open = new Vector();
    for (int i = 0; i < code.length(); i++) {
      char c = code.charAt(i);
      if (code.startsWith("/*", i)) {
        i = code.indexOf("*/", i + 2) + 1;
      } else if (code.startsWith("//", i)) {
        i = code.indexOf('\n', i);
      } else if (c == '"') {
        for (i++; code.charAt(i) != '"'; i++) {
          if (code.charAt(i) == '\\') i++;
        }
      } else if (c == '(' || c == '{') {
        open.addElement(Character.valueOf(c));
      } else if (c == ')' || c == '}') {
        assertTrue("unopened " + c + " at " + i + " in\n" + code, !open.isEmpty());
        char o = ((Character) open.remove(open.size() - 1)).charValue();
        assertEquals("at " + i + " in\n" + code, c == ')' ? '(' : '{', o);
      }
    }
    assertTrue("unclosed " + open + " in\n" + code, open.isEmpty());
  }

  /** The delegate form of the code: Java-only text dropped, delegate-only text kept, directives dropped. */
  private static String delegateForm(String code) {
    code = code.replaceAll("(?s)/\\*@\\*/.*?/\\*@\\*/", "");
    return code.replaceAll("/\\*##[^\\n]*?#\\*/", "").replaceAll("(?s)/\\*#(.*?)#\\*/", "$1");
  }

  @Test
  public void scriptUsingEveryKeyword() {
    String code = java("<rsb:script method=\"get\">\n"
        + "<rsb:info title=\"All\"><input name=\"name\" default=\"x\"/></rsb:info>\n"
        + "<rsb:cache duration=\"5\" key=\"k[name]\"/>\n"
        + "<rsb:allow user=\"ann\">Not you.</rsb:allow>\n"
        + "Hello, [_input.name]!\n"
        + "<rsb:if attr=\"name\" value=\"x\" operator=\"equals\">yes<rsb:else>no</rsb:else></rsb:if>\n"
        + "<rsb:enum range=\"1..3\"><rsb:first>F</rsb:first><rsb:push title=\"t[_value]\">d</rsb:push><rsb:last>L</rsb:last></rsb:enum>\n"
        + "<rsb:print literal=\"true\">say \"hi\"</rsb:print>\n"
        + "<rsb:import lib=\"lib\"/>\n"
        + "<rsb:call op=\"other.rsb\" out=\"o\">[o.x]<rsb:else>none</rsb:else><rsb:catch>c</rsb:catch></rsb:call>\n"
        + "<rsb:render template=\"template://t.rst\"><rsb:finally>rf</rsb:finally></rsb:render>\n"
        + "<rsb:catch code=\"bad*\">caught [_message]</rsb:catch>\n"
        + "<rsb:finally>bye</rsb:finally>\n"
        + "</rsb:script>");
    assertBalanced(code);
    assertBalanced(delegateForm(code));
    assertTrue(code, code.startsWith("// rsb:script\nRSBRootKeyWord rootKeyWord = new RSBRootKeyWord(\"rsb:script\", \"get\", null, null, \"*\"\n"
        + "  /*@*/) {/*@*/\n  /*#, delegate#*//*@*/protected void exec/*@*/(RSBIntContext ctx1) throws RSBException {\n"));
    String[] parts = { "RSBPrintKeyWord.Exec(new RSBPrintKeyWord(\"print\", \"\\nHello, [_input.name]!\\n\", false, false), ctx1);",
        "    if (RSBIfKeyWord.Exec(new RSBIfKeyWord(\"rsb:if\", null, \"name\", \"equals\", \"x\", null, null), ctx1)) {\n",
        "    } else {\n", "RSBEnumKeyWord.Exec(new RSBEnumKeyWord(\"rsb:enum\", null, null, null, null, null, \"1..3\", null, null, false\n",
        "protected void execFirst/*@*//*#, delegate#*/(RSBIntContext ctx2)",
        "        RSBPushKeyWord.Exec(new RSBPushKeyWord(\"rsb:push\", null, \"t[_value]\", null, null, null\n",
        "protected void execChildren/*@*//*#, delegate#*/(RSBIntContext ctx3)", "    /*@*/}/*@*//*#)#*/, ctx1);\n",
        "new RSBPrintKeyWord(\"rsb:print\", \"say \\\"hi\\\"\", false, true)",
        "protected boolean processException/*@*/(RSBException exr, RSBIntContext ctx1)",
        "    if (!caughtEx && RSBCatchKeyWord.Exec(new RSBCatchKeyWord(\"rsb:catch\", \"bad*\"), exr, ctx1)) {\n      caughtEx = true;\n",
        "protected void execFinally/*@*/(RSBIntContext ctx1)",
        "    RSBImportKeyWord.Exec(new RSBImportKeyWord(\"rsb:import\", \"lib\", null, null), ctx1);\n",
        "    RSBCallKeyWord.Exec(new RSBCallKeyWord(\"rsb:call\", \"other.rsb\", null, \"o\",",
        "getWorkingDirectory(), getFileBeingParsed(), null,",
        "protected void execElse/*@*//*#, delegate#*/(RSBIntContext ctx2)",
        "protected boolean processException/*@*//*#, delegate#*/(RSBException exr, RSBIntContext ctx2)",
        "    RSBRenderKeyWord.Exec(new RSBRenderKeyWord(\"rsb:render\", \"template://t.rst\", null, null, null, null, null, null, true, getWorkingDirectory()\n"
            + "      /*@*/) {/*@*/\n      /*#, null#*//*@*/protected void execFinally/*@*//*#, delegate#*/(RSBIntContext ctx2)", "/*##line 6 \"/app/all.rsb\"#*/\n",
        "RSBInfoImpl infoImpl = new RSBInfoImpl(", "rootKeyWord.setInfo(infoImpl);\n",
        "RSBCacheKeyWord cacheKeyWord = new RSBCacheKeyWord(\"rsb:cache\", 5, null, \"k[name]\", \"default\", null, null, 0, null, null, getFileBeingParsed());\n"
            + "rootKeyWord.setCache(cacheKeyWord);\n",
        "RSBAllowDirective allowDirective = new RSBAllowDirective(\"ann\", null, \"/app/all.rsb\");\n"
            + "rootKeyWord.addAllowDirective(allowDirective);\n" };
    for (int i = 0; i < parts.length; i++) {
      assertTrue(parts[i] + " in\n" + code, code.indexOf(parts[i]) != -1);
    }
    assertTrue(code, code.endsWith("\nRSBRootKeyWord.Exec(rootKeyWord, ctx);\n"));
  }

  @Test
  public void literalsAndComments() {
    CodeWriter writer = new CodeWriter();
    writer.writeQuoted("a\"b\\c\nd\te\u00e9\u0001").write(" ").writeQuoted(null).newLine();
    writer.comment("one\r\ntwo \\u000a").newLine();
    assertEquals("\"a\\\"b\\\\c\\nd\\te\\u00e9\\u0001\" null\n// one\n// two \\\\u000a\n", writer.toString());
  }

  @Test
  public void argumentListsOpenClosedAndDeclared() {
    CodeWriter writer = new CodeWriter();
    StringVariable variable = new StringVariable();
    variable.name = "buffer";
    writer.writeArguments("RSBXKeyWord", "x", null, Integer.valueOf(3), Long.valueOf(4), Boolean.TRUE, variable,
        new DynamicContentCompiler("[a | b(1)]", null), "getWorkingDirectory()").endStatement();
    writer.newInstance("RSBYKeyWord").endStatement();
    assertEquals("cacheKeyWord", writer.declareObject("RSBCacheKeyWord", "c"));
    assertEquals("cacheKeyWord1", writer.declareObject("RSBCacheKeyWord", "d"));
    assertEquals("new RSBXKeyWord(\"x\", null, 3, 4, true, buffer, \"[a | b(1)]\", getWorkingDirectory();\n"
        + "new RSBYKeyWord();\nRSBCacheKeyWord cacheKeyWord = new RSBCacheKeyWord(\"c\");\n"
        + "RSBCacheKeyWord cacheKeyWord1 = new RSBCacheKeyWord(\"d\");\n", writer.toString());
  }

  @Test
  public void variablesAreUniqueUntilReleased() {
    CodeWriter writer = new CodeWriter();
    assertEquals("caughtEx", writer.newVariable("caughtEx"));
    assertEquals("caughtEx1", writer.newVariable("caughtEx"));
    assertEquals("caughtEx1", writer.variable("caughtEx"));
    writer.releaseVariable("caughtEx");
    assertEquals("caughtEx", writer.variable("caughtEx"));
    assertEquals("caughtEx1", writer.newVariable("caughtEx"));
  }

  @Test
  public void blocksIndentAndScopeTheContext() {
    CodeWriter writer = new CodeWriter();
    writer.write("a(").writeContext().write(") {").newLine().indent();
    writer.write("b(").write(writer.contextVariable()).write(")").startLine(2).write("c").newLine();
    writer.write("d(").write(writer.contextVariable()).write(")").endStatement();
    writer.endBlock();
    writer.write(writer.getContextName()).endStatement();
    writer.endBlock().endBlock().unindent().unindent().write("}").newLine();
    assertEquals("a(ctx) {\n  b(ctx1)\n      c\n  d(ctx2);\n  ctx1;\n}\n", writer.toString());
    assertEquals("ctx", writer.getContextName());
  }

  @Test
  public void otherWritersAndPlainVisitor() {
    ScriptElement script = parse("<rsb:script><rsb:script method=\"get,post\">a</rsb:script><rsb:script method=\"put\">b</rsb:script></rsb:script>");
    CSharpWriter csharp = new CSharpWriter();
    script.writeCode(csharp);
    assertEquals("if (Request.HttpMethod.Equals(\"GET\", StringComparison.InvariantCultureIgnoreCase)\n"
        + " || Request.HttpMethod.Equals(\"POST\", StringComparison.InvariantCultureIgnoreCase)) {\n}\n"
        + "if (Request.HttpMethod.Equals(\"PUT\", StringComparison.InvariantCultureIgnoreCase)) {\n}\n", csharp.toString());
    assertEquals("[print, print]", csharp.names.toString());
    ScriptWriter java = new ScriptWriter();
    script.writeJavaExecBody(java, false);
    assertEquals("ctx.execute(\"all.rsb\", new RSBCallback() {\n  public void callback(RSBContext ctx1) throws Exception {\n"
        + "    if (request.getMethod().equalsIgnoreCase(\"GET\")\n     || request.getMethod().equalsIgnoreCase(\"POST\")) {\n    }\n"
        + "    if (request.getMethod().equalsIgnoreCase(\"PUT\")) {\n    }\n  }\n});\n", java.toString());
    assertEquals("ctx", java.getContextName());
    CodeVisitor visitor = new CodeVisitor();
    script.writeCode(visitor);
    assertEquals("[rsb:script]", visitor.names.toString());
  }

  @Test
  public void oneSectionKeepsItsMethodGuard() {
    ScriptElement script = parse("<rsb:script method=\"get,post\">a</rsb:script>");
    CSharpWriter csharp = new CSharpWriter();
    script.writeCode(csharp);
    assertTrue(csharp.toString(), csharp.toString().startsWith("if (Request.HttpMethod.Equals(\"GET\""));
    ScriptWriter java = new ScriptWriter();
    script.writeCode(java);
    assertTrue(java.toString(), java.toString().startsWith("if (request.getMethod().equalsIgnoreCase(\"GET\")"));
  }

  @Test
  public void cacheInASectionKeepsTheContextAndItsLine() {
    String code = java("<rsb:script><rsb:script><rsb:cache duration=\"5\" key=\"k\"/>a</rsb:script><rsb:script>b</rsb:script></rsb:script>");
    assertTrue(code, code.indexOf("/*##line 1 \"/app/all.rsb\"#*/\n    RSBCacheKeyWord cacheKeyWord") != -1);
    assertTrue(code, code.indexOf("RSBRootKeyWord.Exec(rootKeyWord1, ctx1);") != -1);
  }

  @Test
  public void callInACatchReturnsItsOwnFlag() {
    String code = java("<rsb:script><rsb:call op=\"a\"><rsb:catch><rsb:call op=\"b\"><rsb:catch>c</rsb:catch></rsb:call></rsb:catch></rsb:call></rsb:script>");
    assertTrue(code, code.indexOf("return caughtEx1;") != -1);
  }

  @Test
  public void scriptHandlersReturnTheirOwnFlag() {
    JavaWriter writer = new JavaWriter();
    writer.newVariable("caughtEx");
    parse("<rsb:script>a<rsb:catch>c</rsb:catch></rsb:script>").writeProcessException(writer, true);
    assertTrue(writer.toString(), writer.toString().indexOf("boolean caughtEx1 = false;") != -1 && writer.toString().indexOf("return caughtEx1;") != -1);
  }

  @Test
  public void keywordsBuiltWithoutAParseTreeWriteTheirCode() {
    JavaWriter writer = new JavaWriter();
    new IfTag("rsb:if", null, "x", "equals", "1", null, "break").writeCode(writer);
    new PushNode("rsb:push", null, "t", null, null, null).writeCode(writer);
    assertEquals("if (RSBIfKeyWord.Exec(new RSBIfKeyWord(\"rsb:if\", null, \"x\", \"equals\", \"1\", null, \"break\"), ctx)) {\n"
        + "  throw new RSBBreakException(null);\n}\n"
        + "RSBPushKeyWord.Exec(new RSBPushKeyWord(\"rsb:push\", null, \"t\", null, null, null\n  /*#, null#*/), ctx);\n", writer.toString());
  }

  @Test
  public void compiledTemplateRendersUntilItsFileChanges() throws Exception {
    script("main.rsb", "<rsb:script>[<rsb:render template=\"template://t.rst?n=1\"/>]</rsb:script>");
    File template = script("t.rst", "one [_input.n]");
    assertEquals("[one 1]", read(open("GET", "/main.rsb")));
    script("t.rst", "two [_input.n]");
    template.setLastModified(template.lastModified() + 60000);
    assertEquals("[two 1]", read(open("GET", "/main.rsb")));
  }
}
