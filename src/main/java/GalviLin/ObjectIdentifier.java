package GalviLin;

/**
 * DER OBJECT IDENTIFIER. The universal tag is 6, and the value is decoded into dotted-decimal
 * form.
 */
class ObjectIdentifier extends DerValue {
   String value;

   public ObjectIdentifier() {
      super();
      this.tag = 6;
   }

   @Override
   public void encode(DerWriter derReader) throws CodecException {
      derReader.writeOid(this.value, this.tag);
   }

   @Override
   protected void decode() {
      int[] a_subIds = this.parseSubIdentifiers();
      this.value = toDottedString(a_subIds);
   }

   // Reads base-128 subidentifiers; the first one holds the first two arcs and is split at the end.
   private int[] parseSubIdentifiers() throws CodecException {
      // Slot 0 is reserved for the first arc, which is split out of the first subidentifier at the
      // end. This leaves room for at most 254 encoded subidentifiers.
      int b_i = 1;
      int[] b_objid = new int[255];
      if(this.content.length == 0) {
         throw new CodecException(446, "Error decoding.");
      } else {
         int b_origpos = 0;
         
         int b_origlen = this.content.length;
         while(b_origlen > 0) {
            int b_index = 0;
            int b_byte;
            do {
               if(b_origlen == 0) {
                  throw new CodecException(446, "Error decoding.");
               }
               b_byte = this.content[b_origpos++] & 255;
               // The mask covers the top 7 bits. If any are set, the next 7-bit shift would
               // overflow 32 bits, so values stay within an unsigned 32-bit range.
               if((b_index & -33554432) != 0) {
                  throw new CodecException(446, "Error decoding: subidentifier too loong.");
               }

               // Base-128 accumulation. For example, 0x86 0x48 gives (6 << 7) + 0x48 = 840.
               b_index = (b_index << 7) + (b_byte & 127);
               --b_origlen;
            } while((b_byte & 128) != 0);

            if(b_i == 255) {
               throw new CodecException(446, "Error decoding: MaxObjID value (255) has been reached.");
            }
            b_objid[b_i++] = b_index;
         }

         int[] b_new_objid = new int[b_i];
         System.arraycopy(b_objid, 0, b_new_objid, 0, b_i);
         b_objid = b_new_objid;
         int b_first = b_objid[1];
         // The first subidentifier packs the first two arcs as X*40+Y, X at most 2. For example,
         // 42 splits into 1.2 and 1079 into 2.999.
         b_objid[0] = Math.min(b_first / 40, 2);
         b_objid[1] = b_first - 40 * b_objid[0];
         return b_objid;
      }
   }

   private static String toDottedString(int[] subids) {
      StringBuffer b_result = new StringBuffer();
      long b_LOMASK = 4294967295L;
      int b_ncomps = subids.length;

      for(int b_i = 0; b_i < b_ncomps; ++b_i) {
         // Masking with 0xFFFFFFFF prints each arc as unsigned. An int of -1 prints as 4294967295.
         long b_compVal = (long)b_LOMASK & (long)subids[b_i];
         b_result.append(b_compVal);
         if(b_i < b_ncomps - 1) {
            b_result.append('.');
         }
      }

      return b_result.toString();
   }
}
