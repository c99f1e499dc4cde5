/* Stand-in for the Ignition platform's BundleUtil: only the members this project calls. */
package com.garvozo.ignition.common;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the resource bundles that modules add, keyed by a prefix. A key is looked up as
 * {@code <prefix>.<key in bundle>}; an unknown key is answered with the key itself.
 */
public class BundleUtil {

    private static final BundleUtil INSTANCE = new BundleUtil();

    private final Map<String, BundleSource> bundles = new ConcurrentHashMap<>();

    public static BundleUtil get() {
        return INSTANCE;
    }

    /**
     * Adds the bundle {@code bundleName} that lies in the package of {@code relativeClass} under {@code prefix}.
     */
    public void addBundle(String prefix, Class<?> relativeClass, String bundleName) {
        String packageName = relativeClass.getPackageName();
        String baseName = packageName.isEmpty() ? bundleName : packageName + "." + bundleName;
        bundles.put(prefix, new BundleSource(baseName, relativeClass.getClassLoader()));
    }

    /**
     * Adds the bundle {@code bundlePath} ("a/b/Name", without extension) found through {@code classLoader} under
     * {@code prefix}.
     */
    public void addBundle(String prefix, ClassLoader classLoader, String bundlePath) {
        bundles.put(prefix, new BundleSource(bundlePath.replace('/', '.'), classLoader));
    }

    public void removeBundle(String prefix) {
        bundles.remove(prefix);
    }

    /**
     * Adds the bundle named like {@code relativeClass} from its package, under the class's simple name as prefix.
     */
    public void addBundle(Class<?> relativeClass) {
        addBundle(relativeClass.getSimpleName(), relativeClass, relativeClass.getSimpleName());
    }

    public void removeBundle(Class<?> relativeClass) {
        removeBundle(relativeClass.getSimpleName());
    }

    public String getString(String key) {
        return lookup(Locale.getDefault(), key);
    }

    /**
     * The bundle string for {@code key}, formatted with {@code args} as {@link java.text.MessageFormat} does.
     */
    public String getString(String key, Object... args) {
        return java.text.MessageFormat.format(getString(key), args);
    }

    public String getStringLenient(String key) {
        return getStringLenient(Locale.getDefault(), key);
    }

    public String getStringLenient(Locale locale, String key) {
        if (key == null) {
            return null;
        }
        try {
            return lookup(locale == null ? Locale.getDefault() : locale, key);
        } catch (RuntimeException e) {
            return key;
        }
    }

    private String lookup(Locale locale, String key) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            BundleSource source = bundles.get(key.substring(0, dot));
            if (source != null) {
                String value = source.find(locale, key.substring(dot + 1));
                if (value != null) {
                    return value;
                }
            }
        }
        return key;
    }

    private record BundleSource(String baseName, ClassLoader classLoader) {

        String find(Locale locale, String key) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale, classLoader);
                return bundle.containsKey(key) ? bundle.getString(key) : null;
            } catch (MissingResourceException e) {
                return null;
            }
        }
    }
}
