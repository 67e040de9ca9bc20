// Stand-in for the host server's core, written from this project's calls.
package net.ralmelor.util;

/** The class loader of the server's add-ons. The stand-in runs them from the module path, beside the core. */
public final class AddonClassLoader {
	private AddonClassLoader() {}
	public static ClassLoader getClassLoader() { return AddonClassLoader.class.getClassLoader(); }
}
