package GalviLin;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings of one connection, read from its connection string ("Name=value;Name2=value2")
 * and looked up ignoring case, with what may be shown of them.
 */
public class ConnectionInfo {
    private static final int SENSITIVITY_SLOT = 9;

    private final DataSet values = new DataSet();
    private final DataSet runtimeValues = new DataSet();
    private final Hashtable sensitivity = new Hashtable();
    private final String[] hiddenNames;
    private final boolean showSessionValues;

    /**
     * The sensitivity marks (PASSWORD, SENSITIVE) of every platform's property list apply, not
     * only those of the connection's platform, so a property is masked whichever list shows it;
     * hiddenNames are the properties the connection keeps out of listings; showSessionValues
     * lets listings show the session properties' values.
     */
    public ConnectionInfo(String connectionString, String[] hiddenNames,
        boolean showSessionValues)
    {
        // Name=value pairs split at ';'. A value in single or double quotes may hold ';'
        // (ProxyExceptions='a;b'); the quotes are dropped.
        String text = connectionString == null ? "" : connectionString;
        StringBuilder name = new StringBuilder();
        StringBuilder value = null;
        char quote = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ';';
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
                else
                    value.append(c);
            } else if (c == ';') {
                if (value != null && name.toString().trim().length() > 0)
                    values.setValue(name.toString().trim(), value.toString().trim());
                name.setLength(0);
                value = null;
            } else if (value == null && c == '=') {
                value = new StringBuilder();
            } else if (value != null && (c == '\'' || c == '"') && value.toString().trim().length() == 0) {
                quote = c;
            } else {
                (value == null ? name : value).append(c);
            }
        }
        Enumeration lists = PlatformProperties.PLATFORMS.keys();
        while (lists.hasMoreElements()) {
            PropertyCursor props = PlatformProperties.loadConnectionProperties((String) lists.nextElement());
            while (props.next())
                if (!RsbUtils.isEmpty(props.getString(SENSITIVITY_SLOT)))
                    sensitivity.put(props.getString(0).toLowerCase(), props.getString(SENSITIVITY_SLOT));
        }
        this.hiddenNames = hiddenNames == null ? new String[0] : hiddenNames;
        this.showSessionValues = showSessionValues;
    }

    /**
     * The value the connection string gives the property, or null.
     */
    public String getProperty(String name) {
        return values.getValue(name, false);
    }

    public void setProperty(String name, String value) {
        values.setValue(name, value);
    }

    /**
     * The value set on the connection while it runs (OAuth tokens and the like), else the
     * connection string's, else null.
     */
    public String getValue(String name) {
        String value = runtimeValues.getValue(name, false);
        return value != null ? value : getProperty(name);
    }

    public void setValue(String name, String value) {
        runtimeValues.setValue(name, value);
    }

    /**
     * Every setting by its lower-case name, the running values over the connection string's.
     */
    public Hashtable getValues() {
        Hashtable all = new Hashtable();
        DataSet[] bags = { values, runtimeValues };
        for (int b = 0; b < bags.length; b++) {
            Vector names = bags[b].listNames(null, false);
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.get(i);
                all.put(name.toLowerCase(), bags[b].getValue(name, false));
            }
        }
        return all;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return StringUtils.toBooleanOrDefault(getValue(name), defaultValue);
    }

    public boolean isEnabled(String name) {
        return getBoolean(name, false);
    }

    /**
     * The store at OAuthSettingsLocation, or null when none is set (nothing is kept).
     */
    public SettingsStore getSettingsStore() {
        String location = getValue("OAuthSettingsLocation");
        return RsbUtils.isEmpty(location) ? null : new SettingsStore(location);
    }

    /**
     * The Timeout setting, 60 when not set.
     */
    public int getTimeoutSeconds() {
        return StringUtils.parseIntOr(getValue("Timeout"), 60);
    }

    /**
     * Appends a line to the Logfile when one is set and the level is within Verbosity (1 when
     * not set).
     */
    public void log(String message, int level, String module, String kind) {
        String logfile = getValue("Logfile");
        if (RsbUtils.isEmpty(logfile) || level > StringUtils.parseIntOr(getValue("Verbosity"), 1))
            return;
        try {
            FileWriter out = new FileWriter(logfile, true);
            try {
                out.write(new Date() + " [" + module + "|" + kind + "] " + message + System.lineSeparator());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // the log is best effort; the connection's work goes on
        }
    }

    public void logException(Exception e, int level) {
        log(CodedException.messageOf(e), level, "EXCEPTION", "Error");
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
