/*
 * Shared constants: an engine version string and three integer row limits.
 */
package nl.fentedex.froq;

public class FroqConstants
{
	public static final String FROQ_ENGINE_VERSION = "3.0";
	public static final int PRELOAD_INIT_ROWS = 100;
	public static final int PRELOAD_ROWS = 50;
	public static final int MAX_CACHE_THRESHOLD = 500;
}
