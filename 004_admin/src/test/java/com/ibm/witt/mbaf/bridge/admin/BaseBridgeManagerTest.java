/*
 * Starts the bridge twice, in a temporary directory that already holds a Bridge-1 folder. It then
 * checks that the folder is gone, that a bridge named Bridge exists, and that its properties carry
 * the admin connection, the user and the password set by property.
 */
package com.ibm.witt.mbaf.bridge.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.micro.bridge.management.LocalBridgeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class BaseBridgeManagerTest {
	@Test
	public void recreatesTheBridgeAndPurgesArchivedOnes() throws Exception {
		File directory = Files.createTempDirectory("bridge").toFile();
		System.setProperty("com.ibm.witt.mbaf.admin.bridge.dir", directory.getPath());
		System.setProperty("com.ibm.witt.mbaf.admin.bridge.password", "chosen");
		File archived = new File(directory, "Bridge-1");
		archived.mkdirs();
		LocalBridgeManager bridges = new LocalBridgeManager();
		BaseBridgeManager manager = new BaseBridgeManager();
		manager.bind(bridges);
		manager.startBridge();
		// The second start runs against a bridge that already exists.
		manager.startBridge();
		// Bridge-1 is purged as an archived bridge.
		assertFalse(archived.exists());
		assertTrue(bridges.isBridgeCreated("Bridge"));
		Properties properties = new Properties();
		try (InputStream stream = new FileInputStream(new File(directory, "Bridge/bridge.properties"))) {
			properties.load(stream);
		}
		assertEquals("localbroker", properties.getProperty("admin.connection"));
		assertEquals("Admin", properties.getProperty("admin.username"));
		assertEquals("chosen", properties.getProperty("admin.password"));
		manager.stopBridge();
	}
}
