/*
 * Boots an embedded OSGi framework from the JVM class path so that the plug-in runs as it would in
 * the IDE, for the JUnit tests and for the command-line example. start builds the framework once
 * per JVM and installs every bundle found on the class path. It wraps the remaining plain jars
 * into one synthetic bundle, then starts declarative services and the plug-in. stop shuts
 * everything down so that the bundles' stop methods run.
 */
package com.vd.cc.eclipse.plugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The host the Eclipse IDE would be: an embedded Equinox with the platform bundles and this
 * plug-in from the class path, test-classes as the plug-in's fragment. As a JUnit runner it runs
 * the test class as loaded through the plug-in's bundle, on a new workspace.
 */
public class Host extends BlockJUnit4ClassRunner {

	private static Framework framework = null;

	public Host(Class<?> test) throws Exception {
		// Passing null gives a fresh temporary workspace; all test classes in one JVM share the
		// framework that was started first.
		super(start(null).loadClass(test.getName()));
	}

	/**
	 * Starts the framework once, on the given workspace folder (null: a new one), and returns the
	 * plug-in's bundle, started.
	 */
	public static synchronized Bundle start(File workspace) throws Exception {
		// The workspace argument only counts on the first call; later calls just start the plug-in
		// bundle again and return it.
		if (framework == null) {
			File run = Files.createTempDirectory("host").toFile();
			Map<String, String> config = new HashMap<>();
			config.put("osgi.instance.area", (workspace != null ? workspace : new File(run, "workspace")).getAbsoluteFile().toURI().toString());
			config.put("osgi.user.area", new File(run, "user").toURI().toString());
			config.put(Constants.FRAMEWORK_STORAGE, new File(run, "storage").getPath());
			// The application class loader is the parent, and JUnit and Hamcrest are
			// boot-delegated so that the test class sees the same annotation and assertion classes
			// as the runner outside the framework.
			config.put("osgi.parentClassloader", "app");
			config.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*");
			// The first FrameworkFactory found on the class path is used.
			framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
			framework.start();
			Runtime.getRuntime().addShutdownHook(new Thread(Host::stop));
			BundleContext context = framework.getBundleContext();
			// jars that are no bundles (batik and its jars) become one bundle, org.apache.batik.css
			StringBuilder classPath = new StringBuilder();
			TreeSet<String> packages = new TreeSet<>();
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				File file = new File(entry).getAbsoluteFile();
				File manifest = new File(file, "META-INF/MANIFEST.MF");
				// A class folder with a manifest, such as test-classes for the fragment, is
				// installed as a bundle in place.
				if (file.isDirectory() && manifest.isFile()) {
					try (FileInputStream in = new FileInputStream(manifest)) {
						install(context, file, new Manifest(in));
					}
				} else if (file.isFile()) {
					try (JarFile jar = new JarFile(file)) {
						if (!install(context, file, jar.getManifest())) {
							// A jar without a bundle name goes onto the synthetic bundle's class
							// path and its packages go onto the export list, for example
							// a/b/C.class gives a.b; classes in the default package are skipped
							// because they cannot be exported.
							classPath.append(classPath.length() == 0 ? "" : ",").append("external:").append(file);
							for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
								String name = e.nextElement().getName();
								if (name.endsWith(".class") && name.indexOf('/') > 0) packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
							}
						}
					}
				}
			}
			Manifest batik = new Manifest();
			Attributes a = batik.getMainAttributes();
			a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			a.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
			a.putValue(Constants.BUNDLE_SYMBOLICNAME, "org.apache.batik.css");
			a.putValue(Constants.BUNDLE_VERSION, "1.17.0");
			a.putValue(Constants.BUNDLE_CLASSPATH, classPath.toString());
			a.putValue(Constants.EXPORT_PACKAGE, String.join(";version=1.17.0,", packages) + ";version=1.17.0");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Closing right away writes a jar that holds only the manifest; all classes come from
			// the external class path entries.
			new JarOutputStream(bytes, batik).close();
			context.installBundle("batik", new ByteArrayInputStream(bytes.toByteArray()));
			// Declarative services is started explicitly so that the platform's components
			// activate.
			bundle("org.apache.felix.scr").start();
		}
		Bundle plugin = bundle("com.vd.cc-eclipse-plugin");
		plugin.start();
		return plugin;
	}

	/**
	 * Installs the file as a bundle when its manifest names one, but the framework itself.
	 *
	 * @return false when it is no bundle
	 */
	private static boolean install(BundleContext context, File file, Manifest manifest) throws Exception {
		String name = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
		// The framework jar is already running as the system bundle and is not installed again,
		// yet it still counts as a bundle, so it stays out of the synthetic one.
		if (name != null && !name.startsWith("org.eclipse.osgi")) {
			// reference: installs the bundle from its location without copying it into the
			// framework storage.
			context.installBundle("reference:" + file.toURI());
		}
		return name != null;
	}

	private static Bundle bundle(String name) {
		for (Bundle b : framework.getBundleContext().getBundles()) {
			if (name.equals(b.getSymbolicName())) return b;
		}
		throw new IllegalStateException(name + " is not installed");
	}

	/**
	 * Stops the framework, so that the plug-in saves its dialog settings.
	 */
	public static synchronized void stop() {
		try {
			framework.stop();
			// Waits at most 30 seconds for the bundles to stop.
			framework.waitForStop(30000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
