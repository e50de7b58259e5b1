package GalviLin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The store behind ByteStoreWrapper: a text, byte data in a named encoding, a result, a title, two
 * BlobSets and the enabled and strict flags. Its operations work over the encoding: encode writes
 * the text into the result, decode reads the data into the text, transform re-encodes the data
 * into the result and check only validates the data. Input the encoding cannot represent is a
 * CodecException in strict mode (and always for check); otherwise it is replaced, and the store,
 * when enabled, reports that to its callback.
 */
class BlobStore {
  /** The code of the store's errors and events. */
  static final int CODEC_ERROR = 300;

  /** True while defaults are applied: those changes do not mark the store modified. */
  boolean resetting;
  private ByteStoreApi callback;
  private boolean modified, enabled, strict;
  private Charset encoding = StandardCharsets.UTF_8;
  private String text = "", title = "";
  private byte[] data = new byte[0], result = new byte[0];
  private BlobSet primarySet, secondarySet;

  /** The owner is the object the store works for; the store itself only needs the callback. */
  BlobStore(ByteStoreApi callback, Object owner) {
    this.callback = callback;
  }

  void setModified(boolean modified) {
    this.modified = modified;
  }

  private void changed() {
    if (!resetting) modified = true;
  }

  String getText() {
    return text;
  }

  void setText(String text) {
    this.text = text;
    changed();
  }

  byte[] getData() {
    return data;
  }

  void setData(byte[] data) {
    this.data = data;
    changed();
  }

  String getTitle() {
    return title;
  }

  void setTitle(String title) {
    this.title = title;
    changed();
  }

  BlobSet getPrimarySet() {
    return primarySet;
  }

  void setPrimarySet(BlobSet set) {
    primarySet = set;
    changed();
  }

  BlobSet getSecondarySet() {
    return secondarySet;
  }

  void setSecondarySet(BlobSet set) {
    secondarySet = set;
    changed();
  }

  boolean isEnabled() {
    return enabled;
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
    changed();
  }

  boolean isStrict() {
    return strict;
  }

  void setStrict(boolean strict) {
    this.strict = strict;
    changed();
  }

  String getEncoding() {
    return encoding.name();
  }

  byte[] getResult() {
    return result;
  }

  /** "Name" reads a setting, "Name=value" sets it; the settings are Encoding and (read only) Modified. */
  String query(String request) {
    int eq = request.indexOf('=');
    String name = eq < 0 ? request : request.substring(0, eq);
    if (name.equalsIgnoreCase("Encoding")) {
      if (eq >= 0) {
        try {
          encoding = Charset.forName(request.substring(eq + 1));
        } catch (IllegalArgumentException e) {
          throw new CodecException(CODEC_ERROR, "Unknown encoding: " + request.substring(eq + 1));
        }
        changed();
      }
      return encoding.name();
    }
    if (eq < 0 && name.equalsIgnoreCase("Modified")) return String.valueOf(modified);
    throw new CodecException(CODEC_ERROR, "Unknown setting: " + request);
  }

  void encode() {
    result = toBytes(text);
  }

  void decode() {
    text = toText(data, strict);
  }

  void transform() {
    result = toBytes(toText(data, strict));
  }

  void check() {
    toText(data, true);
  }

  /** Reads the stream to its end into the data. */
  void load(InputStream stream) {
    try {
      setData(stream.readAllBytes());
    } catch (IOException e) {
      throw new CodecException(CODEC_ERROR, CodedException.messageOf(e));
    }
  }

  /** Back to the state of a new store. */
  void reset() {
    modified = enabled = strict = false;
    encoding = StandardCharsets.UTF_8;
    text = title = "";
    data = result = new byte[0];
    primarySet = secondarySet = null;
  }

  private String toText(byte[] bytes, boolean strict) {
    try {
      return encoding.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException e) {
      invalid(strict, "The data is not valid " + encoding.name());
      return new String(bytes, encoding);
    }
  }

  private byte[] toBytes(String s) {
    try {
      ByteBuffer b = encoding.newEncoder().encode(CharBuffer.wrap(s));
      byte[] bytes = new byte[b.remaining()];
      b.get(bytes);
      return bytes;
    } catch (CharacterCodingException e) {
      invalid(strict, "The text has characters that " + encoding.name() + " cannot hold");
      return s.getBytes(encoding);
    }
  }

  private void invalid(boolean strict, String message) {
    if (strict) throw new CodecException(CODEC_ERROR, message);
    if (enabled) callback.onEvent(CODEC_ERROR, message + "; they were replaced");
  }
}
