/*
 * Reads a tagged binary stream one record at a time. The constructor reads a one-byte format
 * version, and readHeader must be called next: it consumes a fixed header whose optional trailing
 * fields depend on that version. After that, readNext is called repeatedly, each call decoding one
 * record into a single reused ParseState, until hasMore turns false at end of stream or on a 'Q'
 * record. Some records change reader state that later calls depend on: 'C' marks the next entry
 * record as labelled, '1' swaps in a buffered stream, and '1', '2' and '3' update blockOffset.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BinaryReader 
{
  public int     formatVersion;
  public int      blockOffset;
  public int      headerSize;
  public int      count;
  public int     height;
  public int     depth;
  public int     extraFlags;
  public byte    reserved;
  public int     pageCount;
  public int     pageSize;
  public int     maxWidth;
  public int     maxHeight;
  public String  name;
  /**
   * One ParseState is reused for every record, so a returned object is only valid until the next
   * readNext call.
   */
  private ParseState current = new ParseState();
  public  boolean    hasMore = true;
  private DataInputStream input;
  private InputStream     source;
  /**
   * Holds the four bytes of an 'S' record; the returned data field points at this same array, so
   * the next 'S' record overwrites it.
   */
  private byte [] buffer4 = new byte[ 4 ];
  private byte [] textBuffer = new byte[ 1536 ];
  /**
   * Set by a 'C' record, copied into pendingLabel by the next entry record (lowercase tags), which
   * then clears it.
   */
  private boolean labelPending = false;
  
  /**
   * Reads a length-prefixed string: an unsigned short byte count, then that many bytes, which
   * TextUtil.decodeUtf decodes into buf. Its return value is what callers store as stringLength. A
   * count above 1536 throws before any string bytes are read.
   */
  private int readString( char[] buf )
         throws java.io.IOException
  {
    int size = input.readUnsignedShort();

    if( size > textBuffer.length )
      throw new IOException( "string length " + size + " exceeds buffer size " + textBuffer.length );
  
    input.readFully( textBuffer, 0, size );

    return TextUtil.decodeUtf( textBuffer, 0, size, buf, 0 );
  }
  
  public BinaryReader( InputStream src )
                throws java.io.IOException
  {
    source        = src;
    input         = new DataInputStream( source );
    // The version byte must come first, because readHeader uses it to decide which optional fields
    // exist.
    formatVersion = input.readUnsignedByte();
  }
  
  public final void readHeader() 
                throws java.io.IOException 
  {
    headerSize  = input.readInt();
    count       = input.readUnsignedShort();
    // Unnamed fields are read and discarded to keep the stream aligned with the header layout.
    input.readUnsignedShort();                
    height      = input.readUnsignedShort();
    depth       = input.readUnsignedShort();
    input.readUnsignedShort();                
    input.readInt();                          
    pageCount   = input.readUnsignedShort(); 
    maxWidth    = input.readUnsignedShort();
    maxHeight   = input.readUnsignedShort();
    input.readUnsignedShort();                
    pageSize    = input.readUnsignedShort();  

    // Version 5 adds extraFlags, and version 6 and later also add the reserved byte; for version 4
    // or lower neither is read and both keep their earlier values.
    if (formatVersion > 4) {
      extraFlags = input.readUnsignedShort();
    }
    if (formatVersion > 5) {
      reserved = input.readByte();
    }
    name = input.readUTF();
  }

  public final ParseState readNext()
                          throws java.io.IOException 
  {
    // Clears the shared state first; fields that reset does not touch keep values from earlier
    // records.
    current.reset(); 

    char c;
    
    try 
    { 
      // End of stream on the tag byte is the normal finish: hasMore becomes false and the state is
      // returned with tag still '-'.
      c = (char) input.readUnsignedByte(); 
      current.tag = c; 
    }
    catch( java.io.EOFException e ) 
    { 
      hasMore = false; 
      return current; 
    }

    switch( c )
    {
      case 'I': 
        current.posX    = input.readUnsignedShort();
        current.posY    = input.readUnsignedShort();
        current.dataLength  = input.readUnsignedShort();
        // The record's text goes into charBuffer, and the live stream is exposed through input so
        // the caller can read from it directly.
        current.stringLength = readString( current.charBuffer );
        current.input   = input;
        break;

      case 'M': current.label = input.readUTF();
                current.name  = input.readUTF(); break;

      case 'T': current.stringLength = readString( current.charBuffer ); break;

      case 'L': case 'W': case 'P':
        current.stringLength = readString( current.charBuffer );
        break;

      case 'S': input.readFully( buffer4 ); current.data = buffer4; break;
      case 'A': current.label = input.readUTF(); break;
      case 'a': case 'l':
      case 's': case 'o': case 'u': case 'b': case 'e':
      case 'i': case 'r': case 'c': case 'x': case 'p': case 'h':
        // The pending-label flag is captured for every entry tag, including 'l', which reads no
        // fields below. It is cleared afterwards so it applies to exactly one entry.
        current.pendingLabel = labelPending;

        switch( c )
        {
          case 'c': 
      
          current.key = input.readUTF();
          current.value = input.readUTF();
          current.enabled = input.readByte() != 0;
          
          break;

          case 's':

            current.key = input.readUTF();
            current.enabled = input.readByte() != 0;

          break;

          case 'r':

            current.key = input.readUTF();
            current.value = input.readUTF();
            current.enabled = input.readByte() != 0;

          break;

          case 'o':

            current.key = input.readUTF();
            current.value = input.readUTF();
            current.enabled = input.readByte() != 0;

          break;

          case 'a': case 'p': case 'h': case 'i': case 'u': case 'b': case 'e': case 'x': 

            current.key = input.readUTF();
            current.value = input.readUTF();

          break;
        }

        labelPending = false;
      break;

      // The following record is read into the same state by a recursive call, which resets it;
      // nested must be set after that call returns or the reset would clear it.
      case '+': readNext(); 
                current.nested = true; 
                break;

      // Carries no payload; it only arms labelPending for the next entry record.
      case 'C': labelPending = true; 
                break;

      case 'y': current.style = (short) input.readUnsignedShort(); break;

      case 'Y': current.style = (short) input.readUnsignedByte(); break;

      case 'R': current.fontSize = (short) input.readUnsignedShort(); break;

      case 'D': current.fontSize = (short) input.readUnsignedShort(); break;

      case 'K': 

          current.posX = input.readUnsignedShort();
          current.posY = input.readUnsignedShort();
          current.style = (short) input.readUnsignedShort();

        break;

      case 'J': 

          current.posX = input.readUnsignedShort();
          current.posY = input.readUnsignedShort();

        break;

      case 'F': 
    
          current.caption = input.readUTF();
          current.captionLength = input.readUnsignedByte();

        break;

      case '1':

          blockOffset = input.readInt();
          // From here on every read goes through a BufferedInput, built with a size argument of
          // 512, around the previous source.
          source      = new BufferedInput( source, 512 );
          input       = new DataInputStream( source );

        break;
    
      case '2': case '3':

          blockOffset = input.readInt();
    
        break;

      case '0':

          current.version = input.readUnsignedByte();

        break;

      // An explicit end marker stops the caller's loop just as end of stream does.
      case 'Q': hasMore = false; break;

      case '\\':
      {
        // extension type is read but not used
        input.readUnsignedShort();
        // Extension records are skipped by their declared length; a short skip means the stream
        // ended early and is reported as an error.
        int extensionLength  = input.readUnsignedShort();
    
        if (input.skipBytes( extensionLength ) < extensionLength)
          throw new IOException( "couldn't skip " + extensionLength + " bytes when parsin extension" );
      }
      break;
    }

    // An unknown tag consumes no payload and comes back with only tag set.
    return current;
  }
}
