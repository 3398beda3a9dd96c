/*
 * Callbacks each screen gets from the canvas: timed update, painting, key advance and pointer
 * presses.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{
	public abstract void update( long a_lTimeFrom );
    public abstract void paint(Graphics g);
    public abstract void advance();
    public abstract void pointerDown( int x, int y );
}
