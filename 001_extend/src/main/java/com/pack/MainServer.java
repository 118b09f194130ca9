/*
 * Reads config/pack.xml from the directory in the WORKDIR system property, or the current
 * directory when that is unset, and fills each ${key} placeholder with Settings.get(key, ""). It
 * then parses the text with JDOM and publishes the project name and the pack-config and oss-list
 * elements through static fields. The route "pack" is mapped to PackUtilService. Any read or parse
 * failure is rethrown as a RuntimeException, so the server cannot be built without a valid file.
 */
package com.pack;

import com.jalderen.core.Settings;
import com.jalderen.core.routes.Extension;
import com.jalderen.core.routes.Routes;
import com.jalderen.core.util.FileUtil;
import com.pack.service.PackUtilService;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class MainServer extends Extension {
	/**
	 * These three fields stay null until a MainServer has been constructed, and they are shared by
	 * every caller.
	 */
	public static Element packConfig;
	public static Element ossListConfig;
	public static String probjectName;

	public MainServer() {
		try {
			String xml = FileUtil.readTxt(System.getProperty("WORKDIR", ".") + "/config/pack.xml");
			// ${name} 替换成 config/server.properties 的配置 (或 -Dname)
			Matcher m = Pattern.compile("\\$\\{([\\w.]+)\\}").matcher(xml);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				// quoteReplacement stops a '$' or '\' inside a setting value from being read as a
				// group reference. An unset key becomes an empty string.
				m.appendReplacement(sb, Matcher.quoteReplacement(Settings.get(m.group(1), "")));
			}
			m.appendTail(sb);
			Element root = new SAXBuilder().build(new StringReader(sb.toString())).getRootElement();
			probjectName = root.getChildTextTrim("project-name");
			packConfig = root.getChild("pack-config");
			ossListConfig = root.getChild("oss-list");
		} catch (Exception e) {
			// Checked IO and parse errors are wrapped so that the constructor needs no throws
			// clause.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void configRoute(Routes me) {
		me.add("pack", PackUtilService.class);
	}
}
