/*
 * Stand-in for the licence exception of the maker's licence handler, which can't be had.
 */
package beldetia.license;

import beldetia.marvin.plugin.PluginException;

public class LicenseException extends PluginException {

    public LicenseException(String message) {
        super(message);
    }
}
