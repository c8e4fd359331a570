/*
 * Derives a structural framework from a molecule (ring systems, SSSR or CSSR rings, the largest
 * ring or ring system, a degree-based pruning for the bemismurcko type, a maximum common
 * substructure across fragments) and can optionally drop duplicate fragments. Setters and
 * setParameters only record flags, and every change empties the current pipeline. The first run()
 * after that builds an ordered list of Operation objects in getOperationHost(true).
 * OperationHostImpl keeps a single molecule slot: the input goes in, and each operation in turn
 * reads it and either edits it in place or replaces it. Callers must set the input molecule before
 * run() and read the result afterwards.
 */
package beldetia.marvin.calculations;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.SSS;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Properties;
import java.util.Vector;

/**
 * Keeps its configuration in plain fields and builds the operation pipeline lazily, so the
 * settings in force at the first run after a change decide which steps run.
 */
public class StructuralFrameworksPlugin extends CalculatorPlugin {

    /**
     * Receives trace messages and the objects being processed; while it is null, nothing is
     * traced.
     */
    public interface VerbosePrinter {
        void verbose(Object o);
    }

    /**
     * The keep type has no case in the framework switch, so it runs only the optional pre- and
     * post-processing steps. mcs is the only type that checkMolecule validates beyond being set.
     */
    public enum FrameworkTypes {
        bemismurcko, allringsystems, largestringsystem, sssr, cssr, largestring, mcs, keep
    };
    /**
     * Stays null until setType or a type parameter is given; checkMolecule rejects a null type.
     */
    private FrameworkTypes type = null;
    /**
     * One result type, in line with getResultCount returning 1.
     */
    private Object[] resultTypes = new Object[] { "structure" };
    /**
     * Created on first use and thrown away after a failed run or a failed clear, which also drops
     * its stored molecule.
     */
    private OperationHostImpl host = null;
    /**
     * Passed to BemisMurckoOperation; when true, atoms left with no bonds survive the pruning.
     */
    private boolean keepSingleAtom = true;
    /**
     * Adds a keep-largest-fragment step before the other steps, except for mcs, which needs all
     * fragments.
     */
    private boolean lfin = false;
    private boolean lfout = false;
    /**
     * Pruning on input also forces the implicit-hydrogen step; pruning on output is skipped when
     * pruning already ran on input.
     */
    private boolean pruneIn = false;
    private boolean pruneOut = false;
    /**
     * When set, duplicate-fragment removal is added as the very last step.
     */
    private boolean oeqcheck = false;
    /**
     * dehydrogenize takes precedence: hydrogenize is honoured only when dehydrogenize, pruneIn and
     * the bemismurcko type are all off.
     */
    private boolean hydrogenize = false;
    private boolean dehydrogenize = false;
    /**
     * Passed unchanged to Molecule.toFormat when the result is written out as a string.
     */
    private String format = "sdf";
    private VerbosePrinter verbosePrinter = null;
    
    public void setVerbosePrinter(VerbosePrinter verbosePrinter) {
        this.verbosePrinter = verbosePrinter;
    }

