package GalviLin;

class ExecTypeStatement extends BaseStatement {
  /**
  * ExecTypeStatement constructor.
  */
  public ExecTypeStatement() {
    // The type is assigned after super(), so this value is the one that remains.
    super();

    // Assign the statement type:
    statementType = 22;
  }
}
