// Stand-in for the platform's extension registry: names map to classes in the resource extensions.properties.
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.exception.KDException;

public final class ExtensionFactory<T> {
    /** Classpath resource with lines "extensionName=fully.qualified.ClassName". */
    public static final String RESOURCE = "extensions.properties";

    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    /** A new instance of the class registered under name; throws for an unknown name or a wrong type. */
    public T getExtension(String name) {
        Properties registry = new Properties();
        try (InputStream in = ExtensionFactory.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
                registry.load(in);
            }
        } catch (IOException e) {
            throw new KDException("Cannot read " + RESOURCE + ": " + e.getMessage());
        }
        String className = registry.getProperty(name);
        if (className == null) {
            throw new KDException("No extension registered as " + name);
        }
        try {
            return type.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDException("Cannot create extension " + name + ": " + e);
        }
    }
}
