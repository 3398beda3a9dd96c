/*
 * Keeps a pool of 100 particles in parallel static arrays; a slot is free while its X position
 * holds the marker that ScreenSplash.fillEmpty writes. spawn claims a free slot and returns its
 * index, which callers can use to attach an entry in sprites and frames. Each draw call also moves
 * the particles it draws by one step, so calling it once per frame runs the simulation. Positions
 * are stored times ten. clearAll must run before the first spawn: the arrays start at 0, so no
 * slot counts as free until then.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class Particles
{
	private static int particlePosX[] = new int[100];
	private static int particlePosY[] = new int[100];
	private static int particleVelX[] = new int[100];
	private static int particleVelY[] = new int[100];
	private static int particleAccelX[] = new int[100];
	private static int particleAccelY[] = new int[100];
	private static int particleSize[] = new int[100];
	private static int particleLife[] = new int[100];
	private static int particleMaxLife[] = new int[100];
	private static int particleType[] = new int[100];
	/**
	 * Colour ramp for plain particles, chosen by type in spawn; null means white.
	 */
	private static int[] particlePalette[] = new int[100][];

	// Premenne
	public static Sprite sprites[] = new Sprite[ 100 ];
	/**
	 * Public so a caller can give a slot a sprite and frame after spawn; a slot with a sprite
	 * draws it instead of a square.
	 */
	public static int frames[] = new int[ 100 ];
	
	// palety
	private static int []palette0 = new int[] { 0x2e3032, 0x73738c, 0x7b8494, 0xa5a5ad, 0xc6bdc6 };
	private static int []palette1 = new int[] { 0x10315b, 0x3d5b80, 0x387ed7, 0x7eaae5, 0xffffff };
	private static int []palette2 = new int[] { 0x2e2c1a, 0x4c471f, 0x8a7c33, 0xa4933a, 0xc1b24e, 0xcfbc64, 0xe7dcb0 };
	private static int []palette3 = new int[] { 0x1a1e24, 0x29374b, 0x33558a, 0x507dbf, 0x7b8494, 0xadadb5, 0x991707 };
	private static int []palette4 = new int[] { 0x363636, 0x5f5f5f, 0x7b8494, 0xadadb5, 0xcacaca };
	private static int []palette5 = new int[] { 0x363636, 0x414141, 0x7d7d7d, 0xa6a6a6, 0xcfcfcf };
	private static int []palette6 = new int[] { 0x0e2914, 0x184f26, 0x277838, 0x4ac160, 0xa4dfad, 0xeaf5e9 };
	private static int []palette7 = new int[] { 0x1c180d, 0x4a4021, 0x83713a, 0xb69f59, 0xcfc093 };
	private static int []palette8 = new int[] { 0x18130e, 0x2b1d0e, 0x4f391c, 0x8e622f, 0xc5904b };
	private static int []palette9 = new int[] { 0x99902d, 0x53502f, 0x2f2e23, 0xfbed4d, 0xeee112, 0xeeb812, 0xee6012, 0xee2712 };
	private static int []palette10 = new int[] { 0x363636, 0x414141, 0x7d7d7d, 0xa6a6a6, 0xcfcfcf, 0xe7e7e7, 0xe7e7e7, 0xe7e7e7, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff };

	/*
		Vymazat vsetky castice
	*/
	public static void clearAll()
	{
		// Plne vymazanie
		ScreenSplash.fillEmpty( particlePosX );
		if( sprites != null )
		{
			for (int i = 0; i < sprites.length; i++)
			{
				sprites[i] = null;
			}
		}
		System.gc();
	}

	/*
		Stvori particle a vrati jeho id
	*/
	public static int spawn (int sx, int sy, int vx, int vy, int dx, int dy, int size, int type, int life)
	{
		// najst volny particle a prirad mu indexId
		for (int i = particlePosX.length-1; i >= 0; i--)
		{
			// The scan runs from index 99 down, so the highest free slot is taken.
			if (particlePosX[i] == -1979)
			{
				// Sprite and frame are cleared so that a reused slot does not draw its previous
				// owner's sprite.
				sprites[i] = null;
				frames[i] = 0;
				
				// Scaled by ten: spawning at x 12 stores 120, and a velocity of 5 moves the
				// particle half a pixel per step.
				particlePosX[i] = sx*10;
				particlePosY[i] = sy*10;
				
				particleVelX[i] = vx;
				particleVelY[i] = vy;
				particleAccelX[i] = 0;
				particleAccelY[i] = 0;
				
				particleSize[i] = size;
				particleLife[i] = life;
				// maxLife is kept as the scale for the palette ramp in the draw methods.
				particleMaxLife[i] = life;
				particleType[i] = type;
				
				switch (type)
				{
					case 0: particlePalette[i] = palette0; break;
					case 1: particlePalette[i] = palette1; break;
					case 2: particlePalette[i] = palette2; break;
					case 3: particlePalette[i] = palette3;break;
					case 4: particlePalette[i] = palette4; break;
					case 5: particlePalette[i] = palette5; break;
					case 6: particlePalette[i] = palette6; break;
					case 7: particlePalette[i] = palette7; break;
					case 8: particlePalette[i] = palette8; break;
					case 10: particlePalette[i] = palette9; break;
					case 11: particlePalette[i] = palette10; break;
					// Type 12 gets no palette and is drawn white.
					case 12: particlePalette[i] = null; break;
				}
				
				return i;
			}
		}
		// -1 means every slot is in use.
		return -1;
	}	
	
	/*
		Vykresli particle
	*/
	public static void drawParticles( Graphics g )
	{
		for (int i = particlePosX.length-1; i >= 0; i--)
		{
			if ( particlePosX[ i ] != -1979 )
			{
				// A particle with no life left is freed on this pass without being drawn.
				if ( particleLife[ i ] <= 0 ) particlePosX[ i ] = -1979;
				else
				{
					// particle ziva, spracovat data
					particleLife[ i ]--;
					// Position moves by the old velocity before the acceleration is added.
					particlePosX[ i ] += particleVelX[ i ];
					particlePosY[ i ] += particleVelY[ i ];
					particleVelX[ i ] += particleAccelX[ i ];
					particleVelY[ i ] += particleAccelY[ i ];

					// nastavit pozicie particle a nakreslit
					int l_iSize = particleSize[ i ]/2;
					
					int l_iX = particlePosX[ i ]/10;
					int l_iY = particlePosY[ i ]/10;
                                               
					// treba dat particleSize ->posunut podla priemeru particles
					if( sprites[ i ] != null )
					{                            
						// Sprites are placed half the size past the point, while plain particles
						// are squares centred on it.
						sprites[ i ].setPosition( l_iX+l_iSize, l_iY+l_iSize );
						sprites[ i ].setFrame( frames[ i ] );
						sprites[ i ].paint( g );
					}
					else
					{
						// color count
						if( particlePalette[ i ]==null ) g.setColor(0xffffff);
						else g.setColor( particlePalette[ i ][ Common.scaleValue( particleLife[ i ], particleMaxLife[ i ], particlePalette[ i ].length ) ] );
						// The colour set above fades along the palette as life drops. With life 9
						// of max 10 and 5 colours, scaleValue gives 4, the last entry; life 0
						// gives entry 0. Life has already been decremented, so the index stays
						// below the palette length.
						g.fillRect( l_iX-l_iSize, l_iY-l_iSize, particleSize[ i ], particleSize[ i ] );
					}
				}
			}
		}
	}
	
	/*
		Vykresli specialne ako je napriklad bonus
	*/
	public static void drawTopParticles( Graphics g )
	{
		for (int i = particlePosX.length-1; i >= 0; i--)
		{
			// Same update and drawing as drawParticles, limited to types 11 and up.
			if ( particlePosX[ i ] != -1979 && particleType[ i ] >= 11 )
			{
				if ( particleLife[ i ] <= 0 ) particlePosX[ i ] = -1979;
				else
				{
					// particle ziva, spracovat data
					particleLife[ i ]--;
					particlePosX[ i ] += particleVelX[ i ];
					particlePosY[ i ] += particleVelY[ i ];
					particleVelX[ i ] += particleAccelX[ i ];
					particleVelY[ i ] += particleAccelY[ i ];

					// nastavit pozicie particle a nakreslit
					int l_iSize = particleSize[ i ]/2;
					int l_iX = particlePosX[ i ]/10;
					int l_iY = particlePosY[ i ]/10;

					// treba dat particleSize ->posunut podla priemeru particles
					if( sprites[ i ] != null )
					{
						sprites[ i ].setPosition( l_iX+l_iSize, l_iY+l_iSize );
						sprites[ i ].setFrame( frames[ i ] );
						sprites[ i ].paint( g );
					}
					else
					{
						// color count
						if( particlePalette[ i ]==null ) g.setColor(0xffffff);
						else g.setColor( particlePalette[ i ][ Common.scaleValue( particleLife[ i ], particleMaxLife[ i ], particlePalette[ i ].length ) ] );
						g.fillRect( l_iX-l_iSize, l_iY-l_iSize, particleSize[ i ], particleSize[ i ] );
					}
				}
			}
		}
	}	

	/*
		Vrati pocet special particles
	*/
	public static int countSpecial( int a_iType )
	{
		int l_iCounter = 0;
		// Counts live slots of exactly the given type.
		for (int i = particlePosX.length-1; i >= 0; i--) if ( particlePosX[ i ] != -1979 && particleType[ i ] == a_iType ) l_iCounter++;
		return l_iCounter;
	}	
	
	/*
		Vrati pocet non special particles
	*/
	public static int countNormal()
	{
		int l_iCounter = 0;
		// Only types up to 8 count as normal; higher types are counted only by countSpecial.
		for (int i = particlePosX.length-1; i >= 0; i--) if ( particlePosX[ i ] != -1979 && particleType[ i ] <= 8 ) l_iCounter++;
		return l_iCounter;
	}
}
