/*
 * A Command that also carries an on-screen width and alignment, so touch points can be tested
 * against the button bar along the bottom of its MainLoop.
 */
import javax.microedition.lcdui.Command;

public final class MenuButton extends Command
{
  public int width;
  public int padding;
  public int align;
  public boolean pressed;
  private final MainLoop owner;

  public MenuButton( MainLoop main, String label, int align )
  {
    this( main, label, Command.SCREEN, align );
  }

  public MenuButton( MainLoop main, String label, int type, int align )
  {
    super( label, type, 1 );
    owner = main;
    padding = 2;
    pressed = false;
    this.align = align;
    // Width is the label width plus padding on both sides, e.g. a 40-pixel label gives 44.
    width = TextUtil.stringWidth( MainLoop.font, label, true ) + padding * 2;
    TextUtil.applyFont( MainLoop.font, true );
  }

  public final boolean hitTest( int x, int y )
  {
    int startY = owner.getHeight() - owner.buttonHeight;
    int startX = 0;

    if( owner.screen == null || this == MainLoop.menuCommand )
      return false;

    // Align 2 puts the button at the right edge; any other value keeps it at x 0.
    if( align == 2 )
      startX = owner.getWidth() - width;

    // Bounds are exclusive on every edge, so a touch exactly on the border misses; pressed keeps
    // the last result.
    pressed = x > startX && x < startX + width && y > startY && y < startY + owner.buttonHeight;

    return pressed;
  }
}
