/*
 * Holds numeric error codes grouped into ranges: 1 for unexpected errors, 1xx and 5xx for licence
 * errors, 4xx for account errors, 6xx for MIME handling, and 3000 for notifications. The get
 * methods turn a code, with optional parameters, into message text through one shared Resources
 * instance.
 */
package com.valrinex.mail;

import com.valrinex.mail.util.Resources;

public class Errors
{

	// global
	public static final int UNEXPECTED = 1;

	// license 1xx
	public static final int LICENSE_EXPIRED = 100;
	public static final int LICENSE_NUMBER_OF_ACCOUNT_EXCEEDED = 101;
	public static final int LICENSE_INVALID_LOCAL_COMPUTER = 111;

	// account
	public static final int ACCOUNT_UNAUTHORIZED_USE = 400;
	public static final int ACCOUNT_ERROR_RELOADING = 401;
	public static final int ACCOUNT_ERR_RELOAD_CAUSE = 402;
	public static final int ACCOUNT_FROM_REPLYTO_GROUPS = 403;
	public static final int ACCOUNT_UNAUTHORIZED_USAGE = 404;
	public static final int ACCOUNT_UNAUTHORIZED_NOSENDER = 405;

	// license 5xx
	public static final int LICENSE_TAMPERED_WITH = 500;
	public static final int LICENSE_INVALID_STREAM = 501;
	public static final int LICENSE_INVALID_SECURITY_DATA = 502;
	public static final int LICENSE_FILE_NOT_FOUND = 511;
	public static final int LICENSE_FILE_NOT_READABLE = 512;

	/**
	 * Returns LICENSE_BASE (500), the start of the 5xx licence range. The constant is declared
	 * further down, which is allowed because it is a static final compile-time constant.
	 */
	public static int getLicenseErrBase()
	{
		return LICENSE_BASE;
	}

	// license 55x
	public static final int LICENSE_NOT_LOADABLE = 551;
	public static final int LICENSE_BOUND_TO = 552;
	private static final int LICENSE_BASE = 500;
	public static final int UNSUPPORTED_MIME_TYPE = 600;
	public static final int PART_ITERATION_FAILS = 601;
	
	public static final int NOTIFICATION_EMAIL_ERROR = 3000;
	

	/**
	 * Built when the class loads, with prefix "ERR-" and a bundle named after this class plus
	 * "RB".
	 */
	private static Resources c_Resources = new Resources("ERR-", Errors.class.getName() + "RB");

	public static String get(int p_Code)
	{
		return c_Resources.get(p_Code);
	}

	public static String get(int p_Code, Object[] p_Params)
	{
		return c_Resources.get(p_Code, p_Params);
	}

	/**
	 * Wraps the single parameter in a one-element array and uses the array form.
	 */
	public static String get(int p_Code, Object p_Param)
	{
		return c_Resources.get(p_Code, new Object[] { p_Param });
	}
}
