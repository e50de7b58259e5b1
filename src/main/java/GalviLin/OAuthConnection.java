/*
 * Wraps a delegate data connection with OAuth token handling: most forwarded calls first run
 * authenticate, and a call that fails with a TokenExpiredException cause is tried once more after
 * the token is marked as expiring. authenticate loads persisted token settings from the settings
 * store under the oauth key and rates the token with getTokenStatus. Under the store lock and a
 * static lock, it then refreshes the token or requests a new one through the refresh or get-token
 * scripts and saves the settings encrypted. persistKeyMap pairs each persisted _persist_ key with
 * the live setting it feeds, and the same map drives loading, saving, clearing and copying script
 * responses.
 */
package GalviLin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class OAuthConnection
extends BaseConnection
implements DataConnection
{
	/**
	 * Used only as the object handed to StringUtils.sleep in the lease-time wait of authenticate,
	 * apart from SYNC_LOCK.
	 */
	private static final Object SLEEP_LOCK = new Object();
	/**
	 * Name under which token settings are read, written, locked and unlocked in the SettingsStore.
	 */
	public static final String TOKEN_SETTINGS_KEY = "oauth";

	public static final String INITIATE_OAUTH_KEY = "initiateoauth";
	public static final String XAUTH_PROPERTIES_KEY = "xauthproperties";
	public static final String AUTH_MODE_KEY = "authmode";
	public static final String ACCESS_TOKEN_KEY = "oauthaccesstoken";
	/**
	 * Lifetime in seconds that getTokenStatus reads; the expired-token retry paths overwrite it
	 * with 1.
	 */
	public static final String EXPIRES_IN_KEY = "expiresin";
	public static final String REFRESH_TOKEN_KEY = "oauthrefreshtoken";
	public static final String ACCESS_TOKEN_SECRET_KEY = "oauthaccesstokensecret";
	public static final String CLIENT_ID_KEY = "oauthclientid";
	public static final String CLIENT_SECRET_KEY = "oauthclientsecret";
	public static final String SERVER_URL_KEY = "oauthserverurl";
	public static final String JWT_CERT_KEY = "oauthjwtcert";
	public static final String VERIFIER_KEY = "oauthverifier";
	public static final String GRANT_TYPE_KEY = "oauthgranttype";

	/**
	 * Script run by requestToken for a new token; with UseOAuth set to *, isOAuthEnabled also
	 * requires that it loads.
	 */
	public static final String GET_TOKEN_RSB = "GetOAuthAccessToken.rsb";
	public static final String GET_TOKEN_PROCEDURE = "GetOAuthAccessToken";
	
	public static final String REFRESH_TOKEN_RSB = "RefreshOAuthAccessToken.rsb";
	
	public static final String PERSIST_PREFIX = "_persist_";
	/**
	 * Millisecond time a token request began, set by requestToken; persistKeyMap maps it to
	 * itself, so it is saved and restored under the same name.
	 */
	public static final String PERSIST_TOKEN_TIMESTAMP_KEY = "_persist_token_timestamp";
	public static final String PERSIST_EXPIRES_IN_KEY = "_persist_oauthexpiresin";
	public static final String PERSIST_ACCESS_TOKEN_KEY = "_persist_oauthaccesstoken";
	public static final String PERSIST_REFRESH_TOKEN_KEY = "_persist_oauthrefreshtoken";
	public static final String PERSIST_ACCESS_TOKEN_SECRET_KEY = "_persist_oauthaccesstokensecret";
	public static final String PERSIST_COMPANY_ID_KEY = "_persist_companyid";

	/**
	 * Wait in milliseconds before an expiring or unknown token is handled; a value of 0 or less
	 * turns the wait off.
	 */
	public static final String LEASE_TIME_KEY = "OAuthTokenLeaseTime";
	/**
	 * When this setting is missing or true, setContext authenticates right away.
	 */
	public static final String ENSURE_OAUTH_PAGE = "_nextpage_ensureoauth";

	/**
	 * Even entries are file prefixes and the entry after each is the type handed to
	 * createEncryptor; the trailing colon keeps the AES256 prefix from matching AES256PK content.
	 */
	public static final String ENCRYPTION_PREFIXES[] =
	{
		"encrypted:AES256:", "AES256",
		"encrypted:AES256PK:", "AES256PK",
		"encrypted:AES256PKNEW:", "AES256PKNEW",
		"encrypted:PASSWORD:", "PASSWORD"
	};

	/**
	 * Modes passed to requestToken: refresh with the stored refresh token, or request a new token.
	 */
	private static final int REQUEST_REFRESH = 0;
	private static final int REQUEST_NEW = 1;

	/**
	 * Values returned by getInitiateMode from the initiateoauth setting.
	 */
	private static final int MODE_OFF = 0;
	private static final int MODE_GET_AND_REFRESH = 1;
	private static final int MODE_REFRESH = 2;

	/**
	 * Also the grace in ms past the lifetime before getTokenStatus reports Expired rather than
	 * Expiring.
	 */
	private static final int DEFAULT_LEASE_TIME = 2000; // 2 seconds

	/**
	 * Static, so token loading, refreshing and clearing are serialized across all instances in
	 * this JVM, not just within one connection.
	 */
	private static final Object SYNC_LOCK = new Object();

	/**
	 * When false, read and write failures of the settings store are ignored instead of thrown.
	 */
	private boolean throwOnError = true;
	/**
	 * Set while isOAuthEnabled runs; a nested isOAuthEnabled then returns false, and
	 * getColumnInfos and getSchemas skip ensureAuthenticated.
	 */
	private boolean inAuthCheck = false;
	/**
	 * Set while a call is tried again after an expired-token error, so that a second such error
	 * is thrown instead of tried again.
	 */
	private boolean retrying = false;

	/**
	 * Maps each persisted key to the live setting it fills; Hashtable enumeration order is
	 * unspecified, so the order of saved lines can vary.
	 */
	protected Hashtable<String, String> persistKeyMap = new Hashtable<String, String>();

	public OAuthConnection(ConnectionInfo settings, RequestContext context)
	{
		super(settings, context);

		persistKeyMap.put(PERSIST_REFRESH_TOKEN_KEY, REFRESH_TOKEN_KEY);
		persistKeyMap.put(PERSIST_ACCESS_TOKEN_KEY, ACCESS_TOKEN_KEY);
		persistKeyMap.put(PERSIST_EXPIRES_IN_KEY, EXPIRES_IN_KEY);
		persistKeyMap.put(PERSIST_ACCESS_TOKEN_SECRET_KEY, ACCESS_TOKEN_SECRET_KEY);
		// The timestamp maps to itself, so the persisted and live names are the same key.
		persistKeyMap.put(PERSIST_TOKEN_TIMESTAMP_KEY, PERSIST_TOKEN_TIMESTAMP_KEY);

		// Read only here, so config-store entries added after construction are not persisted by
		// this instance.
		ConfigStore store = PlatformProperties.getConfigStore();

		int size = store.size();
		for (int i = 0; i < size; i++)
		{
			// settings flagged "true" are persisted as well; entries that fail to read are skipped
			String sessionFlag = null;
			try
			{
				sessionFlag = store.getSessionFlag(i);
			} catch (Exception e)
			{
				continue;
			}

			if (StringUtils.areEqual("true", sessionFlag))
			{
				String propKey = null;
				try
				{
					propKey = StringUtils.normalizeKey(store.getName(i));
				} catch (Exception e)
				{
					continue;
				}
				// A name that normalizes to oauthaccesstoken yields the same key as the fixed
				// entry, so put rewrites it with the same value.
				persistKeyMap.put(PERSIST_PREFIX + propKey, propKey);
			}
		}
	}

	// ====================================================================================================
	// CONNECTION INTERFACE
	// ====================================================================================================

	@Override
	public boolean isAutoCommit()
	throws Exception
	{
		// authenticate runs the same steps for CALL_TABLE_META and CALL_TABLE_DATA; only
		// CALL_DISCONNECT skips them.
		authenticate(CallType.CALL_TABLE_META);

		try
		{
			if (delegate == null)
			{
				// With no delegate there is nothing to ask, and auto-commit is reported as on.
				return true;
			}
			return delegate.isAutoCommit();
		} catch (RenderException e)
		{
			// Writing 1 into expiresin gives getTokenStatus a lifetime of 1000 ms. Under 10,000 ms
			// then always remain, so the token reads at least Expiring and the retried call's
			// authenticate refreshes or requests a token. With initiate mode OFF, or when the retried
			// call fails so again, the exception propagates unchanged. The other calls below follow
			// the same pattern.
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						return isAutoCommit();
					} finally
					{
						// Cleared in finally, whether the retried call returns or throws, so a
						// later call can retry once again.
						retrying = false;
					}
				}
			}
			// Errors whose cause is not TokenExpiredException are rethrown without a retry.
			throw e;
		}
	}

	@Override
	public void setAutoCommit(boolean b)
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_META);

		try
		{
			if (delegate != null)
			{
				// Without a delegate the value is not recorded anywhere.
				delegate.setAutoCommit(b);
			}
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						setAutoCommit(b);
						// Returns after the retry so the throw below is reached only when no retry
						// happened.
						return;
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}
	}

	@Override
	public void commit()
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_META);

		try
		{
			if (delegate != null)
			{
				// No delegate means nothing to commit and no error.
				delegate.commit();
			}
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						commit();
						return;
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}
	}

	@Override
	public void rollback()
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_META);

		try
		{
			if (delegate != null)
			{
				delegate.rollback();
			}
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						rollback();
						return;
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}
	}

	@Override
	public void begin()
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_META);

		try
		{
			if (delegate != null)
			{
				delegate.begin();
			}
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						begin();
						return;
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}
	}

	@Override
	public int getState()
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_META);

		try
		{
			if (delegate != null)
			{
				return delegate.getState();
			}
			// -1 is returned when there is no delegate.
			return -1;
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						return getState();
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}
	}

	@Override
	public void setTimeout(int milliseconds)
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_META);

		try
		{
			if (delegate != null)
			{
				delegate.setTimeout(milliseconds);
			}
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						setTimeout(milliseconds);
						return;
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}
	}

	/**
	 * Does nothing: no authenticate and no call to the delegate.
	 */
	@Override
	public void cancel()
	throws Exception
	{
	}

	@Override
	public ColumnInfo[] getColumnInfos()
	throws Exception
	{
		// Skipped while the flag is set, when the authenticate reached through ensureAuthenticated
		// would return at its isOAuthEnabled check anyway.
		if (!inAuthCheck)
		{
			ensureAuthenticated();
		}

		// An empty array rather than null when there is no delegate; unlike the calls above, an
		// expired-token error from the delegate is not retried here.
		if (delegate == null)
		{
			return new ColumnInfo[0];
		}
		return delegate.getColumnInfos();
	}

	@Override
	public SchemaInfo[] getSchemas(String pageSource)
	throws Exception
	{
		if (!inAuthCheck)
		{
			ensureAuthenticated();
		}

		if (delegate == null)
		{
			return new SchemaInfo[0];
		}
		return delegate.getSchemas(pageSource);
	}

	@Override
	public ProcedureInfo[] getProcedures(String catalogName, String owner, String procedureNamePattern, String[] typeList)
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_META);

		try
		{
			if (delegate != null)
			{
				return delegate.getProcedures(catalogName, owner, procedureNamePattern, typeList);
			}
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						return getProcedures(catalogName, owner, procedureNamePattern, typeList);
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}

		// Reached only without a delegate, since the try either returns or throws.
		return new ProcedureInfo[0];
	}

	@Override
	public ColumnMeta[] getColumnMetas(String catalogName, String owner, String procedureNamePattern)
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_META);

		try
		{
			if (delegate != null)
			{
				return delegate.getColumnMetas(catalogName, owner, procedureNamePattern);
			}
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						return getColumnMetas(catalogName, owner, procedureNamePattern);
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}

		return new ColumnMeta[0];
	}

	@Override
	public ResultSetInfo[] getResultSetInfos(String catalogName, String owner, String procedureName, int procedureIndex)
	throws Exception
	{
		// Forwarded without authenticate and without the expired-token retry.
		if (delegate != null)
		{
			return delegate.getResultSetInfos(catalogName, owner, procedureName, procedureIndex);
		}

		return new ResultSetInfo[0];
	}

	@Override
	public IndexInfo[] getIndexes(String catalogName, String owner, String tableName)
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_META);

		try
		{
			if (delegate != null)
			{
				return delegate.getIndexes(catalogName, owner, tableName);
			}
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						return getIndexes(catalogName, owner, tableName);
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}

		return new IndexInfo[0];
	}

	@Override
	public KeyInfo[] getKeys(String catalogName, String owner, String procedureName)
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_META);

		try
		{
			if (delegate != null)
			{
				return delegate.getKeys(catalogName, owner, procedureName);
			}
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						return getKeys(catalogName, owner, procedureName);
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}

		return new KeyInfo[0];
	}

	@Override
	public ParameterInfo[] getParameters(String catalogName, String owner, String procedureName)
	throws Exception
	{
			authenticate(CallType.CALL_TABLE_META);

			try
			{
				if (delegate != null)
				{
					return delegate.getParameters(catalogName, owner, procedureName);
				}
			} catch (RenderException e)
			{
				if (StringUtils.isCausedBy(e, TokenExpiredException.class))
				{
					if (getInitiateMode() != MODE_OFF && !retrying)
					{
						// once: the token is made to expire so that the retried call gets a new one
						settings.setValue(EXPIRES_IN_KEY, "1");
						retrying = true;
						try
						{
							return getParameters(catalogName, owner, procedureName);
						} finally
						{
							retrying = false;
						}
					}
				}
				throw e;
			}

			return new ParameterInfo[0];
	}

	@Override
	public Cursor execute(StatementText query, Params params, int queryTimeout)
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_DATA);

		try
		{
			if (delegate == null)
			{
				// Returns null, not an empty cursor, when there is no delegate.
				return null;
			}

			Cursor cursor = delegate.execute(query, params, queryTimeout);
			// The cursor is attached to this wrapper rather than to the delegate.
			cursor.attach(this);
			return cursor;
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						return execute(query, params, queryTimeout);
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}
	}

	@Override
	public void flush()
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_DATA);

		try
		{
			if (delegate != null)
			{
				delegate.flush();
			}
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						flush();
						return;
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}
	}

	@Override
	public void open()
	throws Exception
	{
		// Gives the same result as calling authenticate directly, except that isOAuthEnabled is
		// checked once here and again inside authenticate.
		ensureTokenValid();

		try
		{
			if (delegate != null)
			{
				delegate.open();
			}
		} catch (RenderException e)
		{
			if (StringUtils.isCausedBy(e, TokenExpiredException.class))
			{
				if (getInitiateMode() != MODE_OFF && !retrying)
				{
					// once: the token is made to expire so that the retried call gets a new one
					settings.setValue(EXPIRES_IN_KEY, "1");
					retrying = true;
					try
					{
						open();
						return;
					} finally
					{
						retrying = false;
					}
				}
			}
			throw e;
		}
	}

	@Override
	public void close()
	throws Exception
	{
		// Closes without authenticate and without a retry.
		if (delegate != null)
		{
			delegate.close();
		}
	}

	public void ensureTokenValid()
	throws Exception
	{
		if (isOAuthEnabled())
		{
			ensureAuthenticated();
		}
	}

	@Override
	public void setContext(Object obj)
	throws Exception
	{
		super.setContext(obj);

		// A missing ENSURE_OAUTH_PAGE counts as true, so authentication follows the context change
		// unless the setting turns it off.
		if (StringUtils.toBooleanOrDefault(getSetting(ENSURE_OAUTH_PAGE), true))
		{
			ensureAuthenticated();
		}
	}

	@Override
	public void onEvent(CallbackEvent event)
	throws Exception
	{
	}

	// ====================================================================================================
	// CLEAR OAUTH
	// ====================================================================================================

	public void clearPersistedTokens()
	throws Exception
	{
		// Same static lock as authenticate, so clearing cannot interleave with a refresh in this
		// JVM.
		synchronized(SYNC_LOCK)
		{
			SettingsStore store = settings.getSettingsStore();
			if (store == null)
			{
				return;
			}
			// Timeout seconds from the settings turned into the millisecond wait passed to
			// store.lock.
			int timeout = settings.getTimeoutSeconds() * 1000;
			try
			{
				store.lock(TOKEN_SETTINGS_KEY, timeout);
				Enumeration persistKeys = persistKeyMap.keys();
				while (persistKeys.hasMoreElements())
				{
					String persistKey = (String)persistKeys.nextElement();
			
					// Only the persisted keys are blanked; live values such as oauthaccesstoken
					// keep what they hold, and buildSettingsString leaves the blank keys out of
					// the saved content.
					settings.setValue(persistKey, "");
				}
				saveSettings(store);
			} finally
			{
				// Released on any exit from the try, including a failed save.
				store.unlock(TOKEN_SETTINGS_KEY);
			}
		}
	}

	// ====================================================================================================
	// GETTER METHODS
	// ====================================================================================================

	private boolean isOAuthEnabled()
	throws Exception
	{
		// A nested call made while this check runs sees false.
		if (inAuthCheck)
		{
			return false;
		}

		try
		{
			inAuthCheck = true;

			// Only * and Always enable OAuth; any other UseOAuth value falls through to false.
			String useOAuth = settings.getProperty(ConnectionProperty.UseOAuth); 
			if ("*".equals(useOAuth) || "Always".equals(useOAuth))
			{
				boolean isOAuth = getInitiateMode() != MODE_OFF;

				// With *, OAuth also needs the get-token script to load; Always skips that probe.
				if (isOAuth && !"Always".equals(useOAuth))
				{
					if (getScriptProvider().load(GET_TOKEN_RSB, 2) == null)
					{
						isOAuth = false;
					}
				}
				return isOAuth;
			}

		} finally
		{
			// Cleared in finally so a throwing load does not leave later checks stuck at false.
			inAuthCheck = false;
		}

		return false;
	}
	
	// ====================================================================================================
	// SETTINGS LOAD/SAVE METHODS
	// ====================================================================================================

	private void loadSettings(String[] encryptionTypes, SettingsStore store)
	throws Exception
	{
		// no settings store was passed in, no settings to load
		if (store == null)
		{
			return;
		}

		String oauthSettings = null;
		try
		{
			oauthSettings = store.read(TOKEN_SETTINGS_KEY);
		} catch (Exception e)
		{
			// With throwOnError false, a read failure is treated as an empty file.
			if (throwOnError)
			{
				throw ErrorFactory.createWithCause("CredentialsException", "An error was encountered when reading the OAuthSettings: [{0}]", e, new Object[]{CodedException.messageOf(e)});
			}
		}

		// Parsed keys are stored as is, so persisted values land under their _persist_ names;
		// authenticate later copies them to the live names. encryptionTypes[0] is left untouched
		// when the file is empty or plain.
		if (!RsbUtils.isEmpty(oauthSettings))
		{
			Hashtable<String, String> oauthProps = parseSettings(oauthSettings, getSetting("OAuthEncryptKey"), encryptionTypes);

			Enumeration keys = oauthProps.keys();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				settings.setValue(key, oauthProps.get(key));
			}
		}
	}

	private void saveSettings(SettingsStore store)
	throws Exception
	{
		if (store == null)
		{
			return;
		}

		// With OAuthEncryptKey set this is always AES256PKNEW; with no key createEncryptor falls
		// back to PASSWORD with the default key, the same pair isEncryptionMismatch expects.
		Cryptor cryptor = createEncryptor("AES256PKNEW", getSetting("OAuthEncryptKey"));
		
		String contents = buildSettingsString();
		if (cryptor != null)
		{
			try
			{
				// Layout is encrypted:, the cipher type, a colon, then the ciphertext, matching
				// what parseSettings looks for through ENCRYPTION_PREFIXES.
				contents = "encrypted:" + cryptor.getType() + ":" + cryptor.encrypt(contents);
			} finally
			{
				// dispose runs even if encrypt throws.
				cryptor.dispose();
			}
		}
		try
		{
			// Empty content is not written, so an earlier stored file stays as it was.
			if (contents.length() > 0)
			{
				store.write(TOKEN_SETTINGS_KEY, contents);
			}
		} catch (Exception e)
		{
			if (throwOnError)
			{
				throw ErrorFactory.createWithCause("CredentialsException", "An error was encountered when writing the OAuthSettings to disk: [{0}]", e, new Object[]{CodedException.messageOf(e)});
			}
		}
	}

	public static Hashtable<String, String> parseSettings(String settings, String encryptKey, String[] encryptionTypes)
	throws Exception
	{
		Cryptor cryptor = null;

		// settings must not be null and encryptionTypes needs at least one slot; the first prefix
		// matched picks the cipher and records its type for the caller.
		for(int i = 0; i < ENCRYPTION_PREFIXES.length; i += 2)
		{
			if (settings.startsWith(ENCRYPTION_PREFIXES[i]))
			{
				encryptionTypes[0] = ENCRYPTION_PREFIXES[i + 1];
				cryptor = createEncryptor(ENCRYPTION_PREFIXES[i + 1], encryptKey);
				break;
			}
		}

		if(cryptor != null)
		{
			try
			{
				String encryptedContent = settings.substring("encrypted:".length()); // strip prefix (ex: encrypted:)
	
				int index = encryptedContent.indexOf(":");
				
				// The type is stripped only when it equals the cipher's own type ignoring case;
				// for example encrypted:AES256PKNEW:abc is reduced to abc before decrypt.
				if(index > -1 && encryptedContent.substring(0, index).equalsIgnoreCase(cryptor.getType()))
				{
					encryptedContent = encryptedContent.substring(index + 1); // strip key+separator (ex: AES256PKNEW:)
				}
	
				settings = cryptor.decrypt(encryptedContent);
	
				// A null result, or one that isPlainSettings rejects, is reported as a wrong
				// encryption key.
				if(settings == null || !isPlainSettings(settings))
				{
					throw ErrorFactory.create("CredentialsException", "Can't decrypt the OAuthSettings file correctly, please specify the valid encryption key.", new Object[]{});
				}
			}
			finally
			{
				cryptor.dispose();
			}
		}
		else if (StringUtils.startsWith(settings, "encrypted:", true))
		{
			throw ErrorFactory.create("CredentialsException", "Can't decrypt the OAuthSettings file correctly, please specify the valid encryption key.", new Object[]{});
		}

		// Lines are split at CR or LF, whichever comes first; a CRLF pair leaves an empty line
		// between them that has no = and is dropped.
		Hashtable<String, String> oauthProps = new Hashtable<String, String>();
		int offset = 0;
		for ( ;; )
		{
			int cr = settings.indexOf('\r', offset);
			int lf = settings.indexOf('\n', offset);
			int idx;

			if (cr == -1)
			{
				idx = lf;
			}
			else
			if (lf == -1)
			{
				idx = cr;
			}
			else
			{
				idx = Math.min(cr, lf);
			}

			// Text after the last line break is not read, so each stored line relies on the
			// separator that buildSettingsString appends.
			if (idx == -1)
			{
				break;
			}

			String setting = settings.substring(offset, idx).trim();
			offset = idx + 1;

			// Split at the first =, so a value may contain =; a=b=c gives key a and value b=c, and
			// a later duplicate key replaces the earlier one.
			int eqIndex = setting.indexOf("=");
			if(eqIndex != -1)
			{
				String key = setting.substring(0,eqIndex);
				String value = setting.substring(eqIndex+1);
				oauthProps.put(key, value);
			}
		}
		return oauthProps;
	}

	public static boolean isPlainSettings(String s)
	{
		// Empty counts as plain.
		if(RsbUtils.isEmpty(s))
		{
			return true;
		}

		boolean foundUnreadableChar = false;
		for(int i = 0; i < s.length(); i++)
		{
			// A char at 128 or above passes only when _persist_ also appears somewhere; a=é fails
			// while _persist_x=é passes.
			if(s.charAt(i) >= 128)
			{
				foundUnreadableChar = true;
				break;
			}
		}

		if(foundUnreadableChar)
		{
			return s.indexOf(PERSIST_PREFIX) > -1;
		}
		return true;
	}

	private String buildSettingsString()
	{
		StringBuilder builder = new StringBuilder();
		// Lines end with the platform separator, which parseSettings splits on whether it is LF or
		// CRLF.
		String lineSeparator = System.getProperty("line.separator");

		Enumeration persistKeys = persistKeyMap.keys();
		while (persistKeys.hasMoreElements())
		{
			String persistKey = (String)persistKeys.nextElement();
			// Blank values are left out, so a cleared key disappears from the stored content; a
			// stored line looks like _persist_oauthaccesstoken=abc.
			if (!RsbUtils.isEmpty(getSetting(persistKey)))
			{
				builder.append(persistKey).append("=").append(getSetting(persistKey)).append(lineSeparator);
			}
		}
		return builder.toString();
	}

	// ====================================================================================================
	// METHODS THAT DETERMINE IF REFRESH OR CREATE OF ACCESS_TOKEN IS NEEDED
	// ====================================================================================================

	public void ensureAuthenticated()
	throws Exception
	{
		authenticate(CallType.CALL_TABLE_DATA);
	}

	/**
	 * Copies persisted tokens into the live settings after refreshing or requesting them when
	 * needed; it returns early for disconnect calls, when OAuth is off, or when XAuth values are
	 * present and OAuth is not enforced.
	 */
	public void authenticate(CallType callType)
	throws Exception
	{
		if (callType == CallType.CALL_DISCONNECT)
		{
			return;
		}

		if (!isOAuthEnabled())
		{
			return;
		}

		// A missing EnforceOAuth counts as false.
		boolean enforceOAuth = StringUtils.toBooleanOrDefault(getSetting("EnforceOAuth"), false);

		// Without enforcement, any non-blank setting named in XAuthProperties replaces OAuth for
		// this call.
		if (!enforceOAuth && hasXAuthValues())
		{
			return;
		}

		// clear user and password when OAuth is enforced
		if (enforceOAuth)
		{
			settings.setProperty("user", "");
			settings.setProperty("password", "");
		}
		
		synchronized(SYNC_LOCK)
		{
			SettingsStore store = settings.getSettingsStore();

			// One-slot out array that parseSettings fills with the cipher type found in the stored
			// content.
			String[] encryptionTypes = new String[1];

			// load the persisted settings
			loadSettings(encryptionTypes, store);
	
			int initiateMode = getInitiateMode();
			if(initiateMode == MODE_OFF)
			{
				return;
			}
	
			String clientID = getSetting(CLIENT_ID_KEY);
			String clientSecret = getSetting(CLIENT_SECRET_KEY);
			boolean isJWTAuth = !RsbUtils.isEmpty(getSetting(JWT_CERT_KEY));
			// Compared case-sensitively with PASSWORD.
			boolean isPasswordGrant = (getSetting(GRANT_TYPE_KEY) != null && getSetting(GRANT_TYPE_KEY).equals("PASSWORD"));

			boolean hasOAuthToken = settings.isEnabled(ConnectionProperty.HasEmbeddedOAuthToken);

			// Missing client id or secret is allowed only with an embedded token, a JWT
			// certificate or a password grant; with XAuth properties set the call returns without
			// touching tokens.
			if (!(clientID.length() > 0 && clientSecret.length() > 0) && !hasOAuthToken && !isJWTAuth && !isPasswordGrant)
			{
				if (hasXAuthProperties())
				{
					return;
				}
	
				throw ErrorFactory.create("CredentialsException", "'OAuthClientId' and 'OAuthClientSecret' are needed to initiate OAuth.", new Object[0]);
			}
	
			// First rating, made before the store lock is taken.
			TokenStatus status = getTokenStatus();
	
			// if token status is valid and encryption is matching then everything is in sync
			// and we are safe to continue
			if(status == TokenStatus.Valid && !isEncryptionMismatch(encryptionTypes))
			{
				// no write operation needs to be done
			}
			// otherwise update the token or save the settings again with the current encryption
			else
			{
				if (store == null)
				{
					// nothing to lock or persist without a settings store
					handleTokenStatus(status, isJWTAuth, isPasswordGrant, store);
					return;
				}
	
				int timeout = settings.getTimeoutSeconds() * 1000;
	
				String leaseTimeStr = getSetting(LEASE_TIME_KEY);
				// An OAuthTokenLeaseTime of 500 waits half a second; a missing value gives 2000.
				int leaseTime = StringUtils.parseIntOr(leaseTimeStr, DEFAULT_LEASE_TIME);
	
				// Locked outside the try, so unlock runs only once the lock was taken.
				store.lock(TOKEN_SETTINGS_KEY, timeout);
				try
				{
					// Read again under the lock because the token may have been renewed and saved
					// since the first load; the status is then recomputed from the fresh values.
					loadSettings(encryptionTypes, store);
					// Uses the status from before the lock: a valid token whose stored cipher
					// differs from the one the key implies is only written back with the current
					// cipher.
					if(status == TokenStatus.Valid && isEncryptionMismatch(encryptionTypes))
					{
						saveSettings(store);
					}
					else
					{
						status = getTokenStatus();
						// an expiring or unknown token waits for the lease time
						// (2 seconds is the default) before it is handled
						if ((status == TokenStatus.Expiring || status == TokenStatus.Unknown) && leaseTime > 0)
						{
							// Sleeps in 50 ms steps until leaseTime has passed; status is not
							// recomputed afterwards, so handleTokenStatus acts on the state seen
							// before the wait.
							long t = System.currentTimeMillis();
							while((System.currentTimeMillis() - t) < leaseTime)
							{
								StringUtils.sleep(SLEEP_LOCK, 50, true);
							}
						}
	
						// refresh or request a token unless it is valid
						if(status != TokenStatus.Valid)
						{
							handleTokenStatus(status, isJWTAuth, isPasswordGrant, store);
						}
					}
				}
				finally
				{
					store.unlock(TOKEN_SETTINGS_KEY);
				}
			}
			
			// use the persisted tokens
			Enumeration persistKeys = persistKeyMap.keys();
			while (persistKeys.hasMoreElements())
			{
				String persistKey = (String)persistKeys.nextElement();
				String propKey = persistKeyMap.get(persistKey);
				String val = getSetting(persistKey);
				
				// A blank persisted value leaves the live setting as it is; a stored
				// _persist_oauthaccesstoken sets oauthaccesstoken.
				if (!RsbUtils.isEmpty(val))
				{
					settings.setValue(propKey, val);
				}
			}
		}
	}

	private void handleTokenStatus(TokenStatus status,  boolean isJWTAuth, boolean isPasswordAuth, SettingsStore store)
	throws Exception
	{
		int initiateMode = getInitiateMode();
		String refreshToken = getRefreshToken();
	
		// A refresh token is tried first when there is no access token or no expiry information.
		if ((status == TokenStatus.NotFound || status == TokenStatus.Unknown) && refreshToken.length() > 0)
		{
			refreshWithFallback(initiateMode);
		}
		else
		if ((status == TokenStatus.NotFound && initiateMode == MODE_GET_AND_REFRESH) ||
			(initiateMode == MODE_REFRESH && !RsbUtils.isEmpty(getSetting("OAuthVerifier"))))
		{
			promptUser(isJWTAuth || isPasswordAuth);
		}
		else
		if ((status == TokenStatus.Expired || status == TokenStatus.Expiring) && (isJWTAuth || isPasswordAuth))
		{
			promptUser(true);				
		}
		else
		if (status == TokenStatus.Expired || status == TokenStatus.Expiring)
		{
			// Without a refresh token, refresh-only mode does nothing here but still saves below.
			if (refreshToken.length() > 0)
			{
				refreshWithFallback(initiateMode);
			}
			else
			if (initiateMode == MODE_GET_AND_REFRESH)
			{
				promptUser(false);
			}
		}
		else
		if (status == TokenStatus.Unknown)
		{
			// nothing to do or save, we have no info about the expiry date of the token we have
			return;
		}
		// Reached by each branch except the Unknown return; a null store makes saveSettings return
		// at once.
		saveSettings(store);
	}

	private void refreshWithFallback(int initiateMode)
	throws Exception
	{
		try
		{
			refreshAccessToken();
		} catch(Exception e)
		{
			// fallback
			if(initiateMode == MODE_GET_AND_REFRESH)
			{
				// In get-and-refresh mode a failed refresh is logged and replaced by a new-token
				// request; in refresh-only mode the failure propagates.
				settings.logException(e, 1);
				String message = "Failed refreshing access token, attempting to get a new token.";
				settings.log(message, 1, "AUTH", "Messag");
				promptUser(false);
			}
			else
			{
				throw e;
			}
		}
	}

	private String getSettingsLocation()
	{
		return getSetting("OAuthSettingsLocation");
	}

	private String getAccessToken()
	{
		String accessToken = getSetting(ACCESS_TOKEN_KEY);
		// Falls back to the persisted value when the live setting is blank.
		if(accessToken.length() <= 0)
		{
			accessToken = getSetting(PERSIST_ACCESS_TOKEN_KEY);
		}
		return accessToken;
	}
	private String getExpiresIn()
	{
		String expiresIn = getSetting(EXPIRES_IN_KEY);
		if(expiresIn.length() <= 0)
		{
			expiresIn = getSetting(PERSIST_EXPIRES_IN_KEY);
			// The live value wins, so after a retry writes 1 to it the persisted lifetime is not
			// consulted until the key is blank again.
			settings.setValue(EXPIRES_IN_KEY, expiresIn);
		}
		return expiresIn;
	}

	private String getRefreshToken()
	{
		// The persisted value takes precedence here, the reverse of getAccessToken, and is copied
		// into the live key.
		String refreshToken = getSetting(PERSIST_REFRESH_TOKEN_KEY);

		if(refreshToken.length() <= 0)
		{
			refreshToken = getSetting(REFRESH_TOKEN_KEY);
		}
		else
		{
			settings.setValue(REFRESH_TOKEN_KEY, refreshToken);
		}

		return refreshToken;
	}

	private int getInitiateMode()
	{
		// Matching ignores case; for example getandrefresh gives get-and-refresh and refresh gives
		// refresh-only.
		String initiateOAuth = getSetting(INITIATE_OAUTH_KEY);
		if(RsbUtils.isEmpty(initiateOAuth))
		{
			return MODE_OFF;
		}
		else if(initiateOAuth.equalsIgnoreCase("OFF"))
		{
			return MODE_OFF;
		}
		else if(initiateOAuth.equalsIgnoreCase("GETANDREFRESH"))
		{
			return MODE_GET_AND_REFRESH;
		}
		else if(initiateOAuth.equalsIgnoreCase("REFRESH"))
		{
			return MODE_REFRESH;
		}
		// assume true and get and refresh
		else if(BooleanParser.isTrue(initiateOAuth))
		{
			return MODE_GET_AND_REFRESH;
		}
		// assume off for other values
		else
		{
			return MODE_OFF;
		}
	}

	private String getVerifier()
	{
		return getSetting(VERIFIER_KEY);
	}

	private String getSetting(String key)
	{
		String val = settings.getValue(key);
		// Null becomes empty, so callers can test length without a null check.
		return val == null ? "" : val;
	}

	private boolean hasXAuthProperties()
	{
		// True when XAuthProperties is set at all, whether or not the named settings hold values.
		String xAuthProps = settings.getProperty(ConnectionProperty.XAuthProperties);
		if (!RsbUtils.isEmpty(xAuthProps))
		{
			return true;
		}
		return false;
	}

	private boolean hasXAuthValues()
	{
		String xAuthProps = settings.getProperty(ConnectionProperty.XAuthProperties);
		if (!RsbUtils.isEmpty(xAuthProps))
		{
			// Comma-separated setting names; user,password counts only if one of those settings is
			// non-blank after trimming.
			String[] props = StringUtils.split(xAuthProps, true, ",");
			for (String prop : props)
			{
				if (getSetting(prop).trim().length() > 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	private void promptUser(boolean hasCredentials)
	throws Exception
	{
		// CheckPromptMode defaults to true and PromptMode to prompt; only noprompt with the check
		// on and no credentials stops the request.
		boolean promptOnly = settings.getBoolean("CheckPromptMode", true);
		String prompt = StringUtils.ifEmpty(settings.getValue("PromptMode"), "prompt");

		if (promptOnly && prompt.equalsIgnoreCase("noprompt") && !hasCredentials)
		{
			throw ErrorFactory.create("ConnectionException", "The driver requires a user prompt for OAuth authentication which is not allowed by this application. Please use the DSN manager to authenticate before using the driver in this application.", new Object[0]);
		}
		requestToken(REQUEST_NEW);
	}

	private void refreshAccessToken()
	throws Exception
	{
		requestToken(REQUEST_REFRESH);
	}

	// ====================================================================================================
	// REQUEST WITH CALL MODE
	// ====================================================================================================
	
	private void requestToken(int mode)
		throws Exception
	{
		Hashtable inputs = new Hashtable();
		
		List data = null;
		// Taken before the script runs, so the lifetime counts from the start of the request.
		settings.setValue(PERSIST_TOKEN_TIMESTAMP_KEY, "" + System.currentTimeMillis());
		switch(mode)
		{
			case REQUEST_REFRESH:			
				inputs.put(REFRESH_TOKEN_KEY, getRefreshToken());
				data = callScript(null, null, null, 0, REFRESH_TOKEN_RSB, inputs, 0, CallType.CALL_TABLE_DATA);
				break;
			case REQUEST_NEW:
				// A verifier selects WEB mode and is passed along; without one the script runs in
				// APP mode.
				if (!RsbUtils.isEmpty(getVerifier()))
				{
					inputs.put(AUTH_MODE_KEY, "WEB");
					inputs.put("Verifier", getVerifier());
				} else
				{
					inputs.put(AUTH_MODE_KEY, "APP");
				}
				data = callScript(null, null, null, 0, GET_TOKEN_RSB, inputs, 0, CallType.CALL_TABLE_DATA);
				break;
		}

		// Only the first returned row is applied; an empty result leaves every setting but the
		// timestamp unchanged.
		if (data.size() > 0)
		{
			applyResponse((Property)data.get(0));
		}
	}

	private void applyResponse(Property prop)
	throws RenderException
	{
		Enumeration persistKeys = persistKeyMap.keys();
		while(persistKeys.hasMoreElements())
		{
			String persistKey = (String)persistKeys.nextElement();
			String propKey = persistKeyMap.get(persistKey);
			// A non-blank value goes to both keys, so oauthaccesstoken in the response also fills
			// _persist_oauthaccesstoken; a response carrying the timestamp key overrides the one
			// set by requestToken.
			String val = prop.get(propKey);

			if(!RsbUtils.isEmpty(val))
			{
				settings.setValue(persistKey, val);
				settings.setValue(propKey, val);
			}
		}
	}

	// ====================================================================================================
	// TOKEN STATUS
	// ====================================================================================================

	private TokenStatus getTokenStatus()
	{
		String accessToken = getAccessToken();

		if(accessToken.length() <= 0)
		{
			return TokenStatus.NotFound;
		}

		String expiresInSeconds = getExpiresIn();
		String timeStampMillis = getSetting(PERSIST_TOKEN_TIMESTAMP_KEY);
		// Both lifetime and timestamp are needed; missing either gives Unknown.
		if (expiresInSeconds.length() > 0 && timeStampMillis.length() > 0)
		{
			long expiresIn = Long.parseLong(expiresInSeconds);
			// -1 is passed as the expire time when the token never expires
			if (expiresIn == -1)
			{
				return TokenStatus.Valid;
			}

			long tokenTime = Long.parseLong(timeStampMillis);

			long diff = System.currentTimeMillis() - tokenTime; // in millis
			// For expiresin 3600 the lifetime is 3,600,000 ms: past 3,240,000 ms elapsed the token
			// is Expiring, and from 3,602,000 ms it is Expired. With expiresin 5, the 10-second
			// rule makes a fresh token Expiring at once.
			expiresIn = expiresIn * 1000; // in millis
			long diffFromExpire = (expiresIn - diff);
			// expiring once 90% of the lifetime has passed or less than 10 seconds remain
			if (diff > expiresIn * 0.90 || (diffFromExpire < 10000))
			{
				if (diff >= (expiresIn + DEFAULT_LEASE_TIME))
				{
					return TokenStatus.Expired;
				}
				return TokenStatus.Expiring;
			}
			return TokenStatus.Valid;
		}
		return TokenStatus.Unknown;
	}

	// ====================================================================================================
	// ENCRYPTION MISALIGNED CHECK
	// ====================================================================================================

	public static Cryptor createEncryptor(String encryptType, String encryptKey)
		throws Exception
		{
			// A blank key selects the PASSWORD cipher with the decoded built-in default key,
			// whatever type was asked for.
			if (!RsbUtils.isEmpty(encryptKey))
			{
				return Cryptor.create(encryptType, encryptKey);
			}
			else
			{
				return Cryptor.create("PASSWORD", StringUtils.decode(Cryptor.DEFAULT_KEY));
			}
		}

	private boolean isEncryptionMismatch(String[] encryptionTypes)
	{
		String encryptKey = getSetting("OAuthEncryptKey");
		// A plain or empty stored file leaves encryptionTypes[0] unset, which counts as a
		// mismatch, so authenticate writes the settings back encrypted.
		String encType = !RsbUtils.isEmpty(encryptKey) ? "AES256PKNEW" : "PASSWORD";
		return !StringUtils.areEqual(encType, encryptionTypes[0]);
	}

	// ====================================================================================================
	// INTERNAL CLASSES
	// ====================================================================================================

	private enum TokenStatus
	{
		/**
		 * Within 90% of the lifetime with at least 10 s left, or a lifetime of -1.
		 */
		Valid,
		Expired,
		Expiring,
		/**
		 * Access token present but the lifetime or the timestamp is missing.
		 */
		Unknown,
		/**
		 * No access token in the live or the persisted setting.
		 */
		NotFound,
	}
}
