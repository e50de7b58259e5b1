package GalviLin;

/**
 * The names scripts call the built-in operations by, e.g. "rsbGetInfo" (see OperationRegistry).
 */
public class OperationNames {
  private static final String[][] ALIASES = {
    { "rsbGetInfo", "GalviLin.GetInfoOperation" },
  };

  /**
   * The class name of the built-in operation called by that name (any case), or null.
   */
  public static String lookupAlias(String name) {
    for (int i = 0; i < ALIASES.length; i++) {
      if (ALIASES[i][0].equalsIgnoreCase(name)) {
        return ALIASES[i][1];
      }
    }
    return null;
  }
}
