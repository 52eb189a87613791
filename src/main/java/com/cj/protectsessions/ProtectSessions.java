package com.cj.protectsessions;

public interface ProtectSessions {
	/** The name of the attribute set in the initial session */
	public final static String PROTECTSESSIONSFILTER = "prtctsssfltcj2011";
	public static final String VERSION = " Protected sessions ver. 1.3";
	public static final String CPR = "(c) Sample Vendor contact@vendor.example";
	/**
	 * Init parameter naming where a client whose address changed is sent.
	 */
	public static final String REDIRECT = "redirect";
}
