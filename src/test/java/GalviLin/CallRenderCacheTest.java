/*
 * Runs the script server over a folder of script files through ServerTestBase, covering call,
 * render, cache and import. script() writes a file into that folder; get() returns the status, a
 * colon, and the response body. Calls read the rows pushed by other scripts and run their body
 * once per row. Saved feeds and cache files are later read back by name or key. Most tests take
 * their rows from three.rsb, which is written before each test.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs S6 (call), S7 (render), S8 (cache) and S9 (imports): the real server over a folder of
 * scripts.
 */
public class CallRenderCacheTest extends ServerTestBase {
  @Before
  public void writeThree() throws Exception {
    // Pushes three items titled one, two and three; most calls below read this feed.
    script("three.rsb", "<rsb:script><rsb:push title=\"one\"/><rsb:push title=\"two\"/><rsb:push title=\"three\"/></rsb:script>");
  }

  @Test
  public void callRunsItsBodyOncePerRow() throws Exception {
    // The first block prints "[" and the last prints "]", and [_separator] is empty on the first
    // row and a comma after it. empty.rsb pushes nothing, so that call runs only its else branch.
    script("call.rsb", "<rsb:script><rsb:call op=\"three.rsb\"><rsb:first>[</rsb:first>[_separator][rss:title]"
        + "<rsb:last>]</rsb:last></rsb:call>"
        + "<rsb:call op=\"empty.rsb\">row<rsb:else>none</rsb:else></rsb:call></rsb:script>");
    script("empty.rsb", "<rsb:script></rsb:script>");
    assertEquals("200:[one,two,three]none", get("/call.rsb"));
    // items the body pushes go to the feed, not back into the call
    script("callpush.rsb", "<rsb:script><rsb:call op=\"three.rsb\"><rsb:push title=\"got [rss:title]\"/></rsb:call></rsb:script>");
    // The pushed items appear as titles in the RSS output of callpush.rsb.
    String feed = get("/callpush.rsb");
    assertTrue(feed, feed.contains("<title>got one</title>") && feed.contains("<title>got three</title>"));
  }

  @Test
  public void calledScriptTestsItsInputsAsWhenRequested() throws Exception {
    script("x.rsb", "<rsb:script>[who]:<rsb:if attr=\"who\" operator=\"notnull\">has<rsb:else>none</rsb:else></rsb:if>;</rsb:script>");
    script("callx.rsb", "<rsb:script><rsb:call op=\"x.rsb?who=Ann\"></rsb:call>|<rsb:call op=\"x.rsb\"></rsb:call></rsb:script>");
    // Query values in a call's op reach the called script just as request parameters do. A second
    // call without a query sees no who left over from the first.
    assertEquals("200:Ann:has;", get("/x.rsb?who=Ann"));
    assertEquals("200:Ann:has;|:none;", get("/callx.rsb"));
  }

  @Test
  public void callWhoseOperationCannotBeResolvedLeavesTheHostsSession() throws Exception {
    script("lost.rsb", "<rsb:script><rsb:call op=\"resource://x.txt\"/></rsb:script>");
    ExecutionOptions options = new ExecutionOptions();
    options.authToken = "session";
    // Runs the script directly against a runtime rather than over HTTP, so that the options object
    // can be inspected after the call fails.
    ConnectorRuntime runtime = new ConnectorRuntime("http://localhost/", folder.getPath());
    ServerRequest request = (ServerRequest) runtime.createRequest(new FormatDispatcher((RowCollector) null), new ByteArrayOutputStream(), null, options, 0);
    ScriptOperation script = new ScriptOperation(new File(folder, "lost.rsb").getPath());
    script.load();
    try {
      script.run(request.getRenderContext());
    } catch (RenderException expected) {
    }
    // The failed call still leaves the caller's auth token as it was.
    assertEquals("session", options.authToken);
  }

