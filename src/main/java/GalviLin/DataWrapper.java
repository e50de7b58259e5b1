package GalviLin;

/**
 * A DataSet handed out as a ResultPage.
 */
public class DataWrapper implements ResultPage {
  private DataSet dataSet;

  public DataWrapper(DataSet dataSet) {
    this.dataSet = dataSet;
  }

  public DataSet getDataSet() {
    return dataSet;
  }
}
