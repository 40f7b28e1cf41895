package util.text;

import android.util.Patterns;

/**
 * Checks and escapes text typed into the web pages
 */
public final class InputUtils
{
	/** Escapes text for a single-quoted JavaScript string. */
	public static String escape(String text)
	{
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public static boolean isValidEmail(String email)
	{
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
