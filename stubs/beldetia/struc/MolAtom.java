/*
 * Stand-in for the atom class of the maker's structure library, which can't be had:
 * the members that the plugin, SSS and ElementalAnalyser call. The flags hold the
 * charge (low byte, signed) and the mass number (above it), so setFlags(0) leaves a
 * plain neutral atom. Implicit hydrogens follow from the element, the charge and the
 * current bonds, so they stay right when bonds are added or removed.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class MolAtom {

    private int atno;
    private int flags;
    private double x, y, z;
    final List<MolBond> bonds = new ArrayList<MolBond>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getCharge() {
        return (byte) flags;
    }

    public int getMassno() {
        return flags >>> 8;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /** The elements of an atom list query atom; this stand-in sets none. */
    public int[] getList() {
        return new int[0];
    }

    /** A query property as a number; this stand-in sets none. */
    public int getQPropAsInt(String name) {
        return -1;
    }

    /** 3 with single bonds only, 2 with one double bond, 1 with a triple or two double bonds. */
    public int getHybridizationState() {
        int doubles = 0;
        for (MolBond b : bonds) {
            if (b.getType() == 3) {
                return 1;
            }
            doubles += b.getType() == 2 ? 1 : 0;
        }
        return doubles == 0 ? 3 : doubles == 1 ? 2 : 1;
    }

    /**
     * The lowest standard valence that the bonds reach, less the bond orders;
     * a charged atom takes the valences of the element with as many electrons.
     */
    public int getImplicitHcount() {
        int[] valences;
        switch (atno - getCharge()) {
            case 5: valences = new int[] { 3 }; break;
            case 6: valences = new int[] { 4 }; break;
            case 7: case 15: valences = new int[] { 3, 5 }; break;
            case 8: valences = new int[] { 2 }; break;
            case 16: valences = new int[] { 2, 4, 6 }; break;
            case 9: case 17: case 35: case 53: valences = new int[] { 1 }; break;
            default: return 0;
        }
        int sum = 0;
        for (MolBond b : bonds) {
            sum += b.getType();
        }
        for (int v : valences) {
            if (v >= sum) {
                return v - sum;
            }
        }
        return 0;
    }

    public int getExplicitHcount() {
        int n = 0;
        for (MolBond b : bonds) {
            n += (b.getAtom1() == this ? b.getAtom2() : b.getAtom1()).getAtno() == 1 ? 1 : 0;
        }
        return n;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setXYZ(double x, double y, double z) {
        setXY(x, y);
        this.z = z;
    }
}
