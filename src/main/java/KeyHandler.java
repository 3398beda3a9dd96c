/*
 * Turns canvas key events into shared static input state: press and release update a bit mask of
 * directions and fire, plus one boolean flag per key, and other classes read these fields
 * directly. Soft keys skip the canvas game-action lookup. Keypad 1, 3, 7 and 9 act as diagonals
 * that set two direction bits at once.
 */
import javax.microedition.lcdui.Canvas;

/*************************** *** *** ***************************

	KeyHandler

*************************** *** *** ***************************/
public final class KeyHandler
{
	/// Canvas
	private Canvas canvas;
	
	/// Herna akcia poslednej zadanej klavesy
	private static int gameAction = 9999;

	/// Maska klavesy pouzivana pri hre
	static int keyMask = 0;
	
	/// Flag klavesy alebo kody
	private static boolean keyDown = false;
	
	/// Kod poslednej zadanej klavesy
	private static int lastKey = 0;

	static boolean leftSoftPressed;
	static boolean rightSoftPressed;
	static boolean firePressed;
	static boolean leftPressed;
	static boolean rightPressed;
	static boolean upPressed;
	static boolean downPressed;
	static boolean key1Pressed;
	static boolean key2Pressed;
	static boolean key3Pressed;
	static boolean key4Pressed;
	static boolean key5Pressed;
	static boolean key6Pressed;
	static boolean key7Pressed;
	static boolean key8Pressed;
	static boolean key9Pressed;		
	/// Kody softklaves vlavo a vpravo
	static int leftSoftKey;
	static int rightSoftKey;

	/*
	* Konstruktor
	*/
	KeyHandler(Canvas a_pCanvas)
	{
		canvas = a_pCanvas;
		gameAction = 9999;
		keyMask = 0;
		keyDown = false;
		lastKey = 0;
		
		// kody softklaves vlavo a vpravo
		leftSoftKey = -202;
		// Only these two codes, or their negations, count as soft keys in isSoftKey.
		rightSoftKey = -203;
	}
	
	/*
		Nastavi flagy klaves
	*/
	private static void updateFlags( int a_i )
	{
		// Each flag is true only while keyDown holds and the key matches. A release therefore
		// clears every flag, and a new press replaces the previous key's flags. Direction and fire
		// flags also accept the mapped game action.
		leftSoftPressed		= ( keyDown && leftSoftKey==a_i );
		rightSoftPressed	= ( keyDown && rightSoftKey==a_i );
		firePressed			= ( keyDown && ( a_i==Canvas.KEY_NUM5 || gameAction==Canvas.FIRE ) );
		leftPressed			= ( keyDown && ( a_i==Canvas.KEY_NUM4 || gameAction==Canvas.LEFT ) );
		rightPressed		= ( keyDown && ( a_i==Canvas.KEY_NUM6 || gameAction==Canvas.RIGHT ) );
		upPressed			= ( keyDown && ( a_i==Canvas.KEY_NUM2 || gameAction==Canvas.UP ) );
		downPressed			= ( keyDown && ( a_i==Canvas.KEY_NUM8 || gameAction==Canvas.DOWN ) );
		key1Pressed			= ( keyDown && ( a_i==Canvas.KEY_NUM1 ) );
		key2Pressed			= ( keyDown && ( a_i==Canvas.KEY_NUM2 ) );
		key3Pressed			= ( keyDown && ( a_i==Canvas.KEY_NUM3 ) );
		key4Pressed			= ( keyDown && ( a_i==Canvas.KEY_NUM4 ) );
		key5Pressed			= ( keyDown && ( a_i==Canvas.KEY_NUM5 ) );
		key6Pressed			= ( keyDown && ( a_i==Canvas.KEY_NUM6 ) );
		key7Pressed			= ( keyDown && ( a_i==Canvas.KEY_NUM7 ) );
		key8Pressed			= ( keyDown && ( a_i==Canvas.KEY_NUM8 ) );
		key9Pressed			= ( keyDown && ( a_i==Canvas.KEY_NUM9 ) );
	}
	
