/*
 * Runs OAuthConnection over Delegate, an in-memory Derby DbConnection, against a local TokenServer
 * that counts the tokens it issues and refreshes. query builds a new connection from settings()
 * and runs VALUES 1, which makes the connection get or refresh a token first. Tokens persist only
 * through the settings file, so a later query in the same test reads what an earlier one stored.
 * expiredAnswers makes the delegate fail with an expired-token cause that many times, to test the
 * retry.
 */
package GalviLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job L9: OAuthConnection over a Derby connection, its tokens from the shipped token scripts
 * (examples/oauth) calling the token server stand-in on loopback.
 */
public class OAuthConnectionTest {
	/**
	 * The delegate receives this as its properties; the Location key points at the folder that
	 * holds the token scripts.
	 */
	static final Hashtable LOCATION = new Hashtable();
	static {
		LOCATION.put("Location", "examples/oauth");
	}

	private TokenServer server;
	/**
	 * Each test gets a new file in a new temp directory, so it starts with no stored settings.
	 */
	private File store;
	/** How many more calls of the delegate answer that the token expired. */
	private int expiredAnswers;

	/** The delegate: Derby with the token scripts' folder, answering an expired-token error while told to. */
	class Delegate extends DbConnection {
		Delegate() throws Exception {
			// With create=true, every Delegate opens the same in-memory oauth database in this
			// JVM.
			super(SqlDialect.forConnectionString(SqlDialectTest.DERBY), "jdbc:derby:memory:oauth;create=true", LOCATION);
		}

		public Cursor execute(StatementText statement, Params params, int timeout) throws Exception {
			if (expiredAnswers > 0) {
				expiredAnswers--;
				// The expired-token error is only the cause of a RenderException, so the
				// connection has to check the cause chain to notice it.
				throw new RenderException("Db", "refused", new TokenExpiredException("The token expired."));
			}
			return super.execute(statement, params, timeout);
		}
	}

	@Before
	public void start() throws Exception {
		server = new TokenServer("app1", "s3cret");
		store = new File(Files.createTempDirectory("oauth").toFile(), "OAuthSettings.txt");
	}

	@After
	public void stop() {
		server.stop();
	}

	private ConnectionInfo settings(String more) {
		// Settings passed in more are appended after the defaults, and the tests rely on a later
		// key taking effect.
		return new ConnectionInfo("UseOAuth=Always;InitiateOAuth=GETANDREFRESH;OAuthClientId=app1;OAuthClientSecret=s3cret;"
				+ "OAuthServerUrl=" + server.getUrl() + ";OAuthSettingsLocation=" + store.getPath()
				+ ";OAuthEncryptKey=k1;OAuthTokenLeaseTime=0;" + more, null, false);
	}

	private Object query(ConnectionInfo info) throws Exception {
		// The connection is new on each call, so any reuse of a token comes only from the store
		// file.
		OAuthConnection c = new OAuthConnection(info, new RequestContext(new Delegate()));
		Cursor rows = c.execute(new StatementText("VALUES 1", null), null, 0);
		assertTrue(rows.next());
		return rows.getObject(0);
	}

	@Test
	public void getsStoresEncryptedAndReusesAToken() throws Exception {
		ConnectionInfo first = settings("");
		// VALUES 1 returns 1 in its first column.
		assertEquals(1, query(first));
		String token = first.getValue("OAuthAccessToken");
		assertTrue(server.isValid(token));
		String stored = new String(Files.readAllBytes(store.toPath()), "UTF-8");
		// The file starts with the cipher type, and the token itself never appears in it as plain
		// text.
		assertTrue(stored.startsWith("encrypted:AES256PKNEW:"));
		assertFalse(stored.contains(token));

		ConnectionInfo second = settings("");
		assertEquals(1, query(second));
		assertEquals(token, second.getValue("OAuthAccessToken"));
		// One token issued across both queries shows that the second query read it from the file.
		assertEquals(1, server.issued);
		assertEquals(0, server.refreshed);
	}

	/** The stored settings in plain text (read as such; null: as the last call left them), then one call; the token server's counts. */
	private String afterStored(String stored, String more) throws Exception {
		// The counts are reset first so that the result reflects only this call.
		server.issued = 0;
		server.refreshed = 0;
		if (stored != null) {
			new SettingsStore(store.getPath()).write("oauth", stored);
		}
		query(settings(more));
		return server.issued + " new, " + server.refreshed + " refreshed";
	}

