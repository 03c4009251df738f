package com.ibm.isclite.indus.deployruntime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Deploys the components listed by an update site into the components folder
 * and removes them from it. The folder is named by the system property
 * com.ibm.isclite.components.dir.
 */
public class ISCComponentManager {

	/** The component was deployed or removed. */
	public static final int SUCCESS = 0;

	/** The component's archive could not be read from the update site. */
	public static final int ARCHIVE_UNREADABLE = 107;

	/** No such component is deployed. */
	public static final int NOT_DEPLOYED = 108;

	private static String CLASSNAME = "ISCComponentManager";

	private static Logger logger = Logger.getLogger(ISCComponentManager.class
			.getName());

	private File componentsDir = new File(
			System.getProperty("com.ibm.isclite.components.dir"));

	private String restartRequired;

	public void setRestartRequired(String restartRequired) {
		this.restartRequired = restartRequired;
	}

	/**
	 * Copies each component that the site.xml of the update site lists as
	 * <feature id="..." url="..."/> into the components folder as id.jar,
	 * over one already there.
	 * 
	 * @param updateSiteUrl
	 *            the URL of the update site
	 * @return each component's id with its result code; empty when the site
	 *         can't be read or lists nothing
	 */
	public HashMap deployISCComponent(String updateSiteUrl) {
		logger.entering(CLASSNAME, "deployISCComponent");
		HashMap result = new HashMap();
		URL siteXml;
		NodeList features;
		try {
			siteXml = new URL(new URL(updateSiteUrl.endsWith("/") ? updateSiteUrl
					: updateSiteUrl + "/"), "site.xml");
			features = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(siteXml.toString())
					.getElementsByTagName("feature");
		} catch (Exception e) {
			logger.warning("The update site " + updateSiteUrl
					+ " can't be read: " + e);
			return result;
		}
		componentsDir.mkdirs();
		for (int i = 0; i < features.getLength(); i++) {
			Element feature = (Element) features.item(i);
			String id = feature.getAttribute("id");
			try (InputStream in = new URL(siteXml, feature.getAttribute("url"))
					.openStream()) {
				Files.copy(in, new File(componentsDir, id + ".jar").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				result.put(id, SUCCESS);
			} catch (IOException e) {
				logger.warning("The component " + id + " can't be read: " + e);
				result.put(id, ARCHIVE_UNREADABLE);
			}
		}
		logger.exiting(CLASSNAME, "deployISCComponent" + result);
		return result;
	}

	/**
	 * Removes the component from the components folder.
	 * 
	 * @param componentUID
	 *            the id of the component
	 * @return SUCCESS, or NOT_DEPLOYED when no such component is deployed
	 */
	public int undeployISCComponent(String componentUID) {
		if (componentUID == null
				|| !new File(componentsDir, componentUID + ".jar").delete())
			return NOT_DEPLOYED;
		return SUCCESS;
	}
}