  @Test
  public void pagingShowsTheRowsOfTheRequestedPage() throws Exception {
    script("page.rsb", "<rsb:script><rsb:call op=\"three.rsb\" page=\"[p]\" pagesize=\"2\">[rss:title];</rsb:call>|"
        + "<rsb:call op=\"three.rsb\" pagesize=\"0\">[rss:title];</rsb:call>|"
        + "<rsb:call op=\"three.rsb\" page=\"3\" pagesize=\"2\">[rss:title];<rsb:else>none</rsb:else></rsb:call></rsb:script>");
    // pagesize 0 falls back to 10 rows a page; a page past the rows shows none, and no else runs
    assertEquals("200:one;two;|one;two;three;|", get("/page.rsb?p=1"));
    // With two rows a page, page 2 holds only the third row. The third call asks for page 3, which
    // has no rows, and prints nothing at all.
    assertEquals("200:three;|one;two;three;|", get("/page.rsb?p=2"));
    // paging is set anew each time the call runs: a page that is no number shows every row
    script("again.rsb", "<rsb:script><rsb:enum list=\"2,x\" separator=\",\">(<rsb:call op=\"three.rsb\" page=\"[_value]\">[rss:title];</rsb:call>)</rsb:enum></rsb:script>");
    // The value "2" asks for page 2 at the default of ten rows, which is empty because the three
    // rows fit on page 1. The value "x" is not a number, so that call shows all three rows.
    assertEquals("200:()(one;two;three;)", get("/again.rsb"));
  }

  @Test
  public void savedFeedIsReplayedUnderItsKey() throws Exception {
    // save stores the called feed, and [_feeds.mine] prints its rsbcache URL. The second call uses
    // that URL as its op to replay the rows.
    script("save.rsb", "<rsb:script><rsb:call op=\"three.rsb\" save=\"mine\"/>[_feeds.mine]|"
        + "<rsb:call op=\"[_feeds.mine]\">[rss:title] </rsb:call></rsb:script>");
    script("other.rsb", "<rsb:script><rsb:call op=\"rsbcache://local/mem/nosuchfeed\"/></rsb:script>");
    String body = get("/save.rsb?x=1");
    // The query x=1 ends up in the saved key, so the URL holds the feed name, the operation and
    // the query.
    assertTrue(body, body.startsWith("200:rsbcache://local/mem/"));
    assertTrue(body, body.endsWith("|one two three "));
    // the key holds the feed name, the operation and the query
    String key = body.substring("200:rsbcache://local/mem/".length(), body.indexOf('|'));
    assertEquals("mine/three.rsb?x=1", ByteUtils.decodeString(8, key));
    body = get("/other.rsb");
    // A mem key that was never saved gives a 500 with this message.
    assertTrue(body, body.startsWith("500:") && body.contains("is not one of the saved feeds"));
    // the disk form: a feed file under the scripts folder (here one the cache keyword wrote)
    script("feed.rsb", "<rsb:script><rsb:cache file=\"saved.xml\" duration=\"1\"/><rsb:push title=\"a\"/><rsb:push title=\"b\"/></rsb:script>");
    script("disk.rsb", "<rsb:script><rsb:call op=\"rsbcache://local/disk/saved.xml\">[rss:title];</rsb:call></rsb:script>");
    script("outside.rsb", "<rsb:script><rsb:call op=\"rsbcache://local/disk/../x.xml\"/></rsb:script>");
    get("/feed.rsb");
    assertEquals("200:a;b;", get("/disk.rsb"));
    body = get("/outside.rsb");
    // A disk path that climbs out of the folder with ".." is refused with the same message as an
    // unknown feed.
    assertTrue(body, body.startsWith("500:") && body.contains("is not one of the saved feeds"));
  }

  @Test
  public void builtInOperationsAreCalledByName() throws Exception {
    // out="o" sets the prefix under which each row's attributes are read.
    script("builtin.rsb", "<rsb:script><rsb:call op=\"rsbListFormatters?type=attribute\" out=\"o\">[_separator][o.rsb:shortname]</rsb:call></rsb:script>");
    script("unknown.rsb", "<rsb:script><rsb:call op=\"rsbNoSuchOperation\"/></rsb:script>");
    assertEquals("200:datediff,divide,guid", get("/builtin.rsb"));
    script("withinfo.rsb", "<rsb:script><rsb:info title=\"With info\"><input name=\"who\" desc=\"Whom.\"/></rsb:info>hi</rsb:script>");
    // each call's query goes into an input of its own: the second call gets one name, not two
    script("info.rsb", "<rsb:script><rsb:call op=\"rsbGetInfo?name=withinfo.rsb&type=input\">[info:name];</rsb:call>"
        + "<rsb:call op=\"rsbGetInfo?name=rsbListFormatters&type=input\">[info:name];</rsb:call></rsb:script>");
    // The first call lists withinfo.rsb's single input, who. The second lists the three inputs of
    // rsbListFormatters.
    assertEquals("200:who;assembly;mask;type;", get("/info.rsb"));
    String body = get("/unknown.rsb");
    // An unknown built-in name gives 404, with the quotes in the message escaped as &apos;.
    assertTrue(body, body.startsWith("404:") && body.contains("The operation &apos;rsbNoSuchOperation&apos; was not found."));
  }

