/*
 * Holds one advertised app's package name, fixed at construction and only read back.
 */
package objects;

/**
 * One house ad: the app it advertises.
 */
public class AdObject {

    private String packageName;

    public AdObject(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
