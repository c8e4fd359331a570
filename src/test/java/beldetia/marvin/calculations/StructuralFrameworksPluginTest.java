package beldetia.marvin.calculations;

import beldetia.license.LicenseException;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginHost;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.Test;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class StructuralFrameworksPluginTest {

    /**
     * Builds a plugin from parameters given as key/value pairs; an odd count fails on params[i +
     * 1]. Only the first molecule read from the input is used.
     */
    private static StructuralFrameworksPlugin plugin(String input, String... params) throws Exception {
        StructuralFrameworksPlugin plugin = new StructuralFrameworksPlugin();
        Properties props = new Properties();
        for (int i = 0; i < params.length; i += 2) {
            props.setProperty(params[i], params[i + 1]);
        }
        // Parameters go in before the molecule, in the same order PluginHost.main uses.
        plugin.setParameters(props);
        plugin.setMolecule(PluginHost.read(input).get(0));
        return plugin;
    }

    /** Runs the operations behind the licence check, as run() goes on after it. */
    private static Molecule run(String input, String... params) throws Exception {
        return run(plugin(input, params));
    }

    /**
     * Reaches the private getOperationHost and runOperations by reflection, so renaming them or
     * changing their signatures fails only when the tests run. getDeclaredMethod finds only
     * methods declared on that exact class, not inherited ones.
     */
    private static Molecule run(StructuralFrameworksPlugin plugin) throws Exception {
        Method getHost = StructuralFrameworksPlugin.class.getDeclaredMethod("getOperationHost", boolean.class);
        getHost.setAccessible(true);
        Object host = getHost.invoke(plugin, true);
        Method runOperations = host.getClass().getDeclaredMethod("runOperations");
        runOperations.setAccessible(true);
        runOperations.invoke(host);
        return plugin.getResult();
    }

    /**
     * Both sides go through CDK canonical SMILES, so the atom order and ring-closure digits of the
     * expected string don't matter.
     */
    private static String canonical(String smiles) throws Exception {
        return new SmilesGenerator(SmiFlavor.Canonical)
                .create(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles));
    }

    private static void assertStructure(String expected, Molecule mol) throws Exception {
        assertEquals(canonical(expected), canonical(mol.toFormat("smiles")));
    }

    @Test
    public void bemisMurckoStripsSideChainsAndPrunesTypes() throws Exception {
        String input = "c1ccccc1CCC1CCNCC1.OCC(=O)O";
        // Every atom is expected to become carbon and every bond single. The acyclic fragment
        // shrinks to one carbon, which keepsingleatom false drops.
        assertStructure("C1CCCCC1CCC1CCCCC1.C", run(input, "type", "bmf"));
        assertStructure("C1CCCCC1CCC1CCCCC1", run(input, "type", "bemismurcko", "keepsingleatom", "false"));
    }

    @Test
    public void allRingSystemsAsOneMolecule() throws Exception {
        // Both ring systems land as fragments of one result; the linking chain and the hydroxyl
        // are dropped.
        assertStructure("C1CCC2CCCCC2C1.C1CCCC1", run("C1CCC2CCCCC2C1CCC1CCCC1O", "type", "allringsystems"));
    }

    @Test
    public void largestRingSystem() throws Exception {
        // The ten-atom fused system wins over the five-membered ring.
        assertStructure("C1CCC2CCCCC2C1", run("C1CCCC1CCC1CCC2CCCCC2C1", "type", "largestringsystem"));
    }

    @Test
    public void sssrAndCssrOfCubane() throws Exception {
        // Cubane has 8 atoms and 12 bonds, so its SSSR holds 12 - 8 + 1 = 5 rings. Five
        // four-membered rings give 20 atoms, so each ring is a separate fragment with atoms of its
        // own. The CSSR holds all 6 faces.
        Molecule sssr = run("C12C3C4C1C5C2C3C45", "type", "sssr");
        assertEquals(5, sssr.getFragCount());
        assertEquals(20, sssr.getAtomCount());
        Molecule cssr = run("C12C3C4C1C5C2C3C45", "type", "cssr");
        assertEquals(6, cssr.getFragCount());
        assertStructure("C1CCC1.C1CCC1.C1CCC1.C1CCC1.C1CCC1.C1CCC1", cssr);
    }

    @Test
    public void largestRingOfTheSssr() throws Exception {
        // The seven-membered ring wins and keeps its nitrogen.
        assertStructure("C1CCNCCC1", run("C1CC1CC1CCCCC1C1CCCNCC1", "type", "largestring"));
    }

    @Test
    public void mcsOfTheFragmentsIsCommonToBoth() throws Exception {
        // The chain and the ring share all six atoms; the expected result is the chain, with five
        // bonds.
        assertStructure("CCCCCC", run("C1CCCCC1.CCCCCC", "type", "mcs"));
        try {
            // A single fragment is refused while the plugin is being set up, before any run.
            plugin("C1CCCCC1", "type", "mcs");
            fail();
        } catch (PluginException e) {
            assertEquals("MCS requires at least two fragments.", e.getMessage());
        }
    }

    @Test
    public void keepAppliesOnlyTheOptions() throws Exception {
        assertStructure("CCO.c1ccccc1", run("CCO.c1ccccc1", "type", "keep"));
        // lfin keeps the largest input fragment, the six-atom ring.
        assertStructure("c1ccccc1", run("CCO.c1ccccc1", "type", "keep", "lfin", "true"));
        // prunein is expected to turn every atom into carbon and every bond single.
        assertStructure("CC(C)C1CCCCC1", run("OC(=O)c1ccccc1", "type", "keep", "prunein", "true"));
        // The largest ring, with five atoms, is kept and then pruned to single bonds.
        assertStructure("C1CCCC1", run("C1CCC1.C1=CCCC1C", "type", "sssr", "lfout", "true", "pruneout", "true"));
        // Ethanol has no ring, so the result is empty rather than an error.
        assertEquals(0, run("CCO", "type", "sssr", "lfout", "true").getAtomCount());
        // Two heavy atoms plus their four hydrogens.
        assertEquals(6, run("CO", "type", "keep", "hydrogenize", "true").getAtomCount());
        // The four explicit hydrogens are removed, leaving C and O.
        assertEquals(2, run("[H]OC([H])([H])[H]", "type", "keep", "dehydrogenize", "true").getAtomCount());
        // The second, identical cyclohexane is dropped.
        assertStructure("C1CCCCC1.CCO", run("C1CCCCC1.CCO.C1CCCCC1", "type", "keep", "oeqcheck", "true"));
    }

    @Test
    public void optionsSetAgainRebuildTheOperations() throws Exception {
        StructuralFrameworksPlugin plugin = plugin("C1CCC1.C1CCCCC1", "type", "sssr");
        assertEquals(2, run(plugin).getFragCount());
        Properties props = new Properties();
        props.setProperty("lfout", "true");
        // This set names no type. The sssr type from the first call still applies with lfout
        // added, and no missing-type error is raised.
        plugin.setParameters(props);
        // The molecule is set again after the new parameters, before the run.
        plugin.setMolecule(PluginHost.read("C1CCC1.C1CCCCC1").get(0));
        // Of the four- and six-membered rings, only the larger is left.
        assertStructure("C1CCCCC1", run(plugin));
    }

    @Test
    public void invalidOrMissingOptionIsRefused() throws Exception {
        // Each row holds the expected message, then key/value parameter pairs.
        String[][] cases = {
            { "Parameter value for --lfin \"x\" invalid. Use \"true\" or \"false\".", "type", "keep", "lfin", "x" },
            { "Parameter value for --type \"rings\" invalid.", "type", "rings" },
            { "Parameter --type is required.", "lfin", "true" },
        };
        for (String[] c : cases) {
            try {
                plugin("CCO", Arrays.copyOfRange(c, 1, c.length));
                fail(c[0]);
            } catch (PluginException e) {
                assertEquals(c[0], e.getMessage());
            }
        }
    }

    @Test
    public void resultFormats() throws Exception {
        StructuralFrameworksPlugin plugin = plugin("C1CCCCC1CC", "type", "keep", "format", "smiles");
        assertEquals("C1CCCCC1CC", plugin.getResultAsString("structure", 0, plugin.getResult()));
        plugin = plugin("C1CCCCC1CC", "type", "keep");
        String sdf = plugin.getResultAsString("structure", 0, plugin.getResult());
        // The default format is SD: the counts line gives 8 atoms and 8 bonds, and the record ends
        // with "$$$$".
        assertTrue(sdf, sdf.contains(" 8  8  0") && sdf.endsWith("$$$$\n"));
    }

    @Test
    public void molFileWithCoordinatesGivesA2DResult() throws Exception {
        Molecule mol = PluginHost.read("C1CCCC1CCC1CCCCC1").get(0);
        // clean gives 2D coordinates, so the file read back carries a point for each atom.
        mol.clean(2, null);
        File file = File.createTempFile("input", ".mol");
        file.deleteOnExit();
        // Written to a real file so that PluginHost.read takes the file branch instead of parsing
        // SMILES.
        Files.write(file.toPath(), mol.toFormat("mol").getBytes(StandardCharsets.US_ASCII));
        Molecule ring = run(file.getPath(), "type", "largestring");
        assertEquals(2, ring.getDim());
        assertEquals(6, ring.getAtomCount());
        MolAtom a = ring.getAtom(0);
        MolAtom b = ring.getAtom(1);
        // The first two ring atoms are expected to be neighbours 1.5 apart, the bond length of the
        // CDK layout.
        assertEquals(1.5, Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()), 0.01);
    }

    @Test
    public void verboseTraceIsHandedToThePrinter() throws Exception {
        List<Object> trace = new ArrayList<Object>();
        StructuralFrameworksPlugin plugin = new StructuralFrameworksPlugin();
        // Each call to the printer adds one entry; messages and molecules both go into the list.
        plugin.setVerbosePrinter(trace::add);
        plugin.setParameters(new Properties());
        plugin.setType(StructuralFrameworksPlugin.FrameworkTypes.keep);
        plugin.setMolecule(PluginHost.read("CCO").get(0));
        // Entry 2 is the message and entry 3 the molecule it announces. Any trace output added
        // before these shifts the indexes.
        assertEquals("Set input molecule", trace.get(2));
        assertStructure("CCO", (Molecule) trace.get(3));
    }

    @Test
    public void licenceIsRefused() throws Exception {
        StructuralFrameworksPlugin plugin = plugin("c1ccccc1CCC1CCNCC1", "type", "bmf");
        // The LicenseHandler on the class path refuses every product, so the check fails and run()
        // throws before any operation.
        assertFalse(plugin.isLicensed());
        try {
            plugin.run();
            fail();
        } catch (LicenseException e) {
            assertEquals("No valid license for Structural Frameworks Plugin.", e.getMessage());
        }
    }
}
