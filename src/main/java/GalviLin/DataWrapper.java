package GalviLin;

/**
 * A DataSet handed out as a ResultPage.
 */
public class DataWrapper implements ResultPage {
  private DataSet dataSet;
  private boolean owned;

  public DataWrapper(DataSet dataSet) {
    this.dataSet = dataSet;
  }

  /**
   * With owned, the wrapper holds a data set made for it alone, not one the caller keeps using.
   */
  public DataWrapper(DataSet dataSet, boolean owned) {
    this.dataSet = dataSet;
    this.owned = owned;
  }

  public DataSet getDataSet() {
    return dataSet;
  }

  @Override
  public String getString(String name) {
    return dataSet.getValue(name, false);
  }
}
