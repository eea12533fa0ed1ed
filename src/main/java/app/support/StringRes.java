/*
 * Holds string resource IDs as public static int fields in an abstract class. They cover app text,
 * permission rationales, payment messages, notification texts, picker labels and service
 * configuration entries. Each field holds only an ID, not the text; the text comes from looking
 * the ID up in the app's resources. None of the fields is final, so any code can reassign them.
 */
package app.support;

public abstract class StringRes {
	public static int LOG_API = 0x7f110000;
	public static int LOG_API_CDN = 0x7f110001;
	public static int LOG_CACHE_API = 0x7f110002;
	public static int LOG_CACHE_API_CDN = 0x7f110003;
	public static int OS = 0x7f110004;
	public static int app_desc = 0x7f110021;
	public static int app_name = 0x7f110022;
	public static int cancel = 0x7f110033;
	/**
	 * These service configuration entries are IDs as well, so the configured strings themselves do
	 * not appear in this class.
	 */
	public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f11003b;
	public static int default_notification_channel_id = 0x7f110050;
	public static int gcm_defaultSenderId = 0x7f110068;
	public static int google_api_key = 0x7f110069;
	public static int google_app_id = 0x7f11006a;
	public static int google_crash_reporting_api_key = 0x7f11006b;
	public static int google_storage_bucket = 0x7f11006c;
	public static int install = 0x7f110073;
	public static int kyc_failure = 0x7f110075;
	public static int kycp_failure = 0x7f110076;
	/**
	 * The matisse_ entries are grouped by their shared prefix and cover picker labels and
	 * permission-denied messages.
	 */
	public static int matisse_back = 0x7f1100d6;
	public static int matisse_camera_permission_denied = 0x7f1100d7;
	public static int matisse_default_bucket_name = 0x7f1100d9;
	public static int matisse_no_apps_support_take_picture = 0x7f1100db;
	public static int matisse_preview = 0x7f1100dc;
	public static int matisse_read_media_permission_denied = 0x7f1100dd;
	public static int matisse_sure = 0x7f1100de;
	public static int matisse_write_external_storage_permission_denied = 0x7f1100df;
	public static int no_upi_found = 0x7f110124;
	public static int notifyMsg = 0x7f110126;
	public static int notifyTitle = 0x7f110127;
	public static int otp_name = 0x7f11012c;
	public static int pay_getInfo_failed = 0x7f110134;
	public static int payment_failed = 0x7f110135;
	public static int pick_photo = 0x7f110136;
	public static int project_id = 0x7f110139;
	public static int rationale_camera = 0x7f11013c;
	public static int rationale_location_access = 0x7f11013d;
	public static int rationale_location_failed = 0x7f11013e;
	public static int rationale_location_provider = 0x7f11013f;
	public static int rationale_notify = 0x7f110140;
	public static int rationale_photo = 0x7f110141;
	public static int setting = 0x7f11014d;
	public static int sure = 0x7f11015c;
	public static int take_photo = 0x7f11015f;
}
