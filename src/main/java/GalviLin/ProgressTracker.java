/*
 * Turns a current count into a whole percentage of a total set beforehand, e.g. 50 of 200 gives
 * 25; the last result, initially -1, is kept when either value is not positive.
 */
package GalviLin;

class ProgressTracker
{
  long total = 0L;
  
  private int percent = -1;
  
  public ProgressTracker() {}
  
  public void setTotal(long value) {
    total = value;
  }
  
  int computePercent(long current) {
    if ((total > 0L) && (current > 0L)) {
      percent = ((int)(100L * current / total));
    }
    return percent;
  }
}
