/*
 * Decodes a DER object identifier (tag 6) from its content bytes into dotted text such as 1.2.3,
 * and encodes by passing that text and the tag to the writer.
 */
package GalviLin;

class ObjectIdentifier extends DerValue {
   String value;

   public ObjectIdentifier() {
      super();
      this.tag = 6;
   }

   @Override
   public void encode(DerWriter writer) throws CodecException {
      writer.writeOid(this.value, this.tag);
   }

   @Override
   protected void decode() {
      int[] subIds = this.parseSubIdentifiers();
      this.value = toDottedString(subIds);
   }

   // Reads base-128 subidentifiers; the first one holds the first two arcs and is split at the end.
   private int[] parseSubIdentifiers() throws CodecException {
      // Slot 0 is kept free so that the first encoded subidentifier, stored at slot 1, can later
      // be split into the first two arcs; the 255-slot array caps the count.
      int subIdCount = 1;
      int[] subIds = new int[255];
      if(this.content.length == 0) {
         throw new CodecException(446, "Error decoding.");
      } else {
         int readPos = 0;
         
         int bytesLeft = this.content.length;
         while(bytesLeft > 0) {
            int subId = 0;
            int nextByte;
            do {
               // A final byte whose high bit is set leaves the value unterminated.
               if(bytesLeft == 0) {
                  throw new CodecException(446, "Error decoding.");
               }
               nextByte = this.content[readPos++] & 255;
               // -33554432 is 0xFE000000; refusing to shift when any of the top seven bits is set
               // keeps each subidentifier within 32 bits.
               if((subId & -33554432) != 0) {
                  throw new CodecException(446, "Error decoding: subidentifier too loong.");
               }

               subId = (subId << 7) + (nextByte & 127);
               --bytesLeft;
            } while((nextByte & 128) != 0);

            if(subIdCount == 255) {
               throw new CodecException(446, "Error decoding: MaxObjID value (255) has been reached.");
            }
            subIds[subIdCount++] = subId;
         }

         // For example, content bytes 2A 03 give slots [0, 42, 3], which become 1.2.3 after the
         // split.
         int[] trimmedIds = new int[subIdCount];
         System.arraycopy(subIds, 0, trimmedIds, 0, subIdCount);
         subIds = trimmedIds;
         int firstSubId = subIds[1];
         // The first subidentifier packs the first two arcs as X*40+Y, X at most 2. For example,
         // 42 splits into 1.2 and 1079 into 2.999.
         subIds[0] = Math.min(firstSubId / 40, 2);
         subIds[1] = firstSubId - 40 * subIds[0];
         return subIds;
      }
   }

   private static String toDottedString(int[] subids) {
      StringBuffer dottedText = new StringBuffer();
      // Arcs are printed as unsigned values, so a subidentifier of 0x80000000 prints as 2147483648
      // rather than a negative number.
      long unsignedMask = 4294967295L;
      int arcCount = subids.length;

      for(int arcIndex = 0; arcIndex < arcCount; ++arcIndex) {
         long arcValue = unsignedMask & subids[arcIndex];
         dottedText.append(arcValue);
         if(arcIndex < arcCount - 1) {
            dottedText.append('.');
         }
      }

      return dottedText.toString();
   }
}
