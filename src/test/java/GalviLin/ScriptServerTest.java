/*
 * Runs scripts through the real server from ServerTestBase. The tests cover inputs from the query
 * and from a form, the api, arc and unprefixed keyword spellings, an error page for a parse error
 * while other scripts keep being served, and a push script answering with XML.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job S1: the real server over a folder of scripts.
 */
public class ScriptServerTest extends ServerTestBase {
  /** Posts the form; returns "code:body". */
  private String request(String path, String form) throws Exception {
    // The query string of the path still carries inputs alongside the posted form.
    return answer(open("POST", path), form, FORM);
  }

  @Test
  public void scriptRunsWithItsInputs() throws Exception {
    script("hello.rsb", "<rsb:script>[greeting], [_input.name]!<rsb:print> Bye.</rsb:print></rsb:script>");
    // %20 in the query decodes to a space, and [greeting] and [_input.name] read the same inputs.
    assertEquals("200:Hello, x y! Bye.", get("/hello.rsb?name=x%20y&greeting=Hello"));
  }

  @Test
  public void keywordSpellingsAndFormInputs() throws Exception {
    script("form.rsb", "<api:script><arc:print>[city]</arc:print><print>/[_input.name]</print></api:script>");
    // city arrives in the posted form and name in the query.
    assertEquals("200:Oslo/Ann", request("/form.rsb?name=Ann", "city=Oslo"));
  }

  @Test
  public void parseErrorGivesAnErrorPageAndTheServerGoesOn() throws Exception {
    script("bad.rsb", "<rsb:script>\n<rsb:nosuchkeyword/>\n</rsb:script>");
    script("ok.rsb", "fine");
    String bad = get("/bad.rsb");
    assertTrue(bad, bad.startsWith("500:") && bad.contains("nosuchkeyword"));
    // A script that does not exist gives 404, and after both failures ok.rsb is still served.
    assertTrue(get("/missing.rsb").startsWith("404:"));
    assertEquals("200:fine", get("/ok.rsb"));
  }

  @Test
  public void layoutOfAScriptIsNotPrinted() throws Exception {
    script("laid.rsb", "<rsb:script>\n  <rsb:push title=\"One\"/>\n  <rsb:print>[name] </rsb:print>\n</rsb:script>\n");
    String rss = get("/laid.rsb?name=Ann");
    // Only the start of the XML answer and the printed name are checked, not the whole feed.
    assertTrue(rss, rss.startsWith("200:<?xml") && rss.contains("Ann "));
  }
}