	private String refreshToken() throws Exception {
		// A memory location unique to each call, via nanoTime, keeps the store file untouched.
		// refreshToken runs while the argument of afterStored is being built, before the counts
		// are reset, so the token it issues is not counted.
		ConnectionInfo info = settings("OAuthSettingsLocation=memory://" + System.nanoTime());
		query(info);
		return info.getValue("OAuthRefreshToken");
	}

	@Test
	public void tokenStatusRules() throws Exception {
		// With a 60-second lifetime: 10 s old is under 90% and still valid, 55 s old is past 90%
		// (54 s) and due for refresh, and 70 s old is past 60 + 2 s and expired.
		server.expiresIn = 60;
		long now = System.currentTimeMillis();
		String token = "_persist_oauthaccesstoken=t\n_persist_oauthexpiresin=60\n";
		// valid: under 90% of the lifetime gone
		assertEquals("0 new, 0 refreshed", afterStored(token + "_persist_token_timestamp=" + (now - 10000) + "\n", ""));
		// expiring (past 90%) and expired (past the lifetime and 2 s): refreshed
		assertEquals("0 new, 1 refreshed", afterStored(token + "_persist_token_timestamp=" + (now - 55000)
				+ "\n_persist_oauthrefreshtoken=" + refreshToken() + "\n", ""));
		// the refreshed token is stored with its own time
		assertEquals("0 new, 0 refreshed", afterStored(null, ""));
		// Passing null leaves the file as the refresh wrote it, with a fresh timestamp, so the
		// token counts as valid.
		assertEquals("0 new, 1 refreshed", afterStored(token + "_persist_token_timestamp=" + (now - 70000)
				+ "\n_persist_oauthrefreshtoken=" + refreshToken() + "\n", ""));
		// expired with no refresh token: a new one
		assertEquals("1 new, 0 refreshed", afterStored(token + "_persist_token_timestamp=" + (now - 70000) + "\n", ""));
		// unknown (no lifetime) with a refresh token: refreshed; not found: a new one
		assertEquals("0 new, 1 refreshed", afterStored("_persist_oauthaccesstoken=t\n_persist_oauthrefreshtoken=" + refreshToken() + "\n", ""));
		// Empty settings hold no token, so a new one is issued.
		assertEquals("1 new, 0 refreshed", afterStored("", ""));
		// a refresh the server refuses falls back to a new token in GETANDREFRESH, fails in REFRESH
		assertEquals("1 new, 0 refreshed", afterStored("_persist_oauthrefreshtoken=unknown\n", ""));
		try {
			afterStored("_persist_oauthrefreshtoken=unknown\n", "InitiateOAuth=REFRESH");
			fail();
		} catch (RenderException e) {
			// In REFRESH mode the refusal surfaces as a 401.
			assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
	}

	@Test
	public void expiredTokenErrorRetriesOnceWithARefreshedToken() throws Exception {
		ConnectionInfo info = settings("");
		query(info);
		String token = info.getValue("OAuthAccessToken");
		// Every issued token is now invalid, and the delegate answers expired once.
		server.expireAll();
		expiredAnswers = 1;
		assertEquals(1, query(info));
		assertEquals(1, server.refreshed);
		assertNotEquals(token, info.getValue("OAuthAccessToken"));
		assertTrue(server.isValid(info.getValue("OAuthAccessToken")));

		// Trace with five expired answers: the first execute fails (4 left), the token is
		// refreshed, the retry fails (3 left) and the error is thrown. That is one retry, and two
		// refreshes in all with the one made earlier.
		expiredAnswers = 5;
		try {
			query(info);
			fail();
		} catch (RenderException e) {
			assertTrue(StringUtils.isCausedBy(e, TokenExpiredException.class));
		}
		assertEquals(3, expiredAnswers);
		assertEquals(2, server.refreshed);
	}

	@Test
	public void settingsTurnOAuthOffOrFailWhenIncomplete() throws Exception {
		// With UseOAuth empty no token is needed and the query goes straight to Derby.
		assertEquals(1, query(new ConnectionInfo("UseOAuth=", null, false)));
		assertEquals(1, query(settings("InitiateOAuth=OFF")));
		// the state is the delegate's; reading it starts no transaction
		OAuthConnection c = new OAuthConnection(settings("InitiateOAuth=OFF"), new RequestContext(new Delegate()));
		// The isolation level and auto-commit are the delegate's, and reading them issues no
		// token.
		assertEquals(java.sql.Connection.TRANSACTION_READ_COMMITTED, c.getState());
		assertTrue(c.isAutoCommit());
		assertEquals(0, server.issued);
		try {
			// An empty secret fails with the message below before any token request is made.
			query(settings("OAuthClientSecret="));
			fail();
		} catch (RenderException e) {
			assertEquals("'OAuthClientId' and 'OAuthClientSecret' are needed to initiate OAuth.", e.getMessage());
		}
		try {
			// With an empty encryption key the test expects an UnsupportedOperationException about
			// hidden strings.
			query(settings("OAuthEncryptKey="));
			fail();
		} catch (UnsupportedOperationException e) {
			assertTrue(e.getMessage().startsWith("Hidden strings are not decoded"));
		}
	}

	@Test
	public void storedSettingsDecryptWithTheirTypeAndKeyOnly() throws Exception {
		String[] types = { "AES256", "AES256PK", "AES256PKNEW", "PASSWORD" };
		for (int i = 0; i < types.length; i++) {
			// Stored settings take the form "encrypted:TYPE:payload"; found[0] reports the type
			// that was read.
			String stored = "encrypted:" + types[i] + ":" + Cryptor.create(types[i], "k1").encrypt("_persist_oauthaccesstoken=t" + i + "\n");
			String[] found = new String[1];
			assertEquals("t" + i, OAuthConnection.parseSettings(stored, "k1", found).get("_persist_oauthaccesstoken"));
			assertEquals(types[i], found[0]);
			try {
				// A wrong key fails with the same message for every type.
				OAuthConnection.parseSettings(stored, "k2", found);
				fail(types[i]);
			} catch (Exception e) {
				assertEquals("Can't decrypt the OAuthSettings file correctly, please specify the valid encryption key.", e.getMessage());
			}
		}
	}

	@Test
	public void tableMetadataThroughTheDelegate() throws Exception {
		Delegate db = new Delegate();
		// The tables are created through the delegate's JDBC connection in Derby's default APP
		// schema, where the connection's metadata calls then find them.
		java.sql.Statement st = db.getJdbcConnection().createStatement();
		st.execute("CREATE TABLE MD_C (ID INT PRIMARY KEY, NAME VARCHAR(10))");
		st.execute("CREATE UNIQUE INDEX MD_C_NAME ON MD_C (NAME)");
		st.execute("CREATE TABLE MD_O (ID INT CONSTRAINT MD_O_PK PRIMARY KEY, CID INT CONSTRAINT MD_O_C REFERENCES MD_C (ID))");
		st.close();
		OAuthConnection c = new OAuthConnection(settings(""), new RequestContext(db));
		KeyInfo[] keys = c.getKeys(null, "APP", "MD_O");
		// The primary key comes first, with no foreign table, and then the foreign key with its
		// referenced table and column.
		assertEquals("MD_O_PK ID null", keys[0].getName() + " " + keys[0].getColumnName() + " " + keys[0].getForeignTable());
		assertEquals("MD_O_C CID MD_C ID", keys[1].getName() + " " + keys[1].getColumnName() + " " + keys[1].getForeignTable() + " " + keys[1].getForeignColumn());
		assertEquals(2, keys.length);
		IndexInfo[] indexes = c.getIndexes(null, "APP", "MD_C");
		boolean named = false;
		for (int i = 0; i < indexes.length; i++) {
			// MD_C has other indexes besides MD_C_NAME, for example the one behind its primary
			// key, so the loop looks for that one.
			named |= indexes[i].getName().equals("MD_C_NAME") && indexes[i].getColumnName().equals("NAME") && indexes[i].isUnique();
		}
		assertTrue(named);
		// Derby has no catalogs and lists no result columns of procedures
		assertEquals(0, c.getColumnInfos().length);
		assertEquals(0, c.getResultSetInfos(null, "SYSCS_UTIL", "SYSCS_GET_DATABASE_PROPERTY", 0).length);
		// Exactly one token was issued over the whole test.
		assertEquals(1, server.issued);
	}
}