	/*
	* Stlacena klavesa
	*/
	public final void press( int a_iKeyCode )
	{
		keyDown = true;
		lastKey = a_iKeyCode;
		
		// This reset means a soft key press does not keep the game action of the previous key.
		gameAction = 9999;
		if( !KeyHandler.isSoftKey(lastKey) )
		{
			gameAction = canvas.getGameAction(lastKey);
		}
		
		// nastavit flag klaves
		updateFlags( a_iKeyCode );
		
		// Digit codes are tested before game actions, so a keypad diagonal counts as a diagonal
		// whatever action the canvas maps it to. Per the cursor branches below, 0x40 is down, 0x02
		// up, 0x04 left and 0x20 right, so key 9 sets down and right and clears up and left.
		if (a_iKeyCode == Canvas.KEY_NUM9)
		{
			keyMask |= (0x40+0x20);
			keyMask &= ~(0x02+0x04);
		}
		else
		if (a_iKeyCode == Canvas.KEY_NUM3)
		{
			keyMask |= (0x02+0x20);
			keyMask &= ~(0x40+0x04);
		}
		else
		if (a_iKeyCode == Canvas.KEY_NUM7)
		{
			keyMask |= (0x40+0x04);
			keyMask &= ~(0x02+0x20);
		}
		else
		if (a_iKeyCode == Canvas.KEY_NUM1)
		{
			keyMask |= (0x02+0x04);
			keyMask &= ~(0x40+0x20);
		}
		else			
		if (a_iKeyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)
		{						
			// cursor down
			keyMask |= 0x40;	
		}			
		else if (a_iKeyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP)
		{						
			// cursor up
			keyMask |= 0x02;	
		}			
		else if (a_iKeyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)
		{						
			// cursor left
			keyMask |= 0x04;
			// Left and right clear each other, so only one horizontal bit is set at a time; up and
			// down do not clear each other.
			keyMask &= ~0x20;
		}			
		else if (a_iKeyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT)
		{						
			// cursor right
			keyMask |= 0x20;
			keyMask &= ~0x04;
		}			
		else if (a_iKeyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
		{						
			// fire
			keyMask |= 0x100;
		}			
		else if (a_iKeyCode == leftSoftKey)
		{			
			keyMask |= 0x200;
		}
		else if (a_iKeyCode == rightSoftKey) keyMask |= 0x400;
	}

	/*
	* Pustena klavesa
	*/
	public final void release( int a_iKeyCode )
	{
		// Recomputed from the released code, because the stored gameAction may belong to a
		// different key.
		gameAction = 9999;
		if( !KeyHandler.isSoftKey(a_iKeyCode) )
		{
			gameAction = canvas.getGameAction(a_iKeyCode);
		}

		// Each branch clears only the bits its own press set; it does not restore bits that press
		// had cleared.
		if (a_iKeyCode == Canvas.KEY_NUM9)	keyMask &= ~(0x40+0x20)	;
		else
		if (a_iKeyCode == Canvas.KEY_NUM3)	keyMask &= ~(0x02+0x20)		;
		else
		if (a_iKeyCode == Canvas.KEY_NUM7)	keyMask &= ~(0x40+0x04) ;
		else
		if (a_iKeyCode == Canvas.KEY_NUM1)	keyMask &= ~(0x02+0x04) ;
		else			
		if (a_iKeyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)			keyMask &= ~0x40			;
		else
		if (a_iKeyCode == Canvas.KEY_NUM2 || gameAction==Canvas.UP)				keyMask &= ~0x02		;
		else
		if (a_iKeyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT)			keyMask &= ~0x04		;
		else
		if (a_iKeyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT)		keyMask &= ~0x20			;
		else
		if (a_iKeyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)			keyMask &= ~0x100;
		
		// keyDown goes false before updateFlags, which therefore sets every flag false.
		keyDown = false;
		
		// nastavit flag klaves
		updateFlags( a_iKeyCode );
	}
		
	/*
		Je dana klavesa softkey?
	*/
	private static boolean isSoftKey( int a_iKeyCode )
	{
		// Absolute values make -202 and 202 both count as the left soft key.
		a_iKeyCode = Math.abs(a_iKeyCode);
		if( a_iKeyCode==Math.abs(leftSoftKey) || a_iKeyCode==Math.abs(rightSoftKey) ) return true;
		return false;
	}
}
