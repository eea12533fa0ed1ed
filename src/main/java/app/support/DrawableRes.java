/*
 * Holds drawable resource IDs as public static int fields in an abstract class. Other code reads
 * them as DrawableRes.name wherever a drawable ID is needed.
 */
package app.support;

/**
 * Being abstract, the class is not instantiated. Each field gets its fixed initializer when the
 * class loads, but none is final, so it can be reassigned later.
 */
public abstract class DrawableRes {
	public static int badge_red = 0x7f07007c;
	public static int baseline_arrow_back_ios_24 = 0x7f07007d;
	public static int bg_splash_01 = 0x7f070081;
	public static int btn_pay_99 = 0x7f070087;
	public static int btn_style_alert_dialog_background = 0x7f07008c;
	public static int btn_style_alert_dialog_button = 0x7f07008d;
	public static int btn_style_alert_dialog_button_normal = 0x7f07008e;
	public static int btn_style_alert_dialog_button_pressed = 0x7f07008f;
	public static int btn_style_alert_dialog_cancel = 0x7f070090;
	public static int btn_style_alert_dialog_cancel_normal = 0x7f070091;
	public static int ic_stat_name = 0x7f0700d9;
	public static int list_close = 0x7f0700df;
	public static int logo432 = 0x7f0700e0;
	public static int logo_bg = 0x7f0700e1;
	public static int splash = 0x7f070130;
}
