/*
 * Runs scripts from a temporary folder in the background through RsbIterator and checks how a
 * reader pulls their rows. The calls tested are hasNext with a wait, peek, fetchOne, readRows into
 * an array and transferRows into another request. The status data set, state callbacks, queue
 * size, overflow policy, reader timeout and abort are checked too. Every iterator is built on the
 * request made in setUp, and in these tests the status state reads 3 once a run has ended.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

/**
 * Job S16: an operation run in the background, its rows pulled through RsbIterator's calls.
 */
public class RsbIteratorTest {
  private File folder;
  private ServerRequest request;

  @Before
  public void setUp() throws Exception {
    folder = Files.createTempDirectory("iter").toFile();
    write("rows.rsb", "<rsb:script><rsb:push title=\"one\"/><rsb:push title=\"two\"/><rsb:push title=\"three\"/></rsb:script>");
    write("echo.rsb", "<rsb:script><rsb:push title=\"hi [_input.name]\"/></rsb:script>");
    write("many.rsb", "<rsb:script><rsb:push title=\"1\"/><rsb:push title=\"2\"/><rsb:push title=\"3\"/><rsb:push title=\"4\"/></rsb:script>");
    // The request comes from a runtime rooted at folder and writes to a byte stream no test reads.
    request = newRequest();
  }

  private void write(String name, String text) throws Exception {
    Files.write(new File(folder, name).toPath(), text.getBytes("UTF-8"));
  }

  private ServerRequest newRequest() throws Exception {
    ConnectorRuntime runtime = new ConnectorRuntime("http://localhost/", folder.getPath());
    return (ServerRequest) runtime.createRequest(new FormatDispatcher((RowCollector) null), new ByteArrayOutputStream(), null, new ExecutionOptions(), 0);
  }

  private static String title(ResultPage page) {
    // A pushed row carries its title attribute under the name rss:title.
    return ((DataWrapper) page).getDataSet().getValue("rss:title", false);
  }

  @Test
  public void rowsAreQueuedPeekedFetchedAndReadUntilNoneIsLeft() throws Exception {
    final Vector states = new Vector();
    RsbIterator it = RsbIterator.create(request, "rows.rsb", null, null, null, false);
    it.setStatusListener(new StatusListener() {
      public void stateChanged(int state) {
        states.addElement(Integer.valueOf(state));
      }
    });
    // The first hasNext starts the run and returns once a row is queued; peek leaves that row in
    // place, so fetchOne returns the same one.
    assertTrue(it.hasNext(RsbIterator.WAIT_FOREVER));
    assertEquals("one", title(it.peek()));
    assertEquals("one", title(it.fetchOne()));
    DataSet[] buf = new DataSet[5];
    int n = 0;
    // readRows may hand over fewer rows than asked while the run is still pushing, so the loop
    // waits again and fills the buffer from offset n until both remaining rows arrive.
    while (n < 2) {
      it.hasNext(RsbIterator.WAIT_FOREVER);
      n += it.readRows(buf, n, 5);
    }
    assertEquals("two", buf[0].getValue("rss:title", false));
    assertEquals("three", buf[1].getValue("rss:title", false));
    assertFalse(it.hasNext(RsbIterator.WAIT_FOREVER));
    DataSet status = ((DataWrapper) it.getStatus()).getDataSet();
    assertEquals("True", status.getValue("isfinished", false));
    assertEquals("rows.rsb", status.getValue("operation", false));
    // A run that ends normally reports state 1 and then 3 to the listener.
    assertEquals("[1, 3]", states.toString());
    try {
      // With the queue empty and the run finished, fetchOne throws rather than returning nothing.
      it.fetchOne();
      fail();
    } catch (OperationException e) {
      assertEquals("No available item.", e.getMessage());
    }
  }

  @Test
  public void transferRowsMovesTheRowsThereAreWithTheInputsGivenToAnOperationOrScript() throws Exception {
    DataSet params = new DataSet();
    params.setValue("name", "ann");
    Operation op = RsbUtils.resolveResource(request.getRenderContext(), folder.getPath(), "echo.rsb");
    ScriptOperation script = new ScriptOperation(new File(folder, "echo.rsb").getPath());
    script.load();
    // The same inputs go to a resolved operation, a loaded ScriptOperation and a script name;
    // rows.rsb ignores them and yields three rows.
    Object[] calls = { op, script, "rows.rsb" };
    String[] expected = { "hi ann", "hi ann", "one two three" };
    int[] counts = { 1, 1, 3 };
    for (int i = 0; i < calls.length; i++) {
      RsbIterator it = RsbIterator.create(request, calls[i], new DataWrapper(params), null, null, true);
      ServerRequest target = newRequest();
      final StringBuffer got = new StringBuffer();
      // The sink on the target's context receives each moved row, and transferRows returns how
      // many it moved, at most 10 per call.
      target.getRenderContext().pushSink(new RowSink() {
        public void addItem(RenderContext ctx, DataNode item) {
          got.append(got.length() == 0 ? "" : " ").append(item.getValue("rss:title", false));
        }
      });
      int moved = 0;
      while (it.hasNext(RsbIterator.WAIT_FOREVER)) {
        moved += it.transferRows(target, 10);
      }
      assertEquals(counts[i], moved);
      assertEquals(expected[i], got.toString());
    }
  }

  @Test
  public void parametersGivenAsATableAreTheRunsInputs() throws Exception {
    java.util.Hashtable v = new java.util.Hashtable();
    v.put("name", "bob");
    // Inputs given as a Hashtable in the fourth argument bind just like a DataWrapper in the
    // third, and fetchOne works without a prior hasNext.
    RsbIterator it = RsbIterator.create(request, "echo.rsb", null, v, null, true);
    assertEquals("hi bob", title(it.fetchOne()));
  }

