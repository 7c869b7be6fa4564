package com.quatavan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Static access to one SharedPreferences file. The instance is built when the class loads, so the
 * SdkCore application must already exist before anything here is first touched.
 */
@Keep
public class YWShared {
	private final SharedPreferences prefs;
	private static YWShared instance = new YWShared();

	/**
	 * Preference keys
	 */
	public interface PrefKeys {
		/**
		 * The token <br />
		 * Type: {@code String}
		 */
		String KEY_TOKEN = "token";

		/**
		 * Whether has agreed the software protocol <br />
		 * Type: {@code boolean}
		 */
		String KEY_PROTOCOL = "protocol";

		/**
		 * The device id <br />
		 * Type: {@code String}
		 */
		String KEY_DEVICE_ID = "device.id";

		/**
		 * The time of the last bind phone check <br />
		 * Type: {@code long}
		 */
		String KEY_BIND_PHONE = "bind.phone";

		/**
		 * The UTC time that can send phone code again <br />
		 * Type: {@code long}
		 */
		String KEY_PHONE_CODE_UTC = "phone.code.utc";

		/**
		 * The notice ids that have shown <br />
		 * Type: {@code Set<String>}
		 */
		String KEY_SHOWN_NOTICES = "shown.notices";
	}

	/* ================================================================================== */

	private YWShared() {
		// The file name is the long MD5 of SdkStore.getUserPhoneUrl(""). If that argument changes,
		// a different file is used and values stored earlier can no longer be read here.
		prefs = SdkCore.getApplication()
				.getSharedPreferences(YWUtils.getLongMd5(SdkStore.getUserPhoneUrl("")), Context.MODE_PRIVATE);
	}

	@Keep
	public static YWShared getInstance() {
		return instance;
	}

	@Keep
	public static void put(String key, Object value) {
		// Writes by runtime type, and each branch applies its own asynchronous edit. A null value,
		// or a type not listed here, writes nothing and keeps any old value.
		if (value instanceof String)
			getInstance().prefs.edit().putString(key, (String) value).apply();
		else if (value instanceof Boolean)
			getInstance().prefs.edit().putBoolean(key, (Boolean) value).apply();
		else if (value instanceof Float)
			getInstance().prefs.edit().putFloat(key, (Float) value).apply();
		else if (value instanceof Long)
			getInstance().prefs.edit().putLong(key, (Long) value).apply();
		else if (value instanceof Integer)
			getInstance().prefs.edit().putInt(key, (Integer) value).apply();
		else if (value instanceof Set) {
			// Elements must all be Strings. The set is handed over as is, so callers should pass a
			// set they will not change afterwards, as addShownNotice does.
			getInstance().prefs.edit().putStringSet(key, (Set) value).apply();
		}
	}

	@Keep
	public static String get(String key, String defaultValue) {
		return getInstance().prefs.getString(key, defaultValue);
	}

	@Keep
	public static Set<String> get(String key, Set<String> defaultValues) {
		return getInstance().prefs.getStringSet(key, defaultValues);
	}

	@Keep
	public static boolean get(String key, boolean defaultValue) {
		return getInstance().prefs.getBoolean(key, defaultValue);
	}

	@Keep
	public static float get(String key, float defaultValue) {
		return getInstance().prefs.getFloat(key, defaultValue);
	}

	@Keep
	public static long get(String key, long defaultValue) {
		return getInstance().prefs.getLong(key, defaultValue);
	}

	@Keep
	public static int get(String key, int defaultValue) {
		return getInstance().prefs.getInt(key, defaultValue);
	}

	/* ================================================================================== */

	/**
	 * Set the token
	 *
	 * @param token the token
	 */
	public void setToken(String token) {
		put(PrefKeys.KEY_TOKEN, token);
	}

	/**
	 * Get the token
	 *
	 * @return the token
	 */
	public String getToken() {
		return prefs.getString(PrefKeys.KEY_TOKEN, "");
	}

	/**
	 * Set whether the game has received the agreement of the software protocol
	 *
	 * @param value true if it is received
	 */
	public void setProtocol(boolean value) {
		put(PrefKeys.KEY_PROTOCOL, value);
	}

	/**
	 * Get whether the game has received the agreement of the software protocol
	 *
	 * @return true if it is received
	 */
	public boolean isProtocolAccepted() {
		return prefs.getBoolean(PrefKeys.KEY_PROTOCOL, false);
	}

	/**
	 * Set the device id
	 *
	 * @param value the device id
	 */
	public void setDeviceId(String value) {
		put(PrefKeys.KEY_DEVICE_ID, value);
	}

	/**
	 * Get the device id
	 *
	 * @return the device id
	 */
	public String getDeviceId() {
		return prefs.getString(PrefKeys.KEY_DEVICE_ID, "");
	}

	/* -------------------------------------------------------------------------------- */

	/**
	 * Set the UTC time that can send phone code again
	 */
	public void setPhoneCodeExpiry() {
		// Stored in seconds, not milliseconds: at 1,000,000 s now, this stores 1,000,060. Compare
		// it against the current time divided by 1000.
		put(PrefKeys.KEY_PHONE_CODE_UTC, System.currentTimeMillis() / 1000 + 60);
	}

	/**
	 * Get the UTC time that can send phone code again
	 *
	 * @return the UTC time that can send phone code again
	 */
	public long getPhoneCodeUtc() {
		return prefs.getLong(PrefKeys.KEY_PHONE_CODE_UTC, 0L);
	}

	/**
	 * Update the time of the bind phone check, and check whether the day changed since the last check
	 *
	 * @return true if day changed
	 */
	public boolean isPhoneBindDayChanged() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		// The old day is read before the overwrite below. With no stored value, 0 formats to the
		// epoch day, so the first call returns true.
		String oldDay = sdf.format(prefs.getLong(PrefKeys.KEY_BIND_PHONE, 0L));
		put(PrefKeys.KEY_BIND_PHONE, System.currentTimeMillis());
		// Compares local calendar days as yyyyMMdd strings. Two calls seconds apart across
		// midnight count as a change.
		return !TextUtils.equals(sdf.format(System.currentTimeMillis()), oldDay);
	}

	/* -------------------------------------------------------------------------------- */

	/**
	 * Add the shown notice
	 *
	 * @param noticeId the notice id
	 */
	public void addShownNotice(String noticeId) {
		// Copied because the set from getStringSet must not be modified in place. Adding an id
		// that is already present leaves the set unchanged.
		Set set = new HashSet<>(getShownNotices());
		set.add(noticeId);
		put(PrefKeys.KEY_SHOWN_NOTICES, set);
	}

	/**
	 * Get the shown notices
	 *
	 * @return the shown notices
	 */
	public Set<String> getShownNotices() {
		// A new empty default is made on each call, so callers never share a mutable default.
		return prefs.getStringSet(PrefKeys.KEY_SHOWN_NOTICES, new HashSet<String>());
	}
}
