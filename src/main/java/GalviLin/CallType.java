package GalviLin;

/**
 * What a connection call is for, as OAuthConnection.authenticate takes it: a disconnect needs no
 * token.
 */
public enum CallType {
	CALL_DISCONNECT,
	CALL_TABLE_DATA,
	CALL_TABLE_META
}
