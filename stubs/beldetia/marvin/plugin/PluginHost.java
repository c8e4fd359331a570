/*
 * Stand-in for the host program that loads the plugin (the maker's command-line calculator,
 * which can't be had). It does the host's part for StructuralFrameworksPlugin and no more:
 *   PluginHost [--verbose] [--key value]... input...
 * Each "--key value" becomes a plugin parameter; "--verbose" prints the plugin's trace on
 * standard error; every other argument is an input: an MDL mol or SD file, or a SMILES string.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.calculations.StructuralFrameworksPlugin;
import beldetia.struc.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PluginHost {

    public static void main(String[] args) {
        StructuralFrameworksPlugin plugin = new StructuralFrameworksPlugin();
        Properties params = new Properties();
        List<String> inputs = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--verbose")) {
                plugin.setVerbosePrinter(o -> System.err.println(o));
            } else if (args[i].startsWith("--") && i + 1 < args.length) {
                params.setProperty(args[i].substring(2), args[++i]);
            } else {
                inputs.add(args[i]);
            }
        }
        try {
            plugin.setParameters(params);
            for (String input : inputs) {
                for (Molecule mol : read(input)) {
                    plugin.setMolecule(mol);
                    plugin.run();
                    for (Object type : plugin.getResultTypes()) {
                        for (int n = 0; n < plugin.getResultCount(); n++) {
                            System.out.println(plugin.getResultAsString(type, n, plugin.getResult(type, n)));
                        }
                    }
                }
            }
        } catch (PluginException | IOException | CDKException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Reads the molecules of an input: the records of an MDL mol or SD file, or one SMILES string. */
    public static List<Molecule> read(String input) throws IOException, CDKException {
        List<Molecule> mols = new ArrayList<Molecule>();
        if (new File(input).isFile()) {
            try (IteratingSDFReader reader = new IteratingSDFReader(new FileReader(input),
                    SilentChemObjectBuilder.getInstance())) {
                while (reader.hasNext()) {
                    mols.add(Molecule.fromCdk(reader.next()));
                }
            }
        } else {
            mols.add(Molecule.fromCdk(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(input)));
        }
        return mols;
    }
}
