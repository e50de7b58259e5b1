/*
 * Exposes a BlobStore through the ByteStoreApi interface: each method forwards to the one store
 * the wrapper creates in its constructor, and any checked CodecException from the store is
 * rethrown wrapped in the unchecked CodecRuntimeException. Byte arrays handed in are cloned, or
 * passed through ByteSlices.slice for ranges, before the store sees them, while getters hand back
 * whatever the store returns. The primary and secondary field groups are reached through the
 * store's current BlobSet, so a set has to be in place before their per-field accessors are used.
 * The store receives the wrapper itself, and onEvent relays event codes and messages to the
 * optional Listener.
 */
package GalviLin;

import java.io.InputStream;

public class ByteStoreWrapper implements ByteStoreApi {
   /**
    * Single backing store, created once in the three-argument constructor that the other
    * constructors chain to.
    */
   private BlobStore store = null;
   /**
    * Receives events passed to onEvent; null means events are dropped. It can be replaced later
    * through setListener.
    */
   private Listener listener = null;

   /**
    * Chains with no listener and no owner, so the wrapper itself becomes the store's owner.
    */
   public ByteStoreWrapper() {
      this(null);
   }

   public ByteStoreWrapper(Listener listener) {
      this(listener, null);
   }

   /**
    * Builds the store with this wrapper as first argument and the owner as second, or the wrapper
    * again when owner is null, then puts every property to an empty or false value.
    */
   public ByteStoreWrapper(Listener listener, Object owner) {
      this.listener = listener;

      try {
         this.store = new BlobStore(this, owner == null? this : owner);
         // The defaults are applied while the store's resetting flag is raised, and the flag is
         // lowered at the end of the constructor; a CodecException from any setter is swallowed,
         // skipping the remaining defaults, but the flag is still cleared.
         this.store.resetting = true;
         this.store.setModified(false);
         this.store.setText("");
         this.store.setData(new byte[0]);
         this.store.setTitle("");
         this.store.setEnabled(false);
         this.store.setStrict(false);
      } catch (CodecException ignored) {
      }

      this.store.resetting = false;
   }

   public void setListener(Listener listener) {
      this.listener = listener;
   }

   public String getText() {
      return this.store.getText();
   }

