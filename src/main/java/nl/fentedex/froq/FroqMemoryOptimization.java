/*
 * Keeps one lazily created instance whose evaluate calls request a JVM garbage collection only
 * when more than two seconds have passed since the last request, however many callers invoke it.
 */
package nl.fentedex.froq;

/**
 *
 * Used to free up unused memory.
 *
 */

public class FroqMemoryOptimization
{

	private static FroqMemoryOptimization instance;

	private long lastGCMillis = 0;
	private long mInUseHistory = 0;
	private long mTotalMemoryHistory = 0;

	private FroqMemoryOptimization()
	{}

	private static FroqMemoryOptimization instance()
	{
		if (instance == null)
			instance = new FroqMemoryOptimization();

		return instance;
	}

	private String mb(long b)
	{
		// Formats bytes as megabytes with one truncated decimal. For example, 5767168 bytes is 5
		// whole MB and 55 tenths, giving 5.5MB before padding.
		String str = (b/1024/1024 + "." + ((b/1024)*10/1024)%10 + "MB");

		// Adds one space below 100 MB and another below 10 MB, so values up to 999.9MB line up at
		// the same width.
		if (b/1024/1024 < 100)
			str = " " + str;
		if (b/1024/1024 < 10)
			str = " " + str;

		return str;
	}

	private void evaluateMemory(String intendedUser)
	{
		// lastGCMillis starts at 0, so the first call always requests a collection.
		if (System.currentTimeMillis() - lastGCMillis > 2000)
		{
			System.gc();
			lastGCMillis = System.currentTimeMillis();
		}
	}

	public static void evaluate(String intendedUser)
	{
		instance().evaluateMemory(intendedUser);
	}

	public static void evaluate(Object user)
	{
		// Uses the caller's class name as the label.
		evaluate(user.getClass().getName());
	}

}
