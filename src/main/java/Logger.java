/**
 * Prints trace lines indented two spaces per open level. enter prints before going deeper and exit
 * steps back before printing, so paired calls line up.
 */
public final class Logger
{
	private static int g_iCounter = 0;
	private static String g_sString = "  ";
	
	public static void enter( String a_sString )
	{
		Logger.print(a_sString);
		g_iCounter++;
	}
	public static void exit( String a_sString )
	{
		g_iCounter--;
		Logger.print(a_sString);
	}
	
	public static void print( String a_sString )
	{
		for(int i=0; i<g_iCounter; i++)
		{
			System.out.print(g_sString);
		}
		
		System.out.println( a_sString );
	}
}
