/*
 * The host's part, no more: starts Apache Felix with the stub packages on the system bundle,
 * registers the stand-in broker, bridge and transformation registry services, installs and
 * starts the HTTP service bundles and then the project's bundles, and waits until stopped.
 */
package launcher;

import com.ibm.micro.bridge.management.BridgeManager;
import com.ibm.micro.bridge.management.LocalBridgeManager;
import com.ibm.micro.bridge.registry.LocalTransformationRegistryService;
import com.ibm.micro.bridge.registry.TransformationRegistryService;
import com.ibm.micro.management.LocalMicrobrokerManager;
import com.ibm.micro.management.MicrobrokerManager;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Launcher {
	private static final String STUB_PACKAGES = String.join(",",
		"com.ibm.esc.oaf.base.framework", "com.ibm.esc.oaf.base.framework.interfaces", "com.ibm.esc.oaf.base.util",
		"com.ibm.mqtt", "com.ibm.micro.management", "com.ibm.micro.registry", "com.ibm.micro.bridge",
		"com.ibm.micro.bridge.management", "com.ibm.micro.bridge.registry", "com.ibm.micro.bridge.transformation");

	/** The folders, under the project's root, whose jars are installed in this order: the broker before any agent. */
	private static final String[] BUNDLE_FOLDERS = {"stubs/target/bundles", "002_admin/target", "004_admin/target",
		"001_mbaf/target", "005_nls/target", "006_dependency/target", "example/target"};

	private Launcher() {
	}

	/** Answers the bundle jars of the project whose root is home, in the order to install them. */
	public static List<File> findBundles(File home) {
		List<File> bundles = new ArrayList<>();
		for (String folder : BUNDLE_FOLDERS) {
			File[] jars = new File(home, folder).listFiles((directory, name) -> name.endsWith(".jar"));
			if (jars != null) {
				Arrays.sort(jars);
				bundles.addAll(Arrays.asList(jars));
			}
		}
		return bundles;
	}

	/** Starts the framework with the stand-in services and the given bundles. */
	public static Framework start(List<File> bundles) throws Exception {
		Map<String, String> configuration = new HashMap<>();
		configuration.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, STUB_PACKAGES);
		configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix-cache").toString());
		configuration.put("org.apache.felix.http.host", System.getProperty("org.apache.felix.http.host", "127.0.0.1"));
		Framework framework = new Felix(configuration);
		framework.init();
		BundleContext context = framework.getBundleContext();
		System.setProperty(Constants.FRAMEWORK_OS_NAME, context.getProperty(Constants.FRAMEWORK_OS_NAME));
		context.registerService(MicrobrokerManager.class, new LocalMicrobrokerManager(), null);
		context.registerService(BridgeManager.class, new LocalBridgeManager(), null);
		context.registerService(TransformationRegistryService.class, new LocalTransformationRegistryService(), null);
		framework.start();
		List<Bundle> installed = new ArrayList<>();
		for (File bundle : bundles) {
			installed.add(context.installBundle(bundle.toURI().toString()));
		}
		for (Bundle bundle : installed) {
			bundle.start();
		}
		return framework;
	}

	public static void main(String[] args) throws Exception {
		Framework framework = start(findBundles(new File(System.getProperty("mbaf.home", "."))));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				framework.stop();
				framework.waitForStop(10000);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}));
		framework.waitForStop(0);
		System.exit(0);
	}
}
