/*
 * Describes the connection properties as one flat string array built in a fixed sequence. Each
 * property takes exactly 15 consecutive slots: name, display name, type, default value, possible
 * values and description, then nine further attribute fields. Property k therefore starts at index
 * 15 * k, and the 51 properties give 765 strings. Blocks appear in case-insensitive name order,
 * and every value, numbers and booleans included, is text. Nothing marks where a block ends, so
 * adding or dropping one slot shifts every later field off its 15-slot boundary.
 */
package GalviLin;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so every call builds the same table from scratch.
 */
class ConnectionPropertyMetadata implements PropertyProvider {
    @Override
    public String[] getProperties() {
        // Entries are appended in order to a list, which is copied to an array only at the end.
        List<String> returnData = new ArrayList<String>();
        // Slot 0 of a block is the property name, the one that other blocks' condition fields
        // refer to, such as UseConnectionPooling.
        returnData.add("AutoCache");
        // Slot 1 is the name with spaces between its words; for single-word names such as Location
        // or Timeout it equals slot 0.
        returnData.add("Auto Cache");
        // Slot 2 is the type name, and the table uses only boolean, int and String.
        returnData.add("boolean");
        // Slot 3 is the default value as text, and it is empty where no default is given.
        returnData.add("false");
        // This slot holds a comma-separated list without spaces only for enumerated String
        // properties such as FirewallType or ProxySSLType, and is empty in all other blocks.
        returnData.add(""); //possible values
        // Slot 5 is the description text; several descriptions name other properties of this same
        // table, as this one names CacheLocation, CacheConnection and CacheProvider.
        returnData.add("Automatically caches the results of SELECT queries into a cache database specified by either CacheLocation or both of CacheConnection and CacheProvider .");
        // Slot 6 is "true" only in the OAuthAccessToken block and "false" in every other block.
        returnData.add("false");
        // Slot 7 is a category name such as Caching, Firewall, OAuth, Proxy, Logging or Schema; it
        // is empty for uncategorised properties like BatchSize or Timeout.
        returnData.add("Caching");
        // Slot 8 is "true" in every block.
        returnData.add("true");
        // Slot 9 is PASSWORD for FirewallPassword and ProxyPassword, SENSITIVE for the OAuth
        // access token, client secret and refresh token, and empty otherwise.
        returnData.add("");
        // Slot 10 is a number as text, set only in the five Firewall blocks (1 to 5) and in seven
        // of the eight Proxy blocks (1 to 7), with each number used once per category;
        // ProxyExceptions and all other blocks leave it empty.
        returnData.add("");
        // Slot 11 is empty in every block.
        returnData.add("");
        // Slot 12 is a condition of the form Name=values, naming another property in this table,
        // for example FirewallServer=NotEmpty or UseConnectionPooling=true; it is empty when the
        // property depends on nothing.
        returnData.add("");
        // Slot 13 is "true" only for OAuthAccessToken and OAuthRefreshToken, and empty elsewhere.
        returnData.add("");
        // Slot 14 holds space-separated flag words, some carrying a value such as CATORDINAL=1;
        // here it is empty, and it closes the AutoCache block at index 14.
        returnData.add("");
        // The second block starts at index 15: an uncategorised int whose default of 0 is stored
        // as text like every other value.
        returnData.add("BatchSize");
        returnData.add("Batch Size");
        returnData.add("int");
        returnData.add("0");
        returnData.add(""); //possible values
        returnData.add("The maximum size of each batch operation to submit.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("CacheConnection");
        returnData.add("Cache Connection");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The connection string for the cache database. This property is always used in conjunction with CacheProvider . Setting both properties will override the value set for CacheLocation for caching data.");
        returnData.add("false");
        returnData.add("Caching");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("CacheDriver");
        returnData.add("Cache Driver");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The database driver to be used to cache data.");
        returnData.add("false");
        returnData.add("Caching");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("CacheLocation");
        returnData.add("Cache Location");
        returnData.add("String");
        // The default is kept with the %APPDATA% placeholder literally in the string; nothing in
        // this method expands it.
        returnData.add("%APPDATA%\\ExampleCo\\EbayAnalytics Data Provider");
        returnData.add("");
        returnData.add("Specifies the path to the cache when caching to a file.");
        returnData.add("false");
        returnData.add("Caching");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        // FOLDERSELECTOR fills slot 14 here, while Logfile uses FILESELECTOR in the same slot.
        returnData.add("FOLDERSELECTOR");
        returnData.add("CacheMetadata");
        returnData.add("Cache Metadata");
        returnData.add("boolean");
        returnData.add("false");
        returnData.add(""); //possible values
        returnData.add("This property determines whether or not to cache the table metadata to a file store.");
        returnData.add("false");
        returnData.add("Caching");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("CacheTolerance");
        returnData.add("Cache Tolerance");
        returnData.add("int");
        // The default of 600 is in seconds according to the description, which makes ten minutes.
        returnData.add("600");
        returnData.add(""); //possible values
        returnData.add("The tolerance for stale data in the cache specified in seconds when using AutoCache .");
        returnData.add("false");
        returnData.add("Caching");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("ConnectionLifeTime");
        returnData.add("Connection Life Time");
        returnData.add("int");
        returnData.add("0");
        returnData.add(""); //possible values
        returnData.add("The maximum lifetime of a connection in seconds. Once the time has elapsed, the connection object is disposed.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        // This is the first condition in the table: ConnectionLifeTime and the four Pool
        // properties all depend on UseConnectionPooling=true, whose own default is False.
        returnData.add("UseConnectionPooling=true");
        returnData.add("");
        returnData.add("");
        returnData.add("ConnectOnOpen");
        returnData.add("Connect On Open");
        returnData.add("boolean");
        returnData.add("false");
        returnData.add(""); //possible values
        returnData.add("This property species whether to connect to the EbayAnalytics when the connection is opened.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("FirewallPassword");
        returnData.add("Firewall Password");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("A password used to authenticate to a proxy-based firewall.");
        returnData.add("false");
        returnData.add("Firewall");
        returnData.add("true");
        // This PASSWORD marker in slot 9 appears in only one other block, ProxyPassword.
        returnData.add("PASSWORD");
        returnData.add("4");
        returnData.add("");
        // FirewallPassword, FirewallPort and FirewallUser all carry this condition on a non-empty
        // FirewallServer.
        returnData.add("FirewallServer=NotEmpty");
        returnData.add("");
        returnData.add("");
        returnData.add("FirewallPort");
        returnData.add("Firewall Port");
        returnData.add("int");
        returnData.add("0");
        returnData.add(""); //possible values
        returnData.add("The TCP port for a proxy-based firewall.");
        returnData.add("false");
        returnData.add("Firewall");
        returnData.add("true");
        returnData.add("");
        returnData.add("5");
        returnData.add("");
        returnData.add("FirewallServer=NotEmpty");
        returnData.add("");
        returnData.add("");
        returnData.add("FirewallServer");
        returnData.add("Firewall Server");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The name or IP address of a proxy-based firewall.");
        returnData.add("false");
        returnData.add("Firewall");
        returnData.add("true");
        returnData.add("");
        returnData.add("2");
        returnData.add("");
        // The condition lists FirewallType's possible values minus NONE, which is FirewallType's
        // default, so with default settings this condition does not hold.
        returnData.add("FirewallType=TUNNEL,SOCKS4,SOCKS5");
        returnData.add("");
        returnData.add("");
        returnData.add("FirewallType");
        returnData.add("Firewall Type");
        returnData.add("String");
        returnData.add("NONE");
        // The default NONE is the first of the comma-separated allowed values.
        returnData.add("NONE,TUNNEL,SOCKS4,SOCKS5");
        returnData.add("The protocol used by a proxy-based firewall.");
        returnData.add("false");
        returnData.add("Firewall");
        returnData.add("true");
        returnData.add("");
        // FirewallType carries 1, the lowest number among the Firewall blocks, ahead of
        // FirewallServer at 2.
        returnData.add("1");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("FirewallUser");
        returnData.add("Firewall User");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The user name to use to authenticate with a proxy-based firewall.");
        returnData.add("false");
        returnData.add("Firewall");
        returnData.add("true");
        returnData.add("");
        returnData.add("3");
        returnData.add("");
        returnData.add("FirewallServer=NotEmpty");
        returnData.add("");
        returnData.add("");
        returnData.add("InitiateOAuth");
        returnData.add("Initiate OAuth");
        returnData.add("String");
        returnData.add("OFF");
        // There are three allowed values, and the default OFF is one of them.
        returnData.add("OFF,GETANDREFRESH,REFRESH");
        returnData.add("Set this property to initiate the process to obtain or refresh the OAuth access token when you connect.");
        returnData.add("false");
        returnData.add("OAuth");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        // Slot 14 can hold several flags at once; here it holds a CATORDINAL=1 pair and a plain
        // word.
        returnData.add("CATORDINAL=1 ASTERIABASIC");
        returnData.add("Location");
        returnData.add("Location");
        returnData.add("String");
        returnData.add("%APPDATA%\\ExampleCo\\EbayAnalytics Data Provider\\Schema");
        returnData.add(""); //possible values
        returnData.add("A path to the directory that contains the schema files defining tables, views, and stored procedures.");
        returnData.add("false");
        returnData.add("Schema");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        // The default path is the CacheLocation default with a Schema subfolder appended, and slot
        // 14 pairs DEFAULT with FOLDERSELECTOR.
        returnData.add("DEFAULT FOLDERSELECTOR");
        returnData.add("Logfile");
        returnData.add("Logfile");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("A filepath which designates the name and location of the log file.");
        returnData.add("false");
        returnData.add("Logging");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("FILESELECTOR");
        returnData.add("LogModules");
        returnData.add("Log Modules");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("Core modules to be included in the log file.");
        returnData.add("false");
        returnData.add("Logging");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("MaxLogFileCount");
        returnData.add("Max Log File Count");
        returnData.add("int");
        // The int default of -1 is stored as text, and MaxRows uses the same value.
        returnData.add("-1");
        returnData.add(""); //possible values
        returnData.add("A string specifying the maximum file count of log files. When the limit is hit, a new log is created in the same folder with the date and time appended to the end and the oldest log file will be deleted.");
        returnData.add("false");
        returnData.add("Logging");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        // MaxLogFileCount and MaxLogFileSize both carry the condition Logfile=NotEmpty, and
        // Logfile's own default is empty.
        returnData.add("Logfile=NotEmpty");
        returnData.add("");
        returnData.add("");
        returnData.add("MaxLogFileSize");
        returnData.add("Max Log File Size");
        returnData.add("String");
        // The type is String rather than int, so a default with a unit suffix such as 100MB fits;
        // Verbosity is also a String, with the default "1".
        returnData.add("100MB");
        returnData.add(""); //possible values
        returnData.add("A string specifying the maximum size in bytes for a log file (for example, 10 MB). When the limit is hit, a new log is created in the same folder with the date and time appended to the end.");
        returnData.add("false");
        returnData.add("Logging");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("Logfile=NotEmpty");
        returnData.add("");
        returnData.add("");
        returnData.add("MaxRows");
        returnData.add("Max Rows");
        returnData.add("int");
        returnData.add("-1");
        returnData.add(""); //possible values
        returnData.add("Limits the number of rows returned rows when no aggregation or group by is used in the query. This helps avoid performance issues at design time.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("OAuthAccessToken");
        returnData.add("OAuth Access Token");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The access token for connecting using OAuth.");
        // This is the only block with slot 6 set to "true".
        returnData.add("true");
        returnData.add("OAuth");
        returnData.add("true");
        // SENSITIVE marker, which the client secret and refresh token blocks also carry.
        returnData.add("SENSITIVE");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        // Slot 13 is set to true here, as in OAuthRefreshToken and in no other block.
        returnData.add("true");
        // The flags are OAUTHREQ and CATORDINAL=1, while OAuthClientId and OAuthClientSecret use
        // OAUTHFIELD with CATORDINAL=1 and ASTERIABASIC.
        returnData.add("OAUTHREQ CATORDINAL=1");
        returnData.add("OAuthClientId");
        returnData.add("OAuth Client Id");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The client ID assigned when you register your application with an OAuth authorization server.");
        returnData.add("false");
        returnData.add("OAuth");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("OAUTHFIELD CATORDINAL=1 ASTERIABASIC");
        returnData.add("OAuthClientSecret");
        returnData.add("OAuth Client Secret");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The client secret assigned when you register your application with an OAuth authorization server.");
        returnData.add("false");
        returnData.add("OAuth");
        returnData.add("true");
        returnData.add("SENSITIVE");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("OAUTHFIELD CATORDINAL=1 ASTERIABASIC");
        returnData.add("OAuthRefreshToken");
        returnData.add("OAuth Refresh Token");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The OAuth refresh token for the corresponding OAuth access token.");
        returnData.add("false");
        returnData.add("OAuth");
        returnData.add("true");
        returnData.add("SENSITIVE");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("true");
        returnData.add("CATORDINAL=1");
        returnData.add("OAuthSettingsLocation");
        returnData.add("OAuth Settings Location");
        returnData.add("String");
        // The default settings file sits under the same %APPDATA% folder as the CacheLocation
        // default.
        returnData.add("%APPDATA%\\ExampleCo\\EbayAnalytics Data Provider\\OAuthSettings.txt");
        returnData.add(""); //possible values
        returnData.add("The location of the settings file where OAuth values are saved when InitiateOAuth is set to GETANDREFRESH or REFRESH. Alternatively, this can be held in memory by specifying a value starting with memory://.");
        returnData.add("false");
        returnData.add("OAuth");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("CATORDINAL=1 ASTERIABASIC FOLDERSELECTOR");
        returnData.add("OAuthVerifier");
        returnData.add("OAuth Verifier");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The verifier code returned from the OAuth authorization URL.");
        returnData.add("false");
        returnData.add("OAuth");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("CATORDINAL=1");
        // Offline belongs to the Caching category but sits among the O names, because blocks
        // follow name order, not category.
        returnData.add("Offline");
        returnData.add("Offline");
        returnData.add("boolean");
        returnData.add("false");
        returnData.add(""); //possible values
        returnData.add("Use offline mode to get the data from the cache instead of the live source.");
        returnData.add("false");
        returnData.add("Caching");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("Other");
        returnData.add("Other");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("These hidden properties are used only in specific use cases.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("PoolIdleTimeout");
        returnData.add("Pool Idle Timeout");
        returnData.add("int");
        returnData.add("0");
        returnData.add(""); //possible values
        returnData.add("The allowed idle time for a connection before it is closed.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("UseConnectionPooling=true");
        returnData.add("");
        returnData.add("");
        returnData.add("PoolMaxSize");
        returnData.add("Pool Max Size");
        returnData.add("int");
        // Together with PoolMinSize below, the defaults describe a pool of 1 to 100 connections.
        returnData.add("100");
        returnData.add(""); //possible values
        returnData.add("The maximum connections in the pool.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("UseConnectionPooling=true");
        returnData.add("");
        returnData.add("");
        returnData.add("PoolMinSize");
        returnData.add("Pool Min Size");
        returnData.add("int");
        returnData.add("1");
        returnData.add(""); //possible values
        returnData.add("The minimum number of connections in the pool.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("UseConnectionPooling=true");
        returnData.add("");
        returnData.add("");
        returnData.add("PoolWaitTime");
        returnData.add("Pool Wait Time");
        returnData.add("int");
        // The default wait of 60 matches the Timeout default.
        returnData.add("60");
        returnData.add(""); //possible values
        returnData.add("The max seconds to wait for an available connection.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("UseConnectionPooling=true");
        returnData.add("");
        returnData.add("");
        returnData.add("ProxyAuthScheme");
        returnData.add("Proxy Auth Scheme");
        returnData.add("String");
        returnData.add("BASIC");
        // There are six allowed values with BASIC as the default; ProxyUser and ProxyPassword
        // require one of them other than NONE.
        returnData.add("BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY");
        returnData.add("The authentication type to use to authenticate to the ProxyServer proxy.");
        returnData.add("false");
        returnData.add("Proxy");
        returnData.add("true");
        returnData.add("");
        returnData.add("3");
        returnData.add("");
        // ProxyAuthScheme and ProxyServer both carry this condition; its value is a lowercase
        // false, while ProxyAutoDetect's default below is written False.
        returnData.add("ProxyAutoDetect=false");
        returnData.add("");
        returnData.add("");
        returnData.add("ProxyAutoDetect");
        returnData.add("Proxy Auto Detect");
        returnData.add("boolean");
        // False is capitalised here and in UseConnectionPooling, while the other boolean defaults
        // are lowercase.
        returnData.add("False");
        returnData.add(""); //possible values
        returnData.add("This indicates whether to use the system proxy settings or not. This takes precedence over other proxy settings, so you'll need to set ProxyAutoDetect to FALSE in order use custom proxy settings.");
        returnData.add("false");
        returnData.add("Proxy");
        returnData.add("true");
        returnData.add("");
        returnData.add("1");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("ProxyExceptions");
        returnData.add("Proxy Exceptions");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("A semicolon separated list of destination hostnames or IPs that are exempt from connecting through the ProxyServer .");
        returnData.add("false");
        returnData.add("Proxy");
        returnData.add("true");
        returnData.add("");
        // ProxyExceptions has no number in slot 10, unlike the other seven Proxy blocks.
        returnData.add("");
        returnData.add("");
        returnData.add("ProxyServer=NotEmpty");
        returnData.add("");
        returnData.add("");
        returnData.add("ProxyPassword");
        returnData.add("Proxy Password");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("A password to be used to authenticate to the ProxyServer proxy.");
        returnData.add("false");
        returnData.add("Proxy");
        returnData.add("true");
        returnData.add("PASSWORD");
        returnData.add("5");
        returnData.add("");
        // This is the same condition as ProxyUser: every ProxyAuthScheme value except NONE.
        returnData.add("ProxyAuthScheme=BASIC,DIGEST,NEGOTIATE,NTLM,PROPRIETARY");
        returnData.add("");
        returnData.add("");
        returnData.add("ProxyPort");
        returnData.add("Proxy Port");
        returnData.add("int");
        // The default port is 80.
        returnData.add("80");
        returnData.add(""); //possible values
        returnData.add("The TCP port the ProxyServer proxy is running on.");
        returnData.add("false");
        returnData.add("Proxy");
        returnData.add("true");
        returnData.add("");
        returnData.add("6");
        returnData.add("");
        // ProxyExceptions, ProxyPort and ProxySSLType all require a non-empty ProxyServer.
        returnData.add("ProxyServer=NotEmpty");
        returnData.add("");
        returnData.add("");
        returnData.add("ProxyServer");
        returnData.add("Proxy Server");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The hostname or IP address of a proxy to route HTTP traffic through.");
        returnData.add("false");
        returnData.add("Proxy");
        returnData.add("true");
        returnData.add("");
        returnData.add("2");
        returnData.add("");
        returnData.add("ProxyAutoDetect=false");
        returnData.add("");
        returnData.add("");
        returnData.add("ProxySSLType");
        returnData.add("Proxy SSL Type");
        returnData.add("String");
        returnData.add("AUTO");
        // There are four allowed values, with AUTO as the default.
        returnData.add("AUTO,ALWAYS,NEVER,TUNNEL");
        returnData.add("The SSL type to use when connecting to the ProxyServer proxy.");
        returnData.add("false");
        returnData.add("Proxy");
        returnData.add("true");
        returnData.add("");
        returnData.add("7");
        returnData.add("");
        returnData.add("ProxyServer=NotEmpty");
        returnData.add("");
        returnData.add("");
        returnData.add("ProxyUser");
        returnData.add("Proxy User");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("A user name to be used to authenticate to the ProxyServer proxy.");
        returnData.add("false");
        returnData.add("Proxy");
        returnData.add("true");
        returnData.add("");
        returnData.add("4");
        returnData.add("");
        returnData.add("ProxyAuthScheme=BASIC,DIGEST,NEGOTIATE,NTLM,PROPRIETARY");
        returnData.add("");
        returnData.add("");
        returnData.add("PseudoColumns");
        returnData.add("Pseudo Columns");
        returnData.add("String");
        // This String has an empty default and no listed values.
        returnData.add("");
        returnData.add(""); //possible values
        returnData.add("This property indicates whether or not to include pseudo columns as columns to the table.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("Readonly");
        returnData.add("Readonly");
        returnData.add("boolean");
        returnData.add("false");
        returnData.add(""); //possible values
        returnData.add("You can use this property to enforce read-only access to EbayAnalytics from the provider.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("RTK");
        returnData.add("RTK");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The runtime key used for licensing.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("SSLServerCert");
        returnData.add("SSL Server Cert");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("The certificate to be accepted from the server when connecting using TLS/SSL.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        // MULTILINE is the only flag in this block.
        returnData.add("MULTILINE");
        returnData.add("SupportEnhancedSQL");
        returnData.add("Support Enhanced SQL");
        returnData.add("boolean");
        // SupportEnhancedSQL is the only boolean property here whose default is true.
        returnData.add("true");
        returnData.add(""); //possible values
        returnData.add("This property enhances SQL functionality beyond what can be supported through the API directly, by enabling in-memory client-side processing.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("Tables");
        returnData.add("Tables");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("This property restricts the tables reported to a subset of the available tables. For example, Tables=TableA,TableB,TableC.");
        returnData.add("false");
        returnData.add("Schema");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("Timeout");
        returnData.add("Timeout");
        returnData.add("int");
        returnData.add("60");
        returnData.add(""); //possible values
        returnData.add("The value in seconds until the timeout error is thrown, canceling the operation.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("UseConnectionPooling");
        returnData.add("Use Connection Pooling");
        returnData.add("boolean");
        returnData.add("False");
        returnData.add(""); //possible values
        returnData.add("This property enables connection pooling.");
        returnData.add("false");
        returnData.add("");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("Verbosity");
        returnData.add("Verbosity");
        returnData.add("String");
        // Verbosity is typed String, so its default "1" is not checked as a number by this table.
        returnData.add("1");
        returnData.add(""); //possible values
        returnData.add("The verbosity level that determines the amount of detail included in the log file.");
        returnData.add("false");
        returnData.add("Logging");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("Views");
        returnData.add("Views");
        returnData.add("String");
        returnData.add("");
        returnData.add("");
        returnData.add("Restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC.");
        returnData.add("false");
        returnData.add("Schema");
        returnData.add("true");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        returnData.add("");
        // This is the final slot of the Views block, at index 764.
        returnData.add("");
        // toArray with a zero-length array returns a new String[] sized to the list, which holds
        // 765 entries.
        return returnData.toArray(new String[0]);
    }
}
