/*
 * Stand-in for the molecule class of the maker's structure library, which can't be had:
 * the members that the plugin, SSS and ElementalAnalyser call. Rings, 2D coordinates and
 * SMILES/molfile/SD text are handed on to the Chemistry Development Kit (CDK), and
 * fromCdk is the one place where a CDK structure becomes a Molecule.
 */
package beldetia.struc;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.MinimumCycleBasis;
import org.openscience.cdk.graph.RelevantCycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.io.IChemObjectWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Molecule {

    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<MolBond> bonds = new ArrayList<MolBond>();
    private int dim = 0;
    /** Neighbour and bond tables, built on demand and dropped on every change. */
    private int[][] ctab = null;
    private int[][] btab = null;

    public Molecule() {
    }

    /** The parent and the counts are only capacity hints here. */
    public Molecule(Molecule parent, int atomCount, int bondCount) {
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int indexOf(MolAtom atom) {
        return atoms.indexOf(atom);
    }

    public void add(MolAtom atom) {
        atoms.add(atom);
        ctab = btab = null;
    }

    /** Adds a bond, also one taken from another molecule, registering it once on its atoms. */
    public void add(MolBond bond) {
        bonds.add(bond);
        for (MolAtom a : new MolAtom[] { bond.getAtom1(), bond.getAtom2() }) {
            if (!a.bonds.contains(bond)) {
                a.bonds.add(bond);
            }
        }
        ctab = btab = null;
    }

    /** Removes the atom and its bonds, also from its neighbours. */
    public void removeNode(int i) {
        MolAtom atom = atoms.remove(i);
        for (MolBond b : atom.bonds) {
            bonds.remove(b);
            (b.getAtom1() == atom ? b.getAtom2() : b.getAtom1()).bonds.remove(b);
        }
        atom.bonds.clear();
        ctab = btab = null;
    }

    /** ctab[i]: the neighbours of atom i, each once. */
    public int[][] getCtab() {
        if (ctab == null) {
            Map<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
            for (int i = 0; i < atoms.size(); i++) {
                index.put(atoms.get(i), i);
            }
            int n = atoms.size();
            int[] degree = new int[n];
            int[][] bt = new int[n][n];
            for (int[] row : bt) {
                Arrays.fill(row, -1);
            }
            for (int k = 0; k < bonds.size(); k++) {
                int i = index.get(bonds.get(k).getAtom1());
                int j = index.get(bonds.get(k).getAtom2());
                if (bt[i][j] == -1) {
                    degree[i]++;
                    degree[j]++;
                }
                bt[i][j] = bt[j][i] = k;
            }
            int[][] ct = new int[n][];
            for (int i = 0; i < n; i++) {
                ct[i] = new int[degree[i]];
                for (int j = 0, d = 0; j < n; j++) {
                    if (bt[i][j] != -1) {
                        ct[i][d++] = j;
                    }
                }
            }
            ctab = ct;
            btab = bt;
        }
        return ctab;
    }

    /** btab[i][j]: the index of the bond between atoms i and j, or -1. */
    public int[][] getBtab() {
        getCtab();
        return btab;
    }

    /** The smallest set of smallest rings, as atom index lists. */
    public int[][] getSSSR() {
        return rings(new MinimumCycleBasis(getCtab()).paths());
    }

    /** The complete set of smallest rings (the relevant cycles), as atom index lists. */
    public int[][] getCSSR() {
        return rings(new RelevantCycles(getCtab()).paths());
    }

    private static int[][] rings(int[][] closedPaths) {
        int[][] rings = new int[closedPaths.length][];
        for (int i = 0; i < rings.length; i++) {
            rings[i] = Arrays.copyOf(closedPaths[i], closedPaths[i].length - 1);
        }
        return rings;
    }

    /** fragIds[i]: the connected component of atom i, numbered in order of their first atom. */
    private int[] fragIds() {
        int[][] ct = getCtab();
        int[] ids = new int[ct.length];
        Arrays.fill(ids, -1);
        int count = 0;
        int[] stack = new int[ct.length];
        for (int s = 0; s < ct.length; s++) {
            if (ids[s] != -1) {
                continue;
            }
            int top = 0;
            stack[top++] = s;
            ids[s] = count;
            while (top > 0) {
                for (int nb : ct[stack[--top]]) {
                    if (ids[nb] == -1) {
                        ids[nb] = count;
                        stack[top++] = nb;
                    }
                }
            }
            count++;
        }
        return ids;
    }

    public int getFragCount() {
        int count = 0;
        for (int id : fragIds()) {
            count = Math.max(count, id + 1);
        }
        return count;
    }

    /** The connected components, sharing this molecule's atoms and bonds. */
    public Molecule[] convertToFrags() {
        int[] ids = fragIds();
        Molecule[] frags = new Molecule[getFragCount()];
        for (int f = 0; f < frags.length; f++) {
            frags[f] = new Molecule();
            frags[f].dim = dim;
        }
        for (int i = 0; i < ids.length; i++) {
            frags[ids[i]].add(atoms.get(i));
        }
        for (MolBond b : bonds) {
            frags[ids[indexOf(b.getAtom1())]].add(b);
        }
        return frags;
    }

    /** true: implicit hydrogens become explicit atoms; false: hydrogen atoms on another atom are removed. */
    public void hydrogenize(boolean add) {
        if (add) {
            for (MolAtom a : new ArrayList<MolAtom>(atoms)) {
                for (int k = a.getImplicitHcount(); k > 0; k--) {
                    MolAtom h = new MolAtom(1);
                    h.setXYZ(a.getX() + Math.cos(k), a.getY() + Math.sin(k), a.getZ());
                    add(h);
                    add(new MolBond(a, h, MolBond.SINGLE));
                }
            }
        } else {
            for (int i = atoms.size() - 1; i >= 0; i--) {
                if (atoms.get(i).getAtno() == 1 && atoms.get(i).getBondCount() > 0) {
                    removeNode(i);
                }
            }
        }
    }

    /** This stand-in holds no S-groups. */
    public void ungroupSgroups() {
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /** Computes 2D coordinates; the options are not used. */
    public void clean(int dim, String options) {
        if (!atoms.isEmpty()) {
            IAtomContainer c = toCdk();
            try {
                new StructureDiagramGenerator().generateCoordinates(c);
            } catch (CDKException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            for (int i = 0; i < atoms.size(); i++) {
                Point2d p = c.getAtom(i).getPoint2d();
                atoms.get(i).setXYZ(p.x, p.y, 0);
            }
        }
        this.dim = 2;
    }

    /** The molecule as "smiles" (":u" unique), "mol" or "sdf" text. */
    public String toFormat(String format) {
        IAtomContainer c = toCdk();
        try {
            if (format.startsWith("smiles")) {
                return new SmilesGenerator(format.endsWith(":u") ? SmiFlavor.Unique : SmiFlavor.Default).create(c);
            }
            StringWriter out = new StringWriter();
            IChemObjectWriter writer;
            if (format.equals("mol")) {
                writer = new MDLV2000Writer(out);
            } else if (format.equals("sdf")) {
                writer = new SDFWriter(out);
            } else {
                throw new IllegalArgumentException("Unknown format: " + format);
            }
            writer.write(c);
            writer.close();
            return out.toString();
        } catch (CDKException | IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return toFormat("smiles");
    }

    private IAtomContainer toCdk() {
        IAtomContainer c = SilentChemObjectBuilder.getInstance().newAtomContainer();
        for (MolAtom a : atoms) {
            // query atoms (110 and above) become "*"
            IAtom ca = c.newAtom(a.getAtno() < 110 ? a.getAtno() : 0, a.getImplicitHcount());
            ca.setFormalCharge(a.getCharge());
            if (a.getMassno() != 0) {
                ca.setMassNumber(a.getMassno());
            }
            if (dim == 2) {
                ca.setPoint2d(new Point2d(a.getX(), a.getY()));
            } else if (dim == 3) {
                ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
            }
        }
        int[][] ct = getCtab();
        for (int i = 0; i < ct.length; i++) {
            for (int j : ct[i]) {
                if (j < i) {
                    int type = bonds.get(btab[i][j]).getType();
                    c.newBond(c.getAtom(i), c.getAtom(j), IBond.Order.values()[type - 1]);
                }
            }
        }
        return c;
    }

    /** Converts a CDK structure, aromatic bonds in Kekulé form; atoms of no element become the any atom 112. */
    public static Molecule fromCdk(IAtomContainer c) throws CDKException {
        for (IAtom ca : c.atoms()) {
            if (ca.getImplicitHydrogenCount() == null) {
                ca.setImplicitHydrogenCount(0);
            }
        }
        Kekulization.kekulize(c);
        Molecule mol = new Molecule();
        for (IAtom ca : c.atoms()) {
            Integer atno = ca.getAtomicNumber();
            MolAtom a = new MolAtom(atno == null || atno == 0 ? 112 : atno);
            int charge = ca.getFormalCharge() == null ? 0 : ca.getFormalCharge();
            int massno = ca.getMassNumber() == null ? 0 : ca.getMassNumber();
            a.setFlags((charge & 0xff) | (massno << 8));
            if (ca.getPoint3d() != null) {
                a.setXYZ(ca.getPoint3d().x, ca.getPoint3d().y, ca.getPoint3d().z);
                mol.dim = 3;
            } else if (ca.getPoint2d() != null) {
                a.setXY(ca.getPoint2d().x, ca.getPoint2d().y);
                mol.dim = 2;
            }
            mol.add(a);
        }
        for (IBond cb : c.bonds()) {
            mol.add(new MolBond(mol.getAtom(c.indexOf(cb.getBegin())), mol.getAtom(c.indexOf(cb.getEnd())),
                    cb.getOrder().numeric()));
        }
        return mol;
    }
}
