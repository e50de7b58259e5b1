/*
 * Declares the write callbacks a binder must provide, each addressed by a position, name or key,
 * with separate calls for nulls, blobs (length, header length, bytes), terminators and labels.
 */
package GalviLin;

public interface OutputSink extends BinderBase {
    void writeText(int position, String text);

    void writeTextAt(String key, int position, String text);

    void writeValue(int position, String text);

    void writeField(String name, String text);

    void writeFlags(String name, boolean[] asFixed);

    void writeRecord(String key, String first, String second, String third, String text, boolean primitiveKey);

    void writeNamed(String name, int position, String text);

    void writeRow(int position, String first, String second);

    void writeRecordAll(String first, String second, String third, String fourth, String fifth, String sixth);

    void writeEntry(String key, String text);

    void writeNull(int position);

    void writeBlob(int position, long length, int headerLength, byte[] blob);

    void writeTerminator(int position);

    void writeLabel(int position, String text);
}
