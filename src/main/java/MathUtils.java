public final class MathUtils
{
	/// sine of an angle given in degrees, fixed point (256 = 1.0)
	static final int wave(long a_lDegrees)
	{
		return (int) (Math.sin(Math.toRadians(a_lDegrees)) * 256);
	}
}