  @Test
  public void withTheDropPolicyRowsBeyondTheQueueAreLostButTheCallbackSeesEach() throws Exception {
    final StringBuffer seen = new StringBuffer();
    RsbIterator it = RsbIterator.create(request, "many.rsb", null, null, new RowSink() {
      public void addItem(RenderContext ctx, DataNode item) {
        seen.append(item.getValue("rss:title", false));
      }
    }, false);
    // A queue of two with the drop policy keeps rows 1 and 2 and drops 3 and 4, while the sink
    // callback still sees all four.
    it.setQueueSize(2);
    it.setOverflowPolicy(RsbIterator.POLICY_DROP);
    it.hasNext(RsbIterator.NO_WAIT);
    // NO_WAIT returns at once, so the test polls until the state reads 3.
    while (!"3".equals(((DataWrapper) it.getStatus()).getDataSet().getValue("state", false))) {
      Thread.sleep(20);
    }
    DataSet[] buf = new DataSet[4];
    assertEquals(2, it.readRows(buf, 0, 4));
    assertEquals("2", buf[1].getValue("rss:title", false));
    assertEquals("1234", seen.toString());
  }

  @Test
  public void aReaderIdleLongerThanTheTimeoutGetsTimeoutAndTheBlockedRunStops() throws Exception {
    RsbIterator it = RsbIterator.create(request, "many.rsb", null, null, null, false);
    it.setQueueSize(1);
    // The timeout is in seconds. The reader idles 1.5 s, so the next fetchOne fails, and the run
    // blocked on the one-slot queue must end within 3 s.
    it.setTimeout(1);
    assertTrue(it.hasNext(RsbIterator.WAIT_FOREVER));
    Thread.sleep(1500);
    try {
      it.fetchOne();
      fail();
    } catch (OperationException e) {
      assertEquals("Timeout.", e.getMessage());
    }
    long start = System.currentTimeMillis();
    while (!"3".equals(((DataWrapper) it.getStatus()).getDataSet().getValue("state", false))) {
      assertTrue(System.currentTimeMillis() - start < 3000);
      Thread.sleep(20);
    }
  }

  @Test
  public void abortStopsARunBlockedOnAFullQueue() throws Exception {
    RsbIterator it = RsbIterator.create(request, "many.rsb", null, null, null, false);
    it.setQueueSize(1);
    assertTrue(it.hasNext(RsbIterator.WAIT_FOREVER));
    // With a one-slot queue the run blocks on its second row, so after 200 ms the state is still
    // 1.
    Thread.sleep(200);
    assertEquals("1", ((DataWrapper) it.getStatus()).getDataSet().getValue("state", false));
    // The state reads 3 as soon as abort returns.
    it.abort(new OperationException("test", "stopped"));
    DataSet status = ((DataWrapper) it.getStatus()).getDataSet();
    assertEquals("3", status.getValue("state", false));
    // the row the run was blocked on is still queued; the abort's own error is not
    assertEquals(2, it.readRows(new DataSet[4], 0, 4));
    assertTrue(it.isFinished());
  }

  @Test
  public void aRunAbortedAfterTheWaitIsNotStartedAgainByTheReader() throws Exception {
    // entered tells the test that the callback holds the run, and release keeps it there until
    // after the checks, so the abort lands while the run is busy.
    final java.util.concurrent.CountDownLatch entered = new java.util.concurrent.CountDownLatch(1);
    final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
    final Vector states = new Vector();
    RsbIterator it = RsbIterator.create(request, "many.rsb", null, null, new RowSink() {
      public void addItem(RenderContext ctx, DataNode item) {
        entered.countDown();
        while (release.getCount() > 0) {
          try {
            release.await();
          } catch (InterruptedException e) {
          }
        }
      }
    }, false);
    it.setStatusListener(new StatusListener() {
      public void stateChanged(int state) {
        states.addElement(Integer.valueOf(state));
      }
    });
    it.hasNext(RsbIterator.NO_WAIT);
    entered.await();
    it.abort(new OperationException("test", "stopped"));
    // The reader's wait returns false instead of starting the run again, and the listener has seen
    // 1, 2 and 3.
    assertFalse(it.hasNext(RsbIterator.WAIT_FOREVER));
    assertEquals("[1, 2, 3]", states.toString());
    // Frees the blocked callback so the background run can end.
    release.countDown();
  }

  @Test
  public void theLogItemKeepsTheLastMessagePerLevelForScriptsAndWritesItToTheLog() throws Exception {
    // [_log.error] reads that level's last message; info is never set, so it renders empty.
    write("log.rsb", "<rsb:script>[_log.error]|[_log.info]</rsb:script>");
    RenderContext ctx = request.getRenderContext();
    java.io.PrintStream err = System.err;
    ByteArrayOutputStream logged = new ByteArrayOutputStream();
    // System.err is swapped to capture what the _log item writes, and restored in finally.
    System.setErr(new java.io.PrintStream(logged, true, "UTF-8"));
    try {
      ctx.getDataSet("_log").setValue("error", "first");
      // Level names ignore case: ERROR replaces the error message, and each set writes a line
      // headed by the level in upper case.
      ctx.getDataSet("_log").setValue("ERROR", "disk full");
    } finally {
      System.setErr(err);
    }
    assertEquals("ERROR: first\nERROR: disk full\n", logged.toString("UTF-8").replace("\r", ""));
    // Three levels are listed, error, info and warning, in lower case.
    assertEquals("[error, info, warning]", ctx.getDataSet("_log").listNames("*", false).toString());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ctx.setOutputStream(out);
    RsbUtils.resolveResource(ctx, folder.getPath(), "log.rsb").load(ctx, false);
    assertEquals("disk full|", out.toString("UTF-8"));
  }
}
