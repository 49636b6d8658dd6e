/*
 * Answers locale requests from native code. main reads an action and a data string from shared
 * data and runs the action on the UI thread through MyLocaleGLThread. kaleidoCall answers the
 * language request at once and returns it. A single lazily made instance keeps the activity it was
 * first created with.
 */
package com.dorvira.kaleido.rosen;

import android.app.Activity;
import android.content.res.Configuration;

import com.dorvira.kaleido.rosen.interfaces.RosenIF;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class LocaleFavor {
	protected final static String LOCALE_LANG = "LANG";
	protected final static String LOCALE_UPDATE = "LOCALE_UPDATE";
	private final static String KEY_DEVICE_LOCALE = "KEY_DEVICE_LOCALE";
	private final static String LOCALE_DATAS = "LOCALE_DATAS";
	private final static String LOCALE_ACTION_TO_DO = "LOCALE_ACTION_TO_DO";
	private static LocaleFavor localeInstance;
	private final static String TAG = "LOCALE";
	private Activity activity;
	
	// Constructor
	private LocaleFavor(Activity activity) {
		this.activity = activity;
	}
	
	public static int main(Activity activity) {
		if (localeInstance == null)
			localeInstance = new LocaleFavor(activity);

		long gmmi = ((RosenIF)activity).getGMMIHandle();
		String action = ((RosenIF)activity).findStringData(gmmi, LOCALE_ACTION_TO_DO);
		String inputDatas = ((RosenIF)activity).findStringData(gmmi, LOCALE_DATAS);
		// A missing action posts nothing; the data string is passed on as read, even when null.
		if(action != null){
			ArrayList<Object> datas = new ArrayList<>();
			datas.add(inputDatas);
			activity.runOnUiThread(new MyLocaleGLThread(localeInstance, action, datas));
		}
		return 1;
	}

	public static Object kaleidoCall(Activity activity) {
		if (localeInstance == null)
			localeInstance = new LocaleFavor(activity);

		long gmmi = ((RosenIF)activity).getGMMIHandle();
		String action = ((RosenIF)activity).findStringData(gmmi, LOCALE_ACTION_TO_DO);
		// Only LOCALE_LANG gives a result; a missing or other action returns null.
		if (action == null) return null;

		if (action.equals(LOCALE_LANG)) return LocaleFavor.localeInstance.lang();

		return null;
	}

	/**
	 * Appends one "locale," line with the URL-encoded display language; if encoding fails, the
	 * line is "locale," with no value.
	 */
	public static void getLocaleAsCsv(Activity activity, StringBuffer uri) {
		String lang = Locale.getDefault().getDisplayLanguage();
		uri.append("locale,");
		try {
			uri.append(URLEncoder.encode(lang, "UTF-8"));
		} catch (Throwable ignored) { }
		uri.append("\n");
	}
	
	//@start technical
	protected String lang() {
		return Locale.getDefault().getDisplayLanguage();
	}
	
	/**
	 * Makes the given language ("fr", "fr-FR" or "fr_FR") the app's default locale.
	 */
	protected void update(String lang){
		// forLanguageTag takes hyphens only, so "fr_FR" becomes "fr-FR" first.
		Locale locale = Locale.forLanguageTag(lang.replace('_', '-'));
		Locale.setDefault(locale);
		// Works on a copy of the current configuration, then applies it with the existing display
		// metrics.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.setLocale(locale);
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
	}
	//@end technical
}
