/*
 * Runs one LocaleFavor action on the thread it is posted to.
 */
package com.dorvira.kaleido.rosen;

import java.util.ArrayList;

class MyLocaleGLThread implements Runnable {
	private LocaleFavor locale;
	private String action;
	private ArrayList<Object> params;
	
	// This is the constructor
	public MyLocaleGLThread(LocaleFavor locale, String action, ArrayList<Object> params) {
		this.locale = locale;
		this.action = action;
		this.params = params;
	}
	
	@Override
	public void run() {
		// LOCALE_UPDATE treats the first param as the language; any other action name does
		// nothing.
		if(action.equals(LocaleFavor.LOCALE_UPDATE))
			locale.update((String) params.get(0));
		
		else if(action.equals(LocaleFavor.LOCALE_LANG))
			locale.lang();
	}
}
