package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Counts the atoms of the elements in the formula of a molecule.
 */
public class ElementalAnalyser {

    private Molecule molecule = null;

    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    /**
     * Returns the count of an element in the formula;
     * hydrogen counts both explicit and implicit hydrogens.
     *
     * @param atno the atomic number
     * @return the count of the element
     */
    public int atomCount(int atno) {
        int n = 0;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom a = molecule.getAtom(i);
            n += a.getAtno() == atno ? 1 : 0;
            n += atno == 1 ? a.getImplicitHcount() : 0;
        }
        return n;
    }
}
