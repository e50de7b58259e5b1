/*
 * Checks the rows that ConnectionPropsTable returns for a connection's settings, and how
 * connection errors and message codes are formatted. The query helper turns name/value pairs into
 * Params and runs the table with a Context that carries a ConnectionInfo. It then indexes the
 * returned rows by PropertyName, so each test can read single cells by property and column. The
 * tests cover platform choice, hidden properties, session properties, and masking of secret
 * values.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.sql.SQLTransientException;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class ConnectionPropsTableTest {

	/** The context a connection gives the table: it carries the connection's settings. */
	static class Context extends RequestContext implements ConnectionInfoHolder {
		/**
		 * This is the ConnectionInfo that getConnectionInfo hands the table, so each test controls
		 * the settings through it.
		 */
		private final ConnectionInfo info;

		Context(ConnectionInfo info) {
			super(null);
			this.info = info;
		}

		public Object getConnectionInfo() {
			return info;
		}
	}

	/** The rows of sys_connection_props by PropertyName. */
	private static Hashtable query(ConnectionInfo info, String[] params) throws Exception {
		Params p = new Params();
		// Params arrive flattened as name, value, name, value, so an odd-length array would throw
		// on the last name.
		for (int i = 0; i < params.length; i += 2) {
			p.setValue(params[i], params[i + 1]);
		}
		List<ResultPage> pages = new ConnectionPropsTable().query(new Context(info), null, p);
		Hashtable rows = new Hashtable();
		for (int i = 0; i < pages.size(); i++) {
			DataSet row = ((DataWrapper) pages.get(i)).getDataSet();
			// Rows are keyed by PropertyName, so a later row with the same name would replace an
			// earlier one.
			rows.put(row.getValue("PropertyName", false), row);
		}
		return rows;
	}

	private static String value(Hashtable rows, String name, String column) {
		return ((DataSet) rows.get(name)).getValue(column, false);
	}

	@Test
	public void listsThePlatformsPropertiesWithTheConnectionsValuesAndSecretsMasked() throws Exception {
		// The settings string checks parsing: spaces around names and values are allowed, names
		// match case-insensitively (PROXYPASSWORD fills ProxyPassword), and the quoted value keeps
		// its semicolons. RTK is named in the second argument and then does not show up as a row.
		ConnectionInfo info = new ConnectionInfo(
			"proxyserver = proxy.local; PROXYPASSWORD=s3cret;ProxyExceptions='a.local;b.local';MaxRows=50;OAuthClientSecret=cs;RTK=abc",
			new String[] {"rtk"}, false);
		// no platform parameter: jdbc
		Hashtable rows = query(info, new String[0]);
		assertEquals(50, rows.size());
		assertEquals("proxy.local", value(rows, "ProxyServer", "Value"));
		assertEquals("Proxy Server", value(rows, "ProxyServer", "Name"));
		assertEquals("50", value(rows, "MaxRows", "Value"));
		assertEquals("a.local;b.local", value(rows, "ProxyExceptions", "Value"));
		assertEquals("-1", value(rows, "MaxRows", "Default"));
		assertEquals("NONE,TUNNEL,SOCKS4,SOCKS5", value(rows, "FirewallType", "Values"));
		assertEquals("1", value(rows, "FirewallType", "Ordinal"));
		assertNull(value(rows, "FirewallType", "CatOrdinal"));
		assertEquals("*****", value(rows, "ProxyPassword", "Value"));
		assertEquals("PASSWORD", value(rows, "ProxyPassword", "Sensitivity"));
		assertEquals("*****", value(rows, "OAuthClientSecret", "Value"));
		// guarded by SecretParamFilter's names though not marked in the list
		assertEquals("*****", value(rows, "OAuthVerifier", "Value"));
		assertFalse(rows.containsKey("RTK"));
		// A property that the settings do not set still has a row, with a null Value.
		assertNull(value(rows, "ProxyUser", "Value"));
	}

	@Test
	public void invisiblePropertiesOnlyOnRequest() throws Exception {
		ConnectionInfo info = new ConnectionInfo("Password=pw;Logfile=/tmp/x.log", null, false);
		// The platform name matches regardless of case, as ODBC here and odbc below.
		Hashtable visible = query(info, new String[] {"platform", "ODBC"});
		assertFalse(visible.containsKey("OAuthClientId"));
		assertEquals("/tmp/x.log", value(visible, "Logfile", "Value"));
		// includeinvisible accepts "yes", and hidden rows then appear with Visible set to "false".
		Hashtable all = query(info, new String[] {"platform", "odbc", "includeinvisible", "yes"});
		assertEquals(138, all.size());
		assertEquals("false", value(all, "OAuthClientId", "Visible"));
		assertEquals("*****", value(all, "Password", "Value"));
	}

	@Test
	public void secretsAreMaskedWhicheverPlatformListsThem() throws Exception {
		ConnectionInfo info = new ConnectionInfo("PWD=topsecret-4;OAuthEncryptKey=enc-key-5", null, false);
		Hashtable rows = query(info, new String[] {"platform", "odbc", "includeinvisible", "true"});
		assertEquals("*****", value(rows, "PWD", "Value"));
		assertEquals("*****", value(rows, "OAuthEncryptKey", "Value"));
	}

	@Test
	public void sessionModeListsTheSessionPropertiesMaskedUnlessTheConnectionShowsThem() throws Exception {
		// The lower-case oauthrefreshtoken still fills the OAuthRefreshToken row.
		String settings = "OAuthAccessToken=tok-1;oauthrefreshtoken=ref-1";
		Hashtable masked = query(new ConnectionInfo(settings, null, false),
			new String[] {"platform", "odbc", "IsSessionProperty", "true"});
		// With IsSessionProperty set, only session rows are returned, and they stay masked because
		// the third ConnectionInfo argument is false.
		assertEquals(4, masked.size());
		assertEquals("*****", value(masked, "OAuthAccessToken", "Value"));
		assertEquals("true", value(masked, "OAuthTokenTimestamp", "IsSessionProperty"));
		// With the third argument true, session values are shown as set, and "1" turns on session
		// mode just as "true" does.
		Hashtable shown = query(new ConnectionInfo(settings, null, true),
			new String[] {"platform", "odbc", "IsSessionProperty", "1"});
		assertEquals("tok-1", value(shown, "OAuthAccessToken", "Value"));
		assertEquals("ref-1", value(shown, "OAuthRefreshToken", "Value"));
		assertNull(value(shown, "OAuthExpiresIn", "Value"));
	}

	@Test
	public void anUnknownPlatformListsNothing() throws Exception {
		// An unknown platform gives an empty result rather than an error.
		assertTrue(query(new ConnectionInfo("", null, true), new String[] {"platform", "nosuch"}).isEmpty());
	}

	@Test
	public void connectionErrorsReachJdbcAsTransient08001() {
		RuntimeException cause = new RuntimeException("refused");
		// ConnectionException takes a code, a message and a cause. The SQLException keeps the same
		// message and cause object.
		SQLException e = new ConnectionException("c1", "no host", cause).toSQLException();
		assertTrue(e instanceof SQLTransientException);
		assertEquals("08001", e.getSQLState());
		assertEquals("no host", e.getMessage());
		assertTrue(e.getCause() == cause);
	}

	@Test
	public void messageCodesOnlyWhenTheSettingIsOn() {
		// While the system property is unset, formatMessage returns an empty string.
		assertEquals("", MessageFormatter.formatMessage("c1", "no host"));
		System.setProperty(SettingNames.MESSAGE_CODES, "true");
		try {
			assertEquals("[c1] no host", MessageFormatter.formatMessage("c1", "no host"));
		} finally {
			// The property is cleared in finally so that it cannot leak into other tests in the
			// same JVM.
			System.clearProperty(SettingNames.MESSAGE_CODES);
		}
	}
}
