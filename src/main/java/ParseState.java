/*
 * Holds the decoded fields of one BinaryReader record; the reader reuses a single instance and
 * calls reset before each record.
 */
import java.io.DataInputStream;

public final class ParseState 
{
  public char   tag;

  public char[] charBuffer;
  public int    stringLength;
  public int    captionLength;
  public String caption;
  public int    dataLength;
  public byte[] data;
  public short  fontSize;
  public short  style;

  public String name;
  public int    posX;
  public int    posY;

  public String label;
  public int    version;

  public String key;
  public String value;
  public boolean enabled;
  public boolean pendingLabel;

  public boolean nested;

  public DataInputStream input;
  
  public ParseState() 
  {
    // '-' marks a state with no record tag read.
    tag        = '-';
    // Allocated once and reused: every text record is decoded into it, and stringLength tells how
    // many chars are valid.
    charBuffer = new char[ 512 ];
  }

  /**
   * stringLength, dataLength, label, pendingLabel and the charBuffer contents survive reset, so
   * only fields set for the current tag are meaningful.
   */
  public final void reset() 
  {
    input         = null;
    tag           = '-';
    fontSize      = 0;
    name          = null;
    data          = null;
    posX          = 0;
    posY          = 0;
    caption       = null;
    captionLength = 0;
    key           = null;
    value         = null;
    nested        = false;
    enabled       = false;
    version       = 0;
    style         = 0;
  }
}