  @Test
  public void renderWritesToTheOutputAnItemOrAFile() throws Exception {
    script("tpl.rst", "<rsb:script>Dear [who]</rsb:script>");
    // in="_input" gives the inline template the request's who, which is Bob. to writes the result
    // into res.text, so only the [res.text] after it prints. saveas writes to out.txt, so that
    // render adds nothing to the output.
    script("render.rsb", "<rsb:script><rsb:render template=\"tpl.rst?who=Ann\"/>|<rsb:render templatedata=\"inline [who]\" in=\"_input\"/>|"
        + "<rsb:render template=\"tpl.rst?who=Cy\" to=\"res.text\"/>[res.text]|<rsb:render template=\"tpl.rst?who=Di\" saveas=\"out.txt\"/></rsb:script>");
    // The four renders print Dear Ann, inline Bob, Dear Cy, and an empty part for the saveas
    // render.
    assertEquals("200:Dear Ann|inline Bob|Dear Cy|", get("/render.rsb?who=Bob"));
    assertEquals("Dear Di", new String(Files.readAllBytes(new File(folder, "out.txt").toPath()), "UTF-8"));
    script("failing.rst", "<rsb:script>start <rsb:call op=\"nosuchop\"/></rsb:script>");
    // The template has already written "start" before its call fails; catch adds "caught" and
    // finally adds ".fin".
    script("catch.rsb", "<rsb:script><rsb:render template=\"failing.rst\"><rsb:catch code=\"*\">caught</rsb:catch>"
        + "<rsb:finally>.fin</rsb:finally></rsb:render></rsb:script>");
    assertEquals("200:start caught.fin", get("/catch.rsb"));
    // an error of the catch block is the one that fails the render
    script("catchfails.rsb", "<rsb:script><rsb:render template=\"failing.rst\"><rsb:catch code=\"*\"><rsb:call op=\"catchop\"/></rsb:catch></rsb:render></rsb:script>");
    String body = get("/catchfails.rsb");
    // Only catchop's failure shows in the body.
    assertTrue(body, body.contains("&apos;catchop&apos; was not found") && !body.contains("nosuchop"));
    // once a row: each render gets its own query values
    script("loop.rsb", "<rsb:script><rsb:call op=\"three.rsb\"><rsb:render template=\"tpl.rst?who=[rss:title]\"/>;</rsb:call></rsb:script>");
    // Each row's title goes into the template's query, so the output has one greeting per row.
    assertEquals("200:Dear one;Dear two;Dear three;", get("/loop.rsb"));
  }

  @Test
  public void renderOfASharedOperationRunsFromTheRendersBase() throws Exception {
    // no sub/t.rst: the libraries' operation sub.t (sub/t.rsb) is rendered in its place
    script("sub/t.rsb", "<rsb:script>[who] <rsb:call op=\"x.rsb\">[rss:title]</rsb:call></rsb:script>");
    script("x.rsb", "<rsb:script><rsb:push title=\"top\"/></rsb:script>");
    script("sub/x.rsb", "<rsb:script><rsb:push title=\"sub\"/></rsb:script>");
    // The first render resolves x.rsb from the top folder. With runlocal="false", the second
    // resolves it beside the shared operation in sub/.
    script("shared.rsb", "<rsb:script><rsb:render template=\"sub/t.rst?who=a\"/>|<rsb:render template=\"sub/t.rst?who=b\" runlocal=\"false\"/></rsb:script>");
    assertEquals("200:a top|b sub", get("/shared.rsb"));
  }

