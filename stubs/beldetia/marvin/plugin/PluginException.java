/*
 * Stand-in for the exception of the maker's calculator plugin framework, which can't be had.
 */
package beldetia.marvin.plugin;

public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }
}
