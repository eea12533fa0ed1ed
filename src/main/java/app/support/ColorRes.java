/*
 * Holds colour resource IDs as public static int fields in an abstract class. The fields are not
 * final, so any code can reassign them at run time.
 */
package app.support;

public abstract class ColorRes {
	public static int accent = 0x7f050019;
	public static int divider = 0x7f050070;
	public static int icons = 0x7f05007c;
	public static int logoRed = 0x7f05007f;
	public static int notifyIconColor = 0x7f05032f;
	public static int notifySubIconColor = 0x7f050330;
	public static int primary = 0x7f050333;
	public static int primary_dark = 0x7f050334;
	public static int primary_light = 0x7f050337;
	public static int primary_text = 0x7f05033a;
	public static int secondary_text = 0x7f050341;
	public static int splash_slogan_bg = 0x7f050346;
}