  @Test
  public void cacheServesTheOutputWhileFreshAndRegeneratesAfter() throws Exception {
    // Each script is dated an hour back, so it is older than any cache file written during the
    // test.
    File page = script("page.rst", "<rsb:script><rsb:cache file=\"page.cache\" duration=\"1\"/>v=[v]</rsb:script>");
    File keyed = script("keyed.rst", "<rsb:script><rsb:cache key=\"k[k]\" duration=\"1\"/>v=[v]</rsb:script>");
    page.setLastModified(System.currentTimeMillis() - 3600000);
    keyed.setLastModified(System.currentTimeMillis() - 3600000);
    assertEquals("200:v=1", get("/page.rst?v=1"));
    // Within the one-minute duration the cached output for v=1 is served, whatever v now is.
    assertEquals("200:v=1", get("/page.rst?v=2"));
    // one minute old: the duration is over
    new File(folder, "page.cache").setLastModified(System.currentTimeMillis() - 61000);
    // The cache file is dated 61 seconds back, so this request runs the script again and rewrites
    // the cache with v=3.
    assertEquals("200:v=3", get("/page.rst?v=3"));
    assertEquals("200:v=3", get("/page.rst?v=4"));
    // Each key value gets its own entry: k=a keeps v=1, while k=b stores v=3.
    assertEquals("200:v=1", get("/keyed.rst?k=a&v=1"));
    assertEquals("200:v=1", get("/keyed.rst?k=a&v=2"));
    assertEquals("200:v=3", get("/keyed.rst?k=b&v=3"));
    // a feed script keeps its items
    File feed = script("feed.rsb", "<rsb:script><rsb:cache file=\"feed.cache\" duration=\"1\"/><rsb:push title=\"v=[v]\"/></rsb:script>");
    feed.setLastModified(System.currentTimeMillis() - 3600000);
    assertTrue(get("/feed.rsb?v=1").contains("<title>v=1</title>"));
    String cached = get("/feed.rsb?v=2");
    // The second request gets the first request's item back, marked with a cached_date.
    assertTrue(cached, cached.contains("<title>v=1</title>") && cached.contains("cached_date"));
    // a cache file read in several chunks: the characters across their ends come back whole
    File big = script("big.rsb", "<rsb:script><rsb:cache file=\"big.cache\" duration=\"1\"/><rsb:push title=\"t\" encoding=\"cdata\" desc=\""
        + "\u20ac".repeat(210000) + "\"/></rsb:script>");
    big.setLastModified(System.currentTimeMillis() - 3600000);
    get("/big.rsb");
    // Each euro sign comes back as the reference &#8364;, all 210000 of them, from the cache read
    // on the second request.
    assertTrue(get("/big.rsb").contains("<description>" + "&#8364;".repeat(210000) + "</description>"));
  }

  @Test
  public void importedLibrariesResolveNamesBeforeTheFolder() throws Exception {
    script("lib/ops/hello.rsb", "<rsb:script>hello [who]</rsb:script>");
    script("lib/greet.rsb", "<rsb:script>greetings</rsb:script>");
    script("inner.rsb", "<rsb:script>inner</rsb:script>");
    // The import makes m.hello resolve to lib/ops/hello.rsb. greet is found in lib, and inner in
    // the scripts folder.
    script("imp.rsb", "<rsb:script><rsb:import lib=\"lib\" prefix=\"ops\" alias=\"m\"/>"
        + "<rsb:call op=\"m.hello?who=A\"/>|<rsb:call op=\"greet\"/>|<rsb:call op=\"inner\"/></rsb:script>");
    script("bad.rsb", "<rsb:script><rsb:import lib=\"nolib\"/></rsb:script>");
    assertEquals("200:hello A|greetings|inner", get("/imp.rsb"));
    // the library made on the first import is given again, its scripts found while they are there
    new File(folder, "lib/greet.rsb").delete();
    script("greet.rsb", "<rsb:script>top</rsb:script>");
    // With lib/greet.rsb deleted, greet now resolves to the top folder's greet.rsb.
    assertEquals("200:hello A|top|inner", get("/imp.rsb"));
    String body = get("/bad.rsb");
    // Importing a library that does not exist fails the script with a 500.
    assertTrue(body, body.startsWith("500:") && body.contains("Could not find the library &apos;nolib&apos;."));
  }
}
