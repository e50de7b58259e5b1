package GalviLin;

import java.util.Hashtable;

/**
 * The settings of one connection, read from its connection string ("Name=value;Name2=value2")
 * and looked up ignoring case, with what may be shown of them.
 */
public class ConnectionInfo {
    private static final int SENSITIVITY_SLOT = 9;

    private final DataSet values = new DataSet();
    private final Hashtable sensitivity = new Hashtable();
    private final String[] hiddenNames;
    private final boolean showSessionValues;

    /**
     * The platform names the property list whose sensitivity marks (PASSWORD, SENSITIVE) apply;
     * hiddenNames are the properties the connection keeps out of listings; showSessionValues
     * lets listings show the session properties' values.
     */
    public ConnectionInfo(String connectionString, String platform, String[] hiddenNames,
        boolean showSessionValues)
    {
        String[] pairs = StringUtils.split(connectionString, ";", true, false);
        for (int i = 0; pairs != null && i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0)
                values.setValue(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
        }
        ResultSet2 props = QueryRunner.loadConnectionProperties(platform);
        while (props != null && props.next())
            sensitivity.put(props.getString(0).toLowerCase(), props.getString(SENSITIVITY_SLOT));
        this.hiddenNames = hiddenNames == null ? new String[0] : hiddenNames;
        this.showSessionValues = showSessionValues;
    }

    /**
     * The value the connection string gives the property, or null.
     */
    public String getProperty(String name) {
        return values.getValue(name, false);
    }

    public boolean isHidden(String name) {
        return contains(hiddenNames, name);
    }

    /**
     * Declared SENSITIVE, or one of the names SecretParamFilter guards.
     */
    public boolean isSensitive(String name) {
        return "SENSITIVE".equals(sensitivity.get(name.toLowerCase()))
            || contains(SecretParamFilter.PROTECTED_NAMES, name);
    }

    /**
     * Declared PASSWORD.
     */
    public boolean isRestricted(String name) {
        return "PASSWORD".equals(sensitivity.get(name.toLowerCase()));
    }

    public boolean showSessionValues() {
        return showSessionValues;
    }

    private static boolean contains(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (RsbUtils.equalsIgnoreCaseNullSafe(names[i], name))
                return true;
        }
        return false;
    }
}
