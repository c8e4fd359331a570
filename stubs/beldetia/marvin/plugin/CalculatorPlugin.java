/*
 * Stand-in for the plugin base class of the maker's calculator plugin framework, which
 * can't be had: the members that StructuralFrameworksPlugin and the host call.
 */
package beldetia.marvin.plugin;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.util.Properties;

public abstract class CalculatorPlugin {

    /** The environment handed to the licence handler. */
    protected String licenseEnvironment = null;

    /** Checks, standardizes and sets the input molecule. */
    public void setMolecule(Molecule mol) throws PluginException {
        checkMolecule(mol);
        standardize(mol);
        setInputMolecule(mol);
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        if (!handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
            throw new PluginException("Multi-fragment molecules are not supported.");
        }
    }

    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    public void standardize(Molecule mol) {
    }

    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    public void setParameters(Properties params) throws PluginException {
    }

    public abstract String getProductName();

    public boolean isLicensed() {
        try {
            LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
            return true;
        } catch (LicenseException e) {
            return false;
        }
    }
}
