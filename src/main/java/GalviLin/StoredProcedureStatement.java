/*
 * Runs a stored procedure statement. doExecute first binds and checks the parameters. A blocked
 * procedure name is then run as a local script, and any other procedure is executed with the
 * parameters through the request context. Metadata is fetched from the provider on first use and
 * cached, and bindParameters reuses it for positional names and validation. The validateParams
 * flag drives checks in both validateProcedure and bindParameters, and it is only set when
 * readConfig runs, which validateProcedure does first.
 */
package GalviLin;

import java.io.ByteArrayOutputStream;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class StoredProcedureStatement extends SqlStatement {

  /**
   * Values for specialMode: unset until getSpecialMode first resolves it, then direct or local for
   * the statement's lifetime.
   */
  private static final int MODE_UNSET = -1;
  private static final int MODE_DIRECT = 0;
  private static final int MODE_LOCAL = 1;

  // Procedures that are executed locally instead of through the provider.
  private static final String[] blockedProcedures = new String[] { "sys_installtriallicense", "sys_activatelicense" };

  /**
   * Cached by getMetadata after the first successful provider lookup; a failed lookup leaves it
   * null so the next call retries.
   */
  protected ProcedureMetadata metadata = null;
  protected ProcedureMetadata fallbackMetadata = null;

  private int specialMode = MODE_UNSET;
  private boolean validateParams = false;


  /**
   * StoredProcedureStatement constructor.
   */
  public StoredProcedureStatement() {
    super();
  }

  /**
       *  Read configuration settings.
       */
  @Override
  public void readConfig() {

    // Defaults to false, so without the property neither procedure existence nor parameter names
    // are checked.
    validateParams = (provider.getBooleanProperty("ValidateStoredProcedureParameters", false));

  }

  public ProcedureMetadata getMetadata() throws RenderException {

    if (metadata == null) {
      QualifiedName procRef = getProcedureRef();

      try {
        String database = procRef.getCatalog();
        String schema = procRef.getSchema();
        String name = procRef.getName();
        metadata = provider.getProcedureMetadata(database, schema, name);
      }
      catch (Exception e) {
        throw new RenderException("StoredProcedureStatement", CodedException.messageOf(e), e);
      }
    }

    return metadata;
  }


  /**
       *  Do the necessary work to execute the Stored Procedure
       */
  @Override
  protected Cursor doExecute() throws Exception {

    // Bind Parameters:
    bindParameters();

    // Blocked procedures skip the provider entirely and run as scripts through executeLocal.
    if (MODE_DIRECT == getSpecialMode()) {
      return executeLocal();
    }
    RequestContext context = getRequestContext();

    Cursor result;

    // Is the procedure already prepared and bound?
    if (prepared != null && binding != null) {
      // An earlier prepared statement is reused only when both prepared and binding are set;
      // otherwise the procedure is prepared anew before executing.
      result = context.execute(prepared, parameters, getExecutionOptions());
    }
    else {
      prepared = context.prepare(new ExecutionRequest(procedure, getScope(), null, null));
      result = context.execute(prepared, parameters, getExecutionOptions());
    }

    // Did we get a result back?
    if (result == null)
      throw ErrorFactory.create("ExecuteException", "The \"{0}\" Stored Procedure is not found.", new Object[] {
        procedure.getName()
      });

    // Return the data:
    return result;
  }


  /**
       *  Evaluates whether the connector can execute the procedure.
       */
  @Override
  protected void checkPermissions() throws Exception {

    // Call the base class:
    super.checkPermissions();

    // Check for EXECUTE flag:
    if (checkExecute && !provider.supports(DbConnection.EXECUTE))
      throw ErrorFactory.create("SpStatement", "The provider does not allow the \"{0}\" operation.", new Object[] {
        "EXECUTE"
      });

    // A read-only source may still execute procedures when the provider explicitly allows them.
    if (provider.getBooleanProperty("readonly", false) && !provider.allowsReadOnlyProcedures()) {
      throw ErrorFactory.create("ExecuteException", "The read-only data source supports only SELECT queries.", new Object[] {});
    }
  }

  /**
   * Checks that the procedure exists when parameter validation is enabled.
   */
  @Override
  protected void validateProcedure() throws Exception {
    QualifiedName procRef = getProcedureRef();
    // Loads validateParams here, because bindParameters reads it later.
    readConfig();

    if (validateParams) {
      ResultTable procedureRows = null;
      try {
        procedureRows = provider.getProcedures(procRef.getCatalog(), procRef.getSchema(), procRef.getName(), true);
      }
      catch (Exception ignore) {
        // Do nothing -- procedureRows will be null or 0 in size, so we will throw the exception below.
      }

      // A lookup that threw and one that returned no rows both end in the same "does not exist"
      // error.
      if (procedureRows == null || procedureRows.getRowCount() == 0)
        throw ErrorFactory.create("ExecuteException", "The procedure '{0}' does not exist.", new Object[] {
          procRef.getName()
        });
    }
  }


  /**
       * Get rows affected
       */
  @Override
  public int getRowsAffected() {

    // Locally run procedures report no affected rows, because no provider statement was executed.
    if (MODE_DIRECT == getSpecialMode()) {
      return 0;
    }
    else {
      return super.getRowsAffected();
    }
  }

  /**
  *  Get the named Procedure
  */
  protected QualifiedName getProcedureRef() {

    // Does the procedure have a resource associated with it?
    if (procedure.getResource() != null)
      return procedure.getReference().getQualifiedName();
    else {
      // A resource-backed procedure uses its reference name; otherwise the raw name is split into
      // catalog, schema and name, and if that split fails the whole raw string becomes the name.
      String[] parts = null;
      try {
        parts = NameParser.split(new NameReader(procedure.getName()));
      }
      catch (Exception ee) {
        return new QualifiedName(procedure.getName());
      }
      return new QualifiedName(parts[0], parts[1], parts[2]);
    }
  }

  /**
       *  Bind named parameter values
       */
  protected void bindParameters() throws Exception {

    ProcedureMetadata meta = null;
    List paramNames = null;

    if (parameters != null) {
      // One-based position, so the first null parameter is reported as 1.
      int counter = 0;
      for (StatementParameter param : parameters) {
        counter++;

        if (param == null)
          throw ErrorFactory.create("ExecuteException", "Unable to bind the parameter: {0}.", new Object[] { counter });

        String pName = param.getName();

        if (pName == null || pName.length() <= 0) {
          // Error: name is empty!
          throw ErrorFactory.create("ExecuteException", "Parameter name is empty.", new Object[] { pName });
        }

        //Handle parameters prefixed with an @
        if (pName.startsWith("@")) {
          // "@id" and "id" are treated alike; "@" alone becomes empty and then falls through as a
          // non-numeric name.
          pName = pName.substring(1);
        }

        //Handle parameters given in the form of numbers
        int pIndex = -1;
        // The 'Z' placeholder keeps an empty name from entering the numeric branch.
        char c = (pName.length() > 0 ? pName.charAt(0) : 'Z');
        if (c >= '1' && c <= '9') {
          try {
            // A name like "2x" starts with a digit but does not parse, so pIndex stays -1 and the
            // name is left as given.
            pIndex = Integer.parseInt(pName);
          }
          catch (Exception ex) { }

          // Positional names are built once per call and shared by all numeric parameters.
          if (paramNames == null) {
            if (meta == null)
              meta = getMetadata();
            paramNames = getParamNames(meta);
          }

          // Example: "@2" with names [a, b, c] becomes "b"; "5" exceeds the three names and keeps
          // its numeric name.
          if (pIndex != -1 && (pIndex - 1) < paramNames.size()) {
            pName = (String) paramNames.get(pIndex - 1);
            param.setName(pName);
          }
        }

        // Validate parameters when enabled:
        if (validateParams) {
          if (meta == null)
            meta = getMetadata();

          int pos = meta.indexOfParameter(pName);
          if (pos == -1) {
            // a name with a '#' suffix is accepted if its base name exists
            int hashPos = pName.indexOf('#');
            // Example: "item#1" passes when "item" is a declared parameter.
            if (hashPos != -1 && meta.indexOfParameter(pName.substring(0, hashPos)) != -1) {
              continue;
            }
            throw ErrorFactory.create("ExecuteException", "The parameter '{0}' does not exist.", new Object[] {
              pName
            });
          }
        }
      }

      // Reached only after every parameter was bound and, when enabled, validated; the datetime
      // format comes from global settings with the shown default.
      BooleanParser.apply(procedure, parameters, GlobalSettings.current.getString(ConnectionProperty.SourceDatetimeStringFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz"));
    }
  }


  /**
   * Result-column entries are dropped so that positional numbers count only declared parameters.
   */
  private List<String> getParamNames(ProcedureMetadata meta) {
    List params = meta.getParameters();
    List<String> paramNames = new ArrayList<String>();
    for (int i = 0; i < params.size(); i++) {
      // skip parameters with direction 3
      if (((ParameterInfo) params.get(i)).getDirection() != DatabaseMetaData.procedureColumnResult)
        paramNames.add(((ParameterInfo) params.get(i)).getName());
    }

    return paramNames;
  }

  private int getSpecialMode() {

    // Computed once; later calls return the cached mode.
    if (MODE_UNSET == specialMode) {
      specialMode = MODE_LOCAL;  // default

      QualifiedName procedure = getProcedureRef();

      if (procedure != null) {
        String[] blocked = blockedProcedures;

        for (String sp : blocked) {
          // Only the procedure name is compared, case-insensitively; catalog and schema are
          // ignored.
          if (RsbUtils.equalsIgnoreCaseNullSafe(sp, procedure.getName())) {
            specialMode = MODE_DIRECT;
          }
        }
      }
    }

    return specialMode;

  }

  private Cursor executeLocal() throws Exception {

    QualifiedName procRef = getProcedureRef();
    ScriptEngine ds = new ScriptEngine(provider, null);
    // Loads a script named after the procedure with the "rsb" suffix.
    ScriptOperation imp = ds.load(procRef.getName() + "." + "rsb", 2);

    if (imp == null) {
      throw ErrorFactory.create("ExecuteException", "The procedure '{0}' does not exist.", new Object[] { procRef.getName() });
    }

    Hashtable vars = new Hashtable();
    if (parameters != null) {
      int nVals = parameters.size();
      for (int i = 0; i < nVals; i++) {
        StatementParameter param = parameters.get(i);
        // Keys are lower-cased, so parameters whose names differ only in case overwrite each other
        // and the later one wins.
        vars.put(param.getName().toLowerCase(), param.getValue());
      }
    }

    ByteArrayOutputStream response = new ByteArrayOutputStream();

    ds.run(ds.createContext(vars, response), imp);

    // Whatever the script writes to response is discarded; the caller gets an empty result with no
    // columns and no rows.
    return new QueryResultBuilder(provider, null).project(new ColumnMeta[0], new Vector<Vector>()).getResultSet();
  }

}
