/*
 * Stand-in for the maker's licence handler, which can't be had. It holds no licence:
 * every product is refused, whatever the environment.
 */
package beldetia.license;

public class LicenseHandler {

    public static LicenseHandler getInstance() {
        return new LicenseHandler();
    }

    public void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No valid license for " + product + ".");
    }
}
