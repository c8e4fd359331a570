/*
 * Stand-in for the bond class of the maker's structure library, which can't be had:
 * the members that the plugin and SSS call. The low four bits of the flags hold the
 * bond type (1 single, 2 double, 3 triple).
 */
package beldetia.struc;

public class MolBond {

    public static final int SINGLE = 1;

    private final MolAtom atom1;
    private final MolAtom atom2;
    private int flags;

    public MolBond(MolAtom atom1, MolAtom atom2, int type) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.flags = type & 0xf;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getType() {
        return flags & 0xf;
    }

    public void setType(int type) {
        flags = (flags & ~0xf) | (type & 0xf);
    }
}
