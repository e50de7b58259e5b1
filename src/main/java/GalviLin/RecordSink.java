/*
 * Declares sixteen void add methods through which a caller hands values to an implementation, and
 * none of them returns anything. Most arguments are strings and ints, addBinaryRow and addBlob
 * also take a byte array, and addFlaggedEntry and addBlob take a boolean array.
 */
package GalviLin;

public interface RecordSink
{
	void addEntry(String param1, String param2, String param3, int param4, String param5);

	void addCode(int param1, String param2);

	void addKeyEntry(String param1, int param2, String param3);

	void addNumberText(int param1, String param2);

	void addMessage(int param1, String param2);

	void addBinaryRow(int param1, String param2, int param3, String param4, String param5, byte[] param6);

	void addTriple(String param1, String param2, String param3);

	void addTextPair(int param1, String param2, String param3);

	void addSizedEntry(int param1, String param2, int param3, String param4);

	void addSizedNote(int param1, String param2, int param3, String param4);

	void addFlaggedEntry(int param1, String param2, int param3, String param4, boolean[] param5);

	void addDetail(int param1, String param2);

	void addWarning(int param1, String param2);

	void addBlob(byte[] param1, String param2, String param3, String param4, boolean[] param5);

	void addLine(String param1);

	void addRecord(String param1, String param2, String param3, String param4, String param5);
}
