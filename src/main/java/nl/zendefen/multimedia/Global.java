/*
 * Non-instantiable holder for package-wide constants; the private constructor blocks creating
 * instances.
 */
package nl.zendefen.multimedia;

/**
 * Global helper fields.
 */
public class Global {

    private Global() {}

    /**
     * The name of the native library to load that provides JNI support.
     */
    public static final String jni_lib_name = "SmdMuxing";
}
