package org.apache.a.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;

/**
 * Converts each CRLF pair in the wrapped stream to the platform line separator. On a CRLF platform
 * every read passes straight through unchanged.
 */
public final class b_2 extends PushbackInputStream
{

   // Constants
   // ------------------------------------------------------------------------

   /**
    * <p>
    * System {@code line.separator} value as string.
    */
   static final String lineSeparator =
      System.getProperty("line.separator");

   /**
    * <p>
    * Flag indicating whether the current platform uses a line separator string
    * of CRLF; i.e. if {@code line.separator} is CRLF.
    */
   static final boolean noConversionRequired = lineSeparator.equals("\r\n");

   /**
    * <p>
    * System {@code line.separator} property value in bytes, assuming
    * US-ASCII encoding.
    */
   static final byte[] lineSeparatorBytes;
   static {
      try {
         lineSeparatorBytes = lineSeparator.getBytes("US-ASCII");
      } catch (final UnsupportedEncodingException e) {
         // Every Java platform must support US-ASCII, so this only fires on a broken runtime, and
         // class initialisation then fails.
         throw new RuntimeException("Broken JVM - cannot find US-ASCII charset!", e);
      }
   }

   // Fields
   // ------------------------------------------------------------------------
   /**
    * <p>
    * Remaining bytes to be read.
    *
    * @see #available()
    */
   private int remaining = 0;

   // Constructors
   // ------------------------------------------------------------------------

   /**
    * <p>
    * Creates a new instance from an existing {@code InputStream}. The
    * pushback buffer is large enough to hold one line separator plus one
    * byte.
    *
    * @param is input stream
    */
   public b_2(final InputStream is)
   {
      super(is,lineSeparatorBytes.length+1);
   }

   // Methods
   // ------------------------------------------------------------------------

   /**
    * <p>
    * <strong>Only use if {@code line.separator} is not in CRLF</strong>
    * Reads one byte, replacing a CRLF pair with the platform line separator.
    *
    * @return -1 if no data or end-of-stream reached
    * @throws IOException reading data
    */
   private int readConverted() throws IOException
   {
      int n = super.read();
      if (n==0x0D) { // found CR
         final int n1 = super.read();
         if (n1==0x0A) { // next is LF so treat as CRLF
            // The pair becomes the platform separator: its bytes are pushed back and the first one
            // returned. On a "\n" platform, "a\r\nb" reads as "a\nb". The pair used two source
            // bytes, so remaining drops by one extra.
            unread(lineSeparatorBytes);
            n = super.read();
            remaining--;
         }
         else { // next is non-LF so treat as single CR
            // put back read byte if not EOS (-1)
            if (n1!=-1) unread(n1);
         }
      }
      return n;
   }

   @Override
   public int available() throws IOException
   {
      if (in==null) throw new IOException("Stream closed");
      // Counts bytes waiting in the pushback buffer as well as those in the wrapped stream.
      return buf.length-pos+in.available();
   }

   @Override
   public int read() throws IOException
   {
      if (noConversionRequired) return super.read();
      return readConverted();
   }

   @Override
   public int read(final byte[]b) throws IOException
   {
      return read(b,0,b.length);
   }

   @Override
   public int read(final byte[] b, final int offset, final int len)
      throws IOException
   {
      // save time and work on a CRLF platform
      if (noConversionRequired) return super.read(b,offset,len);
      // handle non-CRLF platforms
      if (len<1) return 0;
      // determine how much data to read
      int n;
      final int available = available();
      // At most min(len, available()) bytes are taken, so the loop stops before a read that could
      // block. One byte is always read, even when that blocks.
      remaining = len>available ? available : len;
      // always read at least one character
      if (remaining<1) remaining=1;
      // start writing to the buffer
      int r = 0;
      n = readConverted();
      if (n==-1) return -1;
      for (;;) {
         b[offset+r]=(byte)n;
         r++;
         remaining--;
         // check if available bytes in the buffer; prevents blocking
         if (remaining>0) {
            n = readConverted();
            if (n==-1) break;
         }
         else break;
      }
      return r;
   }

}