   /**
    * The string is stored as given; a CodecException from the store surfaces as
    * CodecRuntimeException, the same conversion every mutator below applies.
    */
   public void setText(String text) {
      try {
         this.store.setText(text);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public byte[] getData() {
      return this.store.getData();
   }

   /**
    * A null array is forwarded as null; otherwise a clone is stored, so later edits to the
    * caller's array don't change the stored data.
    */
   public void setData(byte[] data) {
      try {
         this.store.setData(data != null?data.clone():null);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Forwards only the range described by offset and length, as ByteSlices.slice extracts it,
    * instead of cloning the whole array.
    */
   public void setData(byte[] data, int offset, int length) {
      try {
         this.store.setData(ByteSlices.slice(data, offset, length));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Converts the text with the store's own encoding, read at call time; the per-field Text
    * setters below use String.getBytes with the platform default charset instead.
    */
   public void setDataText(String text) {
      try {
         this.store.setData(ByteSlices.toBytes(text, this.store.getEncoding()));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Installs null as the primary set, unlike resetPrimarySet, which installs an empty BlobSet;
    * the per-field primary accessors call methods on whatever getPrimarySet returns, so they need
    * a set installed.
    */
   public void clearPrimarySet() {
      try {
         this.store.setPrimarySet(null);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void resetPrimarySet() {
      try {
         this.store.setPrimarySet(new BlobSet());
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Builds a three-field BlobSet; each non-null array is cloned and nulls pass through unchanged.
    */
   public void setPrimarySet(byte[] first, byte[] second, byte[] third) {
      try {
         this.store.setPrimarySet(new BlobSet(first != null?first.clone():null, second != null?second.clone():null, third != null?third.clone():null));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Four-field variant with the same clone-or-null handling for each argument.
    */
   public void setPrimarySet(byte[] first, byte[] second, byte[] third, byte[] fourth) {
      try {
         this.store.setPrimarySet(new BlobSet(first != null?first.clone():null, second != null?second.clone():null, third != null?third.clone():null, fourth != null?fourth.clone():null));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Returns the set's array directly, without the clone the setters apply.
    */
   public byte[] getPrimaryFirst() {
      return this.store.getPrimarySet().getFirst();
   }

   public void setPrimaryFirst(byte[] bytes) {
      try {
         this.store.getPrimarySet().setFirst(bytes != null?bytes.clone():null);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setPrimaryFirst(byte[] bytes, int offset, int length) {
      try {
         this.store.getPrimarySet().setFirst(ByteSlices.slice(bytes, offset, length));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Encodes with the platform default charset; a null text throws NullPointerException before the
    * store is reached.
    */
   public void setPrimaryFirstText(String text) {
      try {
         this.store.getPrimarySet().setFirst(text.getBytes());
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public byte[] getPrimarySecond() {
      return this.store.getPrimarySet().getSecond();
   }

   public void setPrimarySecond(byte[] bytes) {
      try {
         this.store.getPrimarySet().setSecond(bytes != null?bytes.clone():null);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setPrimarySecond(byte[] bytes, int offset, int length) {
      try {
         this.store.getPrimarySet().setSecond(ByteSlices.slice(bytes, offset, length));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setPrimarySecondText(String text) {
      try {
         this.store.getPrimarySet().setSecond(text.getBytes());
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Comment and label are plain strings, forwarded without any conversion.
    */
   public String getPrimaryComment() {
      return this.store.getPrimarySet().getComment();
   }

   public void setPrimaryComment(String comment) {
      try {
         this.store.getPrimarySet().setComment(comment);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public String getPrimaryLabel() {
      return this.store.getPrimarySet().getLabel();
   }

   public void setPrimaryLabel(String label) {
      try {
         this.store.getPrimarySet().setLabel(label);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public byte[] getPrimaryThird() {
      return this.store.getPrimarySet().getThird();
   }

   public void setPrimaryThird(byte[] bytes) {
      try {
         this.store.getPrimarySet().setThird(bytes != null?bytes.clone():null);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setPrimaryThird(byte[] bytes, int offset, int length) {
      try {
         this.store.getPrimarySet().setThird(ByteSlices.slice(bytes, offset, length));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setPrimaryThirdText(String text) {
      try {
         this.store.getPrimarySet().setThird(text.getBytes());
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public byte[] getPrimaryFourth() {
      return this.store.getPrimarySet().getFourth();
   }

   public void setPrimaryFourth(byte[] bytes) {
      try {
         this.store.getPrimarySet().setFourth(bytes != null?bytes.clone():null);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setPrimaryFourth(byte[] bytes, int offset, int length) {
      try {
         this.store.getPrimarySet().setFourth(ByteSlices.slice(bytes, offset, length));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setPrimaryFourthText(String text) {
      try {
         this.store.getPrimarySet().setFourth(text.getBytes());
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public String getTitle() {
      return this.store.getTitle();
   }

   public void setTitle(String title) {
      try {
         this.store.setTitle(title);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Output array held by the store, returned without the clone the setters apply.
    */
   public byte[] getResult() {
      return this.store.getResult();
   }

   public boolean isEnabled() {
      return this.store.isEnabled();
   }

   public void setEnabled(boolean enabled) {
      try {
         this.store.setEnabled(enabled);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Secondary counterpart of clearPrimarySet: null is stored, whereas resetSecondarySet stores an
    * empty BlobSet.
    */
   public void clearSecondarySet() {
      try {
         this.store.setSecondarySet(null);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void resetSecondarySet() {
      try {
         this.store.setSecondarySet(new BlobSet());
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setSecondarySet(byte[] first, byte[] second, byte[] third) {
      try {
         this.store.setSecondarySet(new BlobSet(first != null?first.clone():null, second != null?second.clone():null, third != null?third.clone():null));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setSecondarySet(byte[] first, byte[] second, byte[] third, byte[] fourth) {
      try {
         this.store.setSecondarySet(new BlobSet(first != null?first.clone():null, second != null?second.clone():null, third != null?third.clone():null, fourth != null?fourth.clone():null));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public byte[] getSecondaryFirst() {
      return this.store.getSecondarySet().getFirst();
   }

   /**
    * Same clone-or-null handling as the primary setters, applied to the store's current secondary
    * set.
    */
   public void setSecondaryFirst(byte[] bytes) {
      try {
         this.store.getSecondarySet().setFirst(bytes != null?bytes.clone():null);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setSecondaryFirst(byte[] bytes, int offset, int length) {
      try {
         this.store.getSecondarySet().setFirst(ByteSlices.slice(bytes, offset, length));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Like the primary Text setters, uses the platform default charset rather than the store's
    * encoding.
    */
   public void setSecondaryFirstText(String text) {
      try {
         this.store.getSecondarySet().setFirst(text.getBytes());
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public byte[] getSecondarySecond() {
      return this.store.getSecondarySet().getSecond();
   }

   public void setSecondarySecond(byte[] bytes) {
      try {
         this.store.getSecondarySet().setSecond(bytes != null?bytes.clone():null);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setSecondarySecond(byte[] bytes, int offset, int length) {
      try {
         this.store.getSecondarySet().setSecond(ByteSlices.slice(bytes, offset, length));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setSecondarySecondText(String text) {
      try {
         this.store.getSecondarySet().setSecond(text.getBytes());
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public String getSecondaryComment() {
      return this.store.getSecondarySet().getComment();
   }

   public void setSecondaryComment(String comment) {
      try {
         this.store.getSecondarySet().setComment(comment);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public String getSecondaryLabel() {
      return this.store.getSecondarySet().getLabel();
   }

   public void setSecondaryLabel(String label) {
      try {
         this.store.getSecondarySet().setLabel(label);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public byte[] getSecondaryThird() {
      return this.store.getSecondarySet().getThird();
   }

   public void setSecondaryThird(byte[] bytes) {
      try {
         this.store.getSecondarySet().setThird(bytes != null?bytes.clone():null);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setSecondaryThird(byte[] bytes, int offset, int length) {
      try {
         this.store.getSecondarySet().setThird(ByteSlices.slice(bytes, offset, length));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setSecondaryThirdText(String text) {
      try {
         this.store.getSecondarySet().setThird(text.getBytes());
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public byte[] getSecondaryFourth() {
      return this.store.getSecondarySet().getFourth();
   }

   public void setSecondaryFourth(byte[] bytes) {
      try {
         this.store.getSecondarySet().setFourth(bytes != null?bytes.clone():null);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setSecondaryFourth(byte[] bytes, int offset, int length) {
      try {
         this.store.getSecondarySet().setFourth(ByteSlices.slice(bytes, offset, length));
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void setSecondaryFourthText(String text) {
      try {
         this.store.getSecondarySet().setFourth(text.getBytes());
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public boolean isStrict() {
      return this.store.isStrict();
   }

   /**
    * The constructor sets strict to false, along with enabled; this setter is the way to change it
    * afterwards.
    */
   public void setStrict(boolean strict) {
      try {
         this.store.setStrict(strict);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Passes the request string to the store and returns its answer; a store failure becomes
    * CodecRuntimeException rather than a null result.
    */
   public String query(String request) {
      try {
         return this.store.query(request);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * encode, decode, transform and check each run the store operation of the same name on the data
    * and sets stored so far; the only added behaviour is the exception conversion.
    */
   public void encode() {
      try {
         this.store.encode();
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void decode() {
      try {
         this.store.decode();
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void transform() {
      try {
         this.store.transform();
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   public void check() {
      try {
         this.store.check();
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * The stream is handed to the store as is; this method neither opens nor closes it.
    */
   public void load(InputStream stream) {
      try {
         this.store.load(stream);
      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Checks that a store was assigned, then delegates the reset to it.
    */
   public void reset() {
      try {
         if(this.store != null) {
            this.store.reset();
         }

      } catch (CodecException e) {
         throw new CodecRuntimeException(e);
      }
   }

   /**
    * Relays to the listener present at call time; with none set the event is discarded.
    */
   public void onEvent(int code, String message) {
      if(this.listener != null) {
         this.listener.onEvent(code, message);
      }

   }
}
