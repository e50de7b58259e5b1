package GalviLin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTrackerTest {
  /** -1 until a total and a position are known; then the percent, kept while no new one can be computed. */
  @Test
  public void percentOnceComputable() {
    ProgressTracker p = new ProgressTracker();
    assertEquals(-1, p.computePercent(50));
    p.setTotal(200);
    assertEquals(25, p.computePercent(50));
    assertEquals(25, p.computePercent(0));
  }
}