    /**
     * Fails early when no type is set, and for mcs when the input has fewer than two fragments, so
     * a single-fragment mcs input never reaches MCSOperation.
     */
    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (type == null) {
            throw new PluginException("Parameter --type is required.");
        }
        switch (type) {
            case mcs:
                if (mol.getFragCount() < 2) {
                    throw new PluginException("MCS requires at least two fragments.");
                }
                break;
        }
    }

    /**
     * Does not build the pipeline. Storing the molecule moves the host to the finished state,
     * which runOperations requires before it will start.
     */
    protected void setInputMolecule(Molecule molecule) throws PluginException {
        if (verbosePrinter != null) {
            verbosePrinter.verbose("Set input molecule");
            verbosePrinter.verbose(molecule);
        }
        getOperationHost(false).setInputMolecule(molecule);
    }

    public boolean canRepeat() {
        return false;
    }

    @Override
    public void standardize(Molecule molecule) {
        super.standardize(molecule);
        molecule.ungroupSgroups();
    }

    /**
     * The license check runs before the pipeline is built or run. On a failure the host is
     * dropped, because a failing operation leaves it in the running state, where every later call
     * would throw. The next run therefore needs a new input molecule.
     */
    public boolean run() throws PluginException {
        if (verbosePrinter != null) {
            verbosePrinter.verbose("run()");
        }
        checkLicense2();
        try {
            return getOperationHost(true).runOperations();
        } catch (PluginException e) {
            // don't keep the host (and the result) after error
            host = null;
            throw e;
        }
    }

    /**
     * Before any run this returns the stored input. With no host or no input, the new host is
     * still in the noinput state, and the read throws.
     */
    public Molecule getResultMolecule() throws PluginException {
        if (verbosePrinter != null) {
            verbosePrinter.verbose("Return result molecule");
        }
        return getOperationHost(false).getResultMolecule();
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    /**
     * Clearing fails only while the host is running. In that case the error is printed and the
     * host is discarded, so the next call starts from an empty host.
     */
    private void clearOperations() {
        if (host != null) {
            try {
                host.clearOperations();
            } catch (PluginException e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
                host = null;
            }
        }
    }

    /**
     * With create=false the host is returned as it is. With create=true, steps are added only when
     * the pipeline is empty, in this order: largest fragment in, hydrogen handling, prune in,
     * framework, prune out, largest fragment out, duplicate removal. For example, type=bemismurcko
     * with lfin=true gives KeepLargestFragment, Hydrogenize(false), PruneTypes, BemisMurcko.
     */
    private OperationHostImpl getOperationHost(boolean create) {
        if (host == null) {
            host = new OperationHostImpl();
        }
        if (create && host.getOperationCount() == 0) {
            if (lfin && type != FrameworkTypes.mcs) {
                host.addOperation(new KeepLargestFragmentOperation());
            }
            // The bemismurcko type always gets Hydrogenize(false) and PruneTypes ahead of its own
            // step, even when dehydrogenize and pruneIn are false.
            if (dehydrogenize || pruneIn || type == FrameworkTypes.bemismurcko) {
                host.addOperation(new HydrogenizeOperation(false));
            } else if (hydrogenize) {
                host.addOperation(new HydrogenizeOperation(true));
            }
            if (pruneIn || type == FrameworkTypes.bemismurcko) {
                host.addOperation(new PruneTypesOperation());
            }
            // keep matches no case, so no framework step is added for it.
            switch (type) {
                case mcs:
                    host.addOperation(new MCSOperation());
                    break;
                case allringsystems:
                    host.addOperation(new AllRingSystemOperation());
                    break;
                case bemismurcko:
                    host.addOperation(new BemisMurckoOperation(keepSingleAtom));
                    break;
                case cssr:
                    host.addOperation(new CSSROperation());
                    break;
                case sssr:
                    host.addOperation(new SSSROperation());
                    break;
                case largestring:
                    host.addOperation(new LargestRingOperation());
                    break;
                case largestringsystem:
                    host.addOperation(new LargestRingSystemOperation());
                    break;
            }
            // This prevents a second pruning pass when the type or pruneIn already pruned the
            // input.
            if (pruneOut && !pruneIn && type != FrameworkTypes.bemismurcko) {
                host.addOperation(new PruneTypesOperation());
            }
            if (lfout) {
                host.addOperation(new KeepLargestFragmentOperation());
            }
            if(oeqcheck){
                host.addOperation(new RemoveEQOperation());
            }
        }
        return host;
    }

    /**
     * Each setter empties the pipeline first, so the next run rebuilds it from the new value.
     * setFormat does this too, although format is read only at output time.
     */
    public void setKeepSingleAtom(boolean b) {
        clearOperations();
        this.keepSingleAtom = b;
    }

    public void setFormat(String formatName) {
        clearOperations();
        this.format = formatName;
    }

    public void setLfin(boolean b) {
        clearOperations();
        this.lfin = b;
    }

    public void setLfout(boolean b) {
        clearOperations();
        this.lfout = b;
    }

    public void setType(FrameworkTypes type) {
        clearOperations();
        this.type = type;
    }

    public void setPruneIn(boolean b) {
        clearOperations();
        this.pruneIn = b;
    }

    public void setPruneOut(boolean b) {
        clearOperations();
        this.pruneOut = b;
    }

    public void setHydrogenize(boolean b) {
        clearOperations();
        this.hydrogenize = b;
    }

    public void setDehydrogenize(boolean b) {
        clearOperations();
        this.dehydrogenize = b;
    }

    public void setOeqcheck(boolean b) {
        clearOperations();
        this.oeqcheck = b;
    }

    /**
     * Absent keys leave their fields unchanged. Boolean values are compared ignoring case, so
     * "TRUE" is accepted and "yes" throws. A throw part-way through keeps the fields already
     * assigned.
     */
    @Override
    public void setParameters(Properties props) throws PluginException {
        if (verbosePrinter != null) {
            verbosePrinter.verbose("Set parameters");
            verbosePrinter.verbose(props);
        }
        super.setParameters(props);
        clearOperations();
        String p;
        p = props.getProperty("keepsingleatom");
        if (p != null) {
            if (p.equalsIgnoreCase("true")) {
                keepSingleAtom = true;
            } else if (p.equalsIgnoreCase("false")) {
                keepSingleAtom = false;
            } else {
                throw new PluginException("Parameter value for --keepsingleatom \"" + p + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        p = props.getProperty("lfin");
        if (p != null) {
            if (p.equalsIgnoreCase("true")) {
                lfin = true;
            } else if (p.equalsIgnoreCase("false")) {
                lfin = false;
            } else {
                throw new PluginException("Parameter value for --lfin \"" + p + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        p = props.getProperty("lfout");
        if (p != null) {
            if (p.equalsIgnoreCase("true")) {
                lfout = true;
            } else if (p.equalsIgnoreCase("false")) {
                lfout = false;
            } else {
                throw new PluginException("Parameter value for --lfout \"" + p + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        p = props.getProperty("prunein");
        if (p != null) {
            if (p.equalsIgnoreCase("true")) {
                pruneIn = true;
            } else if (p.equalsIgnoreCase("false")) {
                pruneIn = false;
            } else {
                throw new PluginException("Parameter value for --prunein \"" + p + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        p = props.getProperty("pruneout");
        if (p != null) {
            if (p.equalsIgnoreCase("true")) {
                pruneOut = true;
            } else if (p.equalsIgnoreCase("false")) {
                pruneOut = false;
            } else {
                throw new PluginException("Parameter value for --pruneout \"" + p + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        p = props.getProperty("hydrogenize");
        if (p != null) {
            if (p.equalsIgnoreCase("true")) {
                hydrogenize = true;
            } else if (p.equalsIgnoreCase("false")) {
                hydrogenize = false;
            } else {
                throw new PluginException("Parameter value for --hydrogenize \"" + p + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        p = props.getProperty("dehydrogenize");
        if (p != null) {
            if (p.equalsIgnoreCase("true")) {
                dehydrogenize = true;
            } else if (p.equalsIgnoreCase("false")) {
                dehydrogenize = false;
            } else {
                throw new PluginException("Parameter value for --dehydrogenize \"" + p + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        p = props.getProperty("oeqcheck");
        if (p != null) {
            if (p.equalsIgnoreCase("true")) {
                oeqcheck = true;
            } else if (p.equalsIgnoreCase("false")) {
                oeqcheck = false;
            } else {
                throw new PluginException("Parameter value for --oeqcheck \"" + p + "\" invalid. Use \"true\" or \"false\".");
            }
        }
        p = props.getProperty("format");
        if (p != null) {
            format = p;
        }
        // Values are matched by prefix, in order. largestringsystem is tested before largestring
        // because the shorter word is a prefix of the longer one, so "largestringsystems" maps to
        // largestringsystem. "bmf" and any value starting with "bemismurcko" both select
        // bemismurcko.
        p = props.getProperty("type");
        if (p != null) {
            if (p.startsWith("bmf") || p.startsWith("bemismurcko")) {
                setType(FrameworkTypes.bemismurcko);
            } else if (p.startsWith("mcs")) {
                setType(FrameworkTypes.mcs);
            } else if (p.startsWith("largestringsystem")) {
                setType(FrameworkTypes.largestringsystem);
            } else if (p.startsWith("largestring")) {
                setType(FrameworkTypes.largestring);
            } else if (p.startsWith("allringsystems")) {
                setType(FrameworkTypes.allringsystems);
            } else if (p.startsWith("sssr")) {
                setType(FrameworkTypes.sssr);
            } else if (p.startsWith("cssr")) {
                setType(FrameworkTypes.cssr);
            } else if (p.startsWith("keep")) {
                setType(FrameworkTypes.keep);
            } else {
                throw new PluginException("Parameter value for --type \"" + p + "\" invalid.");
            }
        }
    }

    @Override
    public boolean isLicensed() {
        return super.isLicensed();
    }

    /**
     * Called by run() on every run, before the pipeline is built or executed.
     */
    private void checkLicense2() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    public String getProductName() {
        return "Structural Frameworks Plugin";
    }

    /*
     * Results
     */
    public int getResultDomain(Object result) {
        return 2;
    }

    public Object[] getResultTypes() {
        return resultTypes;
    }

    public int getResultCount() {
        return 1;
    }

    /**
     * Same value as getResultMolecule, without the trace message.
     */
    public Molecule getResult() throws PluginException {
        return getOperationHost(false).getResultMolecule();
    }

    /**
     * Both arguments are ignored, because there is only one result.
     */
    public Object getResult(Object result, int n) throws PluginException {
        return getResult();
    }

    /**
     * Returns the result molecule as a string in the format set for output,
     * e.g. if format is sdf, the output will be an sdf file.
     */
    public String getResultAsString(Object result, int n, Object target) throws PluginException {
        if (target instanceof Molecule) {
            return ((Molecule) target).toFormat(format);
        } else {
            throw new PluginException("Cannot convert result to String: " + target);
        }
    }

    /**
     * Returns the lowercase variant of the enum constant. this method can be
     * overriden to use non default labels for the enums.
     * 
     * @param type
     *            The Enum object whose label will be returned
     * @return The lowercase String representation of <code>type</code>
     */
    public String getTypeString(Object type) {
        return type.toString().toLowerCase();
    }

    // apply operations on a molecule
    private interface Operation {

        /**
         * Returns whether an operation can be applied.
         */
        boolean isApplicable();

        /**
         * Applies an operation.
         */
        void apply(OperationHost host) throws PluginException;
    }

    /**
     * The contract as runOperations enforces it: during one operation the molecule may be read
     * once and replaced at most once, and only after that read.
     */
    private interface OperationHost {

        /**
         * Returns the (first) result molecule.
         */
        Molecule getResultMolecule() throws PluginException;

        /**
         * Sets the first result molecule.
         */
        void setResultMolecule(Molecule molecule) throws PluginException;

        void addResultMolecule(Molecule molecule) throws PluginException;

        int getResultCount() throws PluginException;

        Molecule getOutputMolecule(boolean removeAfterRead) throws PluginException;

        Molecule[] getOutputMolecules(boolean deleteAfterReturn);

        Molecule getOutputMolecule(int index, boolean deleteAfterReturn);
    }

    // implementation of the OperationHost interface

    private static class OperationHostImpl implements OperationHost {

        /**
         * The host starts in noinput, moves to finished when input is set, and switches to running
         * only inside runOperations.
         */
        private enum outerStates {

            noinput, running, finished
        };
        private outerStates state = outerStates.noinput;
        /**
         * One slot holds the input first and then each operation's output, so every step sees the
         * previous step's molecule.
         */
        Molecule molecule = null;
        /**
         * Both flags are reset before each operation, so the read-once and set-once rules apply
         * per operation.
         */
        boolean outputRead = false;
        boolean resultSet = false;
        /**
         * Created on the first addOperation; clearing empties it but keeps the Vector.
         */
        private Vector operations = null;

        /**
         * The reference is stored as given. Steps that edit in place, such as PruneTypes,
         * therefore change this same object.
         */
        public void setInputMolecule(Molecule molecule) throws PluginException {
            if (state == outerStates.running) {
                throw new PluginException("Internal error");
            }
            state = outerStates.finished;
            this.molecule = molecule;
        }

        /**
         * Removes the steps but keeps the stored molecule and the state.
         */
        public void clearOperations() throws PluginException {
            if (state == outerStates.running) {
                throw new PluginException("Internal error");
            }
            if (operations != null) {
                operations.clear();
            }
        }

        public int getOperationCount() {
            if (operations == null) {
                return 0;
            }
            return operations.size();
        }

        public void addOperation(Operation op) {
            if (operations == null) {
                operations = new Vector();
            }
            operations.add(op);
        }

        /**
         * Requires the finished state, which setInputMolecule sets. A second run starts from the
         * previous output, not the original input, because the slot was overwritten. If an
         * operation throws, the state stays running.
         */
        public boolean runOperations() throws PluginException {
            if (state != outerStates.finished) {
                throw new PluginException("Internal error");
            }
            state = outerStates.running;
            if (operations != null) {
                for (int i = 0; i < operations.size(); i++) {
                    outputRead = false;
                    resultSet = false;
                    ((Operation) operations.get(i)).apply(this);
                }
            }
            state = outerStates.finished;
            return true;
        }

        /**
         * Marks the molecule as read, which is what allows a later setResultMolecule in the same
         * operation.
         */
        public Molecule getResultMolecule() throws PluginException {
            return getOutputMolecule(false);
        }

        public int getResultCount() throws PluginException {
            throw new PluginException("Internal error");
        }

        /**
         * Throws if called outside a run, before the molecule was read, or a second time in one
         * operation. Steps that edit in place never call it, and the slot keeps the edited object.
         */
        public void setResultMolecule(Molecule molecule) throws PluginException {
            if (state != outerStates.running || !outputRead || resultSet) {
                throw new PluginException("Internal error");
            }
            resultSet = true;
            this.molecule = molecule;
        }

        public void addResultMolecule(Molecule molecule) throws PluginException {
            throw new PluginException("Internal error");
        }

        /**
         * While running, a second read within the same operation throws. In the finished state the
         * read is not limited. A request to remove the molecule after reading is always rejected.
         */
        public Molecule getOutputMolecule(boolean removeAfterRead) throws PluginException {
            if (state != outerStates.finished && state != outerStates.running) {
                throw new PluginException("Internal error");
            }
            if (outputRead && state == outerStates.running) {
                throw new PluginException("Internal error");
            }
            if (removeAfterRead) {
                throw new PluginException("Internal error");
            }
            outputRead = true;
            return molecule;
        }

        public Molecule[] getOutputMolecules(boolean deleteAfterReturn) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Molecule getOutputMolecule(int index, boolean deleteAfterReturn) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * The strict comparison keeps the first of equally long rings: for SSSR ring sizes [6, 5, 6],
     * index 0 is chosen. No rings gives an empty result molecule.
     */
    private static class LargestRingOperation implements Operation {

        public boolean isApplicable() {
            return true;
        }

        public void apply(OperationHost host) throws PluginException {
            Molecule mol = host.getResultMolecule();
            int[][] rings = mol.getSSSR();
            int index = -1;
            int len = -1;
            if (rings == null || rings.length == 0) {
                host.setResultMolecule(new Molecule());
                return;
            }
            for (int i = 0; i < rings.length; i++) {
                if (rings[i].length > len) {
                    len = rings[i].length;
                    index = i;
                }
            }
            // extract the largest ring
            Molecule frag = extractFragment(mol, new int[][] { rings[index] });
            host.setResultMolecule(frag);
        }
    }

    /**
     * Ring systems are ranked by atom count, so a fused pair of rings with 10 atoms beats a single
     * 6-atom ring. Ties go to the earliest system.
     */
    private static class LargestRingSystemOperation implements Operation {

        public boolean isApplicable() {
            return true;
        }

        public void apply(OperationHost host) throws PluginException {
            Molecule mol = host.getResultMolecule();
            int[][] rings = findRingSystems(mol);
            int index = -1;
            int len = -1;
            if (rings == null || rings.length == 0) {
                host.setResultMolecule(new Molecule());
                return;
            }
            for (int i = 0; i < rings.length; i++) {
                if (rings[i].length > len) {
                    len = rings[i].length;
                    index = i;
                }
            }
            // extract the largest fused ring system
            Molecule frag = extractFragment(mol, new int[][] { rings[index] });
            host.setResultMolecule(frag);
        }
    }

    /**
     * Each ring system becomes its own disconnected part of one output molecule, because
     * extractFragment makes fresh atoms for every set.
     */
    private static class AllRingSystemOperation implements Operation {

        public boolean isApplicable() {
            return true;
        }

        public void apply(OperationHost host) throws PluginException {
            Molecule mol = host.getResultMolecule();
            // ring systems are disjoint
            int[][] ringSystems = findRingSystems(mol);
            Molecule frag = extractFragment(mol, ringSystems);
            host.setResultMolecule(frag);
            return;
        }
    }

    /**
     * Each CSSR ring is copied separately, so atoms shared between rings appear once per ring in
     * the output.
     */
    private static class CSSROperation implements Operation {

        public boolean isApplicable() {
            return true;
        }

        public void apply(OperationHost host) throws PluginException {
            Molecule mol = host.getResultMolecule();
            Molecule frag = extractFragment(mol, mol.getCSSR());
            host.setResultMolecule(frag);
        }
    }

    /**
     * Rings are copied one by one with fresh atoms, so two fused six-membered rings that share two
     * atoms come out as two separate 6-atom rings, 12 atoms in total.
     */
    private static class SSSROperation implements Operation {

        public boolean isApplicable() {
            return true;
        }

        public void apply(OperationHost host) throws PluginException {
            Molecule mol = host.getResultMolecule();
            Molecule frag = extractFragment(mol, mol.getSSSR());
            host.setResultMolecule(frag);
        }
    }

    /**
     * The strict comparison keeps the first of equally large fragments: for sizes 3, 7, 7, index 1
     * wins. With no fragments, or only empty ones, the index stays -1 and an empty molecule is
     * stored.
     */
    private static class KeepLargestFragmentOperation implements Operation {

        public boolean isApplicable() {
            return true;
        }

        public void apply(OperationHost host) throws PluginException {
            Molecule mol = host.getResultMolecule();
            Molecule[] frag = mol.convertToFrags();
            int index = -1;
            int atomCount = 0;

            for (int i = 0; i < frag.length; i++) {
                int n = frag[i].getAtomCount();
                if (n > atomCount) {
                    atomCount = n;
                    index = i;
                }
            }
            if (index == -1) {
                host.setResultMolecule(new Molecule());
                return;
            }
            host.setResultMolecule(frag[index]);
            return;
        }
    }

    /**
     * Calls hydrogenize on the stored molecule with the flag given at construction. It does not
     * replace the molecule.
     */
    private static class HydrogenizeOperation implements Operation {

        private boolean explicitHydrogens = false;

        public HydrogenizeOperation(boolean explicit) {
            explicitHydrogens = explicit;
        }

        public boolean isApplicable() {
            return true;
        }

        public void apply(OperationHost host) throws PluginException {
            Molecule mol = host.getResultMolecule();
            mol.hydrogenize(explicitHydrogens);
        }
    }

    /**
     * Resets every atom to atomic number 6 and every bond to single, with all flags cleared, so
     * that only the connectivity remains for later steps and comparisons.
     */
    private static class PruneTypesOperation implements Operation {

        public boolean isApplicable() {
            return true;
        }

        public static void resetTypes(Molecule mol) {
            MolAtom a;
            MolBond b;
            for (int i = 0; i < mol.getAtomCount(); i++) {
                a = mol.getAtom(i);
                // every atom becomes carbon
                a.setAtno(6);
                a.setFlags(0);
            }
            for (int i = 0; i < mol.getBondCount(); i++) {
                b = mol.getBond(i);
                b.setFlags(0);
                b.setType(MolBond.SINGLE);
            }
        }

        /**
         * Edits the stored molecule in place instead of calling setResultMolecule.
         */
        public void apply(OperationHost host) throws PluginException {
            Molecule mol = host.getResultMolecule();
            resetTypes(mol);
        }
    }

    /**
     * Repeatedly deletes atoms with exactly one bond, and also atoms with no bond when
     * keepSingleAtom is false, until none are left. Rings and the chains joining them survive.
     */
    private static class BemisMurckoOperation implements Operation {

        boolean keepSingleAtom = false;

        public BemisMurckoOperation(boolean keepSingleAtom) {
            this.keepSingleAtom = keepSingleAtom;
        }

        public boolean isApplicable() {
            return true;
        }

        /**
         * The scan stops after each removal and restarts from index 0, because removeNode changes
         * the atom indices. For an acyclic two-atom chain, the first atom goes first and the
         * second is left with no bonds. With keepSingleAtom true that single atom is the result;
         * otherwise the molecule ends up empty.
         */
        public void apply(OperationHost host) throws PluginException {
            Molecule mol = host.getResultMolecule();
            boolean change = true;
            while (change) {
                change = false;
                for (int i = 0; !change && i < mol.getAtomCount(); i++) {
                    int deg = mol.getAtom(i).getBondCount();
                    if (deg == 1) {
                        mol.removeNode(i);
                        change = true;
                    } else if (!keepSingleAtom && deg == 0) {
                        mol.removeNode(i);
                        change = true;
                    }
                }
            }
        }
    }

    private static class MCSOperation implements Operation {

        public boolean isApplicable() {
            return true;
        }

        /**
         * Fewer than two fragments throws here as well. Every pair i<j is searched, so 3 fragments
         * give the pairs (0,1), (0,2) and (1,2), and each hit's atoms and bonds are added to the
         * same result. Overlapping hits therefore appear as repeated disconnected copies.
         */
        public void apply(OperationHost host) throws PluginException {
            Molecule mol = host.getResultMolecule();
            Molecule[] frag = mol.convertToFrags();
            if (frag.length == 0 || frag.length == 1) {
                throw new PluginException("MCS needs two fragments");
            }
            Molecule result = new Molecule();
            SSS ss = new SSS();
            ss.setMCSMode(true);
            Molecule mcs;
            // for more than 2 molecules this works but the result is dependent
            // of the order
            for (int i = 0; i < frag.length - 1; i++) {
                // The query stays fixed while the inner loop moves through all later fragments as
                // targets.
                ss.setQuery(frag[i]);
                for (int j = i + 1; j < frag.length; j++) {
                    ss.setTarget(frag[j]);
                    if (ss.findFirst()) {
                        mcs = ss.getResultAsMolecule();
                        // add atoms to the result
                        for (int k = 0; k < mcs.getAtomCount(); k++) {
                            result.add(mcs.getAtom(k));
                        }
                        // add bonds to the result
                        for (int k = 0; k < mcs.getBondCount(); k++) {
                            result.add(mcs.getBond(k));
                        }
                    }
                }
            }
            // The result is cleaned only when the input had 2D or 3D coordinates; a 0D input is
            // left as it is.
            if (mol.getDim() == 2 || mol.getDim() == 3) {
                result.clean(2, "");
            }
            host.setResultMolecule(result);
        }
    }

    private static class RemoveEQOperation implements Operation {

        public boolean isApplicable() {
            return true;
        }

        /**
         * Each surviving fragment is used as a query against later fragments. A later fragment
         * with the same atom and bond counts that gets a substructure hit is set to null, so only
         * the first of each group stays. For fragments [A, B, A2] where A2 matches A, the result
         * holds A and B.
         */
        public void apply(OperationHost host) throws PluginException {
            Molecule mol = host.getResultMolecule();
            Molecule[] frag = mol.convertToFrags();
            Molecule result = new Molecule();
            SSS ss = new SSS();
            ss.setSSSMode(true);
            for (int i = 0; i < frag.length - 1; i++) {
                if (frag[i] != null) {
                    ss.setQuery(frag[i]);
                    for (int j = i + 1; j < frag.length; j++) {
                        // Comparing the counts first skips the search for fragments that cannot be
                        // equal in size. Fragments already set to null are skipped as both query
                        // and target.
                        if (frag[j] != null && (frag[i].getAtomCount() == frag[j].getAtomCount()) && (frag[i].getBondCount() == frag[j].getBondCount())) {
                            ss.setTarget(frag[j]);
                            if (ss.findFirst()) {
                                frag[j] = null;
                            }
                        }
                    }
                }
            }
            // add the remaining fragments to the result
            for (int i = 0; i < frag.length; i++) {
                if (frag[i] != null) {
                    for (int j = 0; j < frag[i].getAtomCount(); j++) {
                        result.add(frag[i].getAtom(j));
                    }
                    for (int j = 0; j < frag[i].getBondCount(); j++) {
                        result.add(frag[i].getBond(j));
                    }
                }
            }
            if (mol.getDim() == 2 || mol.getDim() == 3) {
                result.clean(2, "");
            }
            host.setResultMolecule(result);
        }
    }

    /**
     * Finds ring systems of a Molecule.
     * 
     * @param mol
     *            The Molecule
     * @return ring systems of the given Molecule
     */
    private static int[][] findRingSystems(Molecule mol) {
        Vector systems = new Vector();
        BitSet atoms;
        BitSet visitedRings = new BitSet();
        boolean con = true;
        int[][] rings = mol.getSSSR();
        // for each system
        while (con) {
            // The outer loop ends once a pass finds no unvisited ring to start from.
            con = false;
            atoms = new BitSet();
            // get first unvisited ring
            for (int i = 0; i < rings.length; i++) {
                if (visitedRings.get(i)) {
                    continue;
                }
                visitedRings.set(i);
                for (int j = 0; j < rings[i].length; j++) {
                    atoms.set(rings[i][j]);
                }
                con = true;
                break;
            }
            // add all rings that connect to the current system
            boolean ext = true;
            // After each absorbed ring the scan restarts from ring 0, so rings that connect only
            // through a newly added ring are still found.
            while (ext) {
                ext = false;
                for (int i = 0; i < rings.length; i++) {
                    if (visitedRings.get(i)) {
                        continue;
                    }
                    ext = false;
                    for (int j = 0; j < rings[i].length; j++) {
                        if (atoms.get(rings[i][j])) {
                            ext = true;
                            break;
                        }
                    }
                    if (ext) {
                        visitedRings.set(i);
                        for (int j = 0; j < rings[i].length; j++) {
                            atoms.set(rings[i][j]);
                        }
                        break;
                    }
                }
            }
            systems.add(U.collectSets(atoms));
        }
        int[][] result = new int[systems.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = (int[]) systems.get(i);
        }
        return result;
    }

    /**
     * Creates a new Molecule with the given atoms and their mutual bonds of the
     * current Molecule.
     * 
     * @param mol
     *            The Molecule
     * @param atomSets
     *            the sets of atoms
     * @return a new Molecule with the given atoms and their mutual bonds of the
     *         current Molecule
     */
    private static Molecule extractFragment(Molecule mol, int[][] atomSets) {
        Molecule fragment = new Molecule();
        int[][] ctab = mol.getCtab();
        int[][] btab = mol.getBtab();
        for (int frag = 0; frag < atomSets.length; frag++) {
            int[] frg = atomSets[frag];
            // atln maps a position in the set to the index of the copied atom in the new fragment;
            // the bond loop uses it to find both ends.
            int[] atln = new int[frg.length];
            // add the atoms
            for (int i = 0; i < frg.length; i++) {
                MolAtom a0 = mol.getAtom(frg[i]);
                MolAtom a = new MolAtom(a0.getAtno());
                if (mol.getDim() == 2) {
                    a.setXY(a0.getX(), a0.getY());
                } else if (mol.getDim() == 3) {
                    a.setXYZ(a0.getX(), a0.getY(), a0.getZ());
                }
                fragment.add(a);
                atln[i] = fragment.indexOf(a);
            }
            // add the bonds
            for (int i = 0; i < frg.length; i++) {
                int atn = frg[i];
                int atni = atln[i];
                // Neighbours come from the connection table. Each pair is handled only once, from
                // its higher-index atom, because larger neighbours are skipped.
                for (int j = 0; j < ctab[atn].length; j++) {
                    int atnj = ctab[atn][j];
                    // add each bond only once
                    if (atnj > atn) {
                        continue;
                    }
                    // A neighbour outside the current set is not found by U.indexOf and gets no
                    // bond. A neighbour inside it gets a bond that copies the source bond type,
                    // looked up through btab.
                    int id = U.indexOf(frg, atnj);
                    if (id >= 0) {
                        int atlnj = atln[id];
                        MolBond b0 = mol.getBond(btab[atn][atnj]);
                        MolBond b = new MolBond(fragment.getAtom(atni), fragment.getAtom(atlnj), b0.getType());
                        fragment.add(b);
                    }
                }
            }
        }
        // The source dimension is copied, and the fragment is cleaned only when it has
        // coordinates; 0D output is left as built.
        fragment.setDim(mol.getDim());
        if (mol.getDim() != 0) {
            fragment.clean(2, null);
        }
        return fragment;
    }
}
