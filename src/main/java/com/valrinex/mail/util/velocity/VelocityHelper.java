package com.valrinex.mail.util.velocity;

import java.io.File;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;

/**
 * Loads Velocity templates from files.
 */
public class VelocityHelper
{
	/**
	 * Loads the template at p_File, absolute or relative to the working directory, as UTF-8.
	 */
	public static Template getTemplate(File p_File) throws Exception
	{
		File file = p_File.getAbsoluteFile();
		VelocityEngine engine = new VelocityEngine();
		engine.setProperty(RuntimeConstants.FILE_RESOURCE_LOADER_PATH, file.getParent());
		engine.init();
		return engine.getTemplate(file.getName(), "UTF-8");
	}
}
