/*
 * Shared constants. The header names and version text are built once, from the release info, when
 * the interface initialises; for example, the version header reads "X-" + project + "-Version".
 */
package com.valrinex.mail;

import com.valrinex.mail.release.CommonMailReleaseInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public interface MailConstants
{
	/**
	 * Shared by implementers under the log name "processor".
	 */
	Log		LOGGER					= LogFactory.getLog("processor");
	String	VERSION_HEADER			= "X-" + CommonMailReleaseInfo.getProject() + "-Version";
	String	VERSION_TEXT			= CommonMailReleaseInfo.getProject() + " " + CommonMailReleaseInfo.getBuildVersion() + " ("
											+ CommonMailReleaseInfo.getBuildTimeStamp() + ")";
	String	REPORT_HEADER			= "X-" + CommonMailReleaseInfo.getProject() + "-Report";
	String	PROCESSOR_MESSAGE_ID	= "X-" + CommonMailReleaseInfo.getProject() + "-Message-ID";
	String	NOTIF_REPORT_TEXT		= "notifications=";
	String	LOG_FILE				= "com.valrinex.mail.log";
}
