package com.fennerix.launcher;

import java.lang.reflect.Method;
import java.net.URL;

import org.eclipse.equinox.launcher.Main;

public class CustomMain extends Main {

	/** OSGi property for where to store the main instance data */
	private static final String PROP_INSTANCE_AREA = "osgi.instance.area";
	
	/** True when only processing command line settings and determine locations */ 
	private boolean dryRun = false;
	
	/** Location where the Eclipse instance is stored */
	private URL instanceLocation = null;
	
	/** The framework's starter class, which Main loads in a class loader of its own */
	private static final String STARTER = "org.eclipse.core.runtime.adaptor.EclipseStarter";
	
	/** Thread that runs the framework */
	private volatile Thread frameworkThread = null;

	private class SkipException extends RuntimeException {
		private static final long serialVersionUID = 7352700682984867893L;
	}
	
	/**
	 * Processes the command line and resolves locations without starting the framework, so the
	 * location getters are filled in afterwards.
	 */
	public void dryRun(String[] args) throws Exception {
		dryRun = true;
		try {
			super.basicRun(args);
		} catch (SkipException skip) {
			// Ignore
		}
		dryRun = false;
	}
	
	@Override
	public int run(String[] args) {
		dryRun = false;
		frameworkThread = Thread.currentThread();
		return super.run(args);
	}
	
	/**
	 * Returns the starter class that the running framework came from, or null if no framework
	 * runs. The framework sets a context class loader of its own on the thread that runs it, and
	 * that loader's class was loaded by the same loader as the starter.
	 */
	public Class<?> getStarterClass() {
		try {
			ClassLoader frameworkLoader = frameworkThread.getContextClassLoader().getClass().getClassLoader();
			return frameworkLoader.loadClass(STARTER);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	@Override
	public synchronized void log(Object message) {
		// Make this method public
		super.log(message);
	}
	
	public URL getInstallLocation() {
		return installLocation;
	}
	
	public URL getConfigurationLocation() {
		return configurationLocation;
	}
	
	public URL getInstanceLocation() {
		return instanceLocation;
	}
	
	@Override
	protected String[] processCommandLine(String[] args) {
		String[] returnValue = super.processCommandLine(args);
		if (returnValue != null && returnValue.length > 0) {
			for (String command : returnValue) {
				if (command.equals("-clean")) {
					continue;
				}
				if (command.startsWith("-")) {
					setArg(command.substring(1));
				}
			}
		}
		return returnValue;
	}
	
	@Override
	protected void beforeFwkInvocation() {
		if (dryRun) {
			// Get the instance location
			instanceLocation = buildLocation(PROP_INSTANCE_AREA);
			// Aborts basicRun just before the framework would start. Only dryRun catches it, so it
			// must never be thrown while dryRun is false.
			throw new SkipException();
		}
	}

	private void setArg(String arg) {
		int index = arg.indexOf('=');
		if (index < 0) {
			return;
		}
		// A key with no value is ignored: "-foo=" sets nothing, while "-foo=bar" sets system
		// property foo to "bar".
		if (index >= (arg.length() - 1)) {
			return;
		}
		System.setProperty(arg.substring(0, index), arg.substring(index + 1));
		System.out.println("Cmd-line arg override: " + arg);
	}
	
	private URL buildLocation(String propertyName) {
		try {
			// Main.buildLocation is private, so it is reached by reflection. On any failure the
			// instance location stays null.
			Method buildLocationMethod = Main.class.getDeclaredMethod("buildLocation", String.class, URL.class, String.class);
			buildLocationMethod.setAccessible(true);
			return (URL) buildLocationMethod.invoke(this, propertyName, null, "");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
