package app.files;

/**
 * Formats a signed offset for display: "+4", "-4", "0".
 */
public class PanFormatter
{
	public static String format(int value)
	{
		return value > 0 ? "+" + value : String.valueOf(value);
	}
}
