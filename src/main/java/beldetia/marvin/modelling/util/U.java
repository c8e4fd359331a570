/*
 * Static helpers for int and double arrays and BitSets: copying, cloning, set algebra, searching,
 * counting, min/max and comma-separated text. Methods share no state, and most return new arrays
 * rather than changing their inputs; fill, change, replaceAll, set and copyTo are the ones that
 * write into arguments. Set-style operations (and, or, remove, collectSets) go through a BitSet,
 * so their results come back sorted ascending with no duplicates. The many sel* and toString
 * methods turn index lists into text, returning null for null or empty input where they check for
 * it.
 */
package beldetia.marvin.modelling.util;

import beldetia.marvin.modelling.TextUtils;

import java.util.BitSet;

public class U {

    /**
     * Keeps the text after the last '$' or '.', so a nested class "a.b.Outer$Inner" gives "Inner"
     * and an anonymous class "a.b.Outer$1" gives "1"; a name with neither character is returned
     * whole.
     */
    public static String calcClassShortName(Object o) {
    	final String className = o.getClass().getName();
    	int lastPointIndex = Math.max(className.lastIndexOf('$'), className.lastIndexOf('.'));
        if(lastPointIndex >= 0) {
        	return className.substring(lastPointIndex+1);
        }
        return className;
    }

    public static void fill(int[] x, int value) {
        for (int i = 0; i < x.length; i++) x[i] = value;
    }

    /**
     * Rewrites in place every entry equal to from; for example {1,2,1} with from 1 and to 9
     * becomes {9,2,9}.
     */
    public static void change(int[] x, int from, int to) {
        for (int i = 0; i < x.length; i++) {
            if (x[i] == from) x[i] = to;
        }
    }

    /**
     * Both arrays null is a no-op; otherwise the lengths must match or IndexOutOfBoundsException
     * is thrown before anything is copied.
     */
    public static void copyTo(int[] to, int[] from) {
        if (to==null && from==null) return;
        if (to.length != from.length) throw new IndexOutOfBoundsException();
        for (int i = 0; i < from.length; i++) to[i] = from[i];
    }

    public static void copyTo(double[] to, double[] from) {
        if (to == null && from == null) return;
        if (to.length != from.length)  throw new IndexOutOfBoundsException("Incorrect dimension");
        for (int i = 0; i < from.length; i++) to[i] = from[i];
    }

   public static void copyTo(double[][]to, double[][]from){
       copyTo(to, from, null);
   }

   /**
    * The filter maps source row i to target row filter[i]; with filter {2,0}, from[0] goes to
    * to[2] and from[1] to to[0]. The outer lengths must match even when a filter is given, and
    * each row pair must have equal lengths or the inner copyTo throws.
    */
   public static void copyTo(double[][]to, double[][]from, int[] filter){
        if (from == null && to == null && filter == null) return;
        if (from.length != to.length)  throw new IndexOutOfBoundsException("Incorrect parameter length");
        int iLen = filter == null ? to.length : filter.length;
        for (int i = 0; i < iLen; i++){
            int j = filter == null ? i : filter[i];
            copyTo(to[j], from[i]);
        }
   }


    /**
     * Copies only the rows that both arrays have, e.g. 3 source rows into 5 target rows fills rows
     * 0 to 2 and leaves 3 and 4 untouched; each copied row pair must match in length.
     */
    public static void copyToFirstItems(double[][] to, double[][] from){
        int iLen = Math.min(to.length, from.length);
        for (int i = 0; i < iLen; i++){
            if (to[i].length != from[i].length)  throw new IndexOutOfBoundsException("Incorrect parameter length");
            copyTo(to[i], from[i]);
        }
    }


    /**
     * Walks every bit up to size(), the set's capacity, so unset high bits are scanned too; a null
     * set counts as zero.
     */
    public static int cardinality(BitSet set){
        if (set == null) return 0;

        int c = 0;
        for (int i = 0; i < set.size(); i++) if (set.get(i)) c++;
        return c;
    }

    /**
     * The result is sized from cardinality first, then filled in ascending bit order up to
     * length(), the index after the highest set bit.
     */
    public static int[] getSetBits(BitSet set) {
       int[] result = new int[cardinality(set)];

       int k = 0;
       for (int i = 0; i < set.length(); i++) {
           if (set.get(i)) result[k++] = i;
       }

       return result;
    }

    /**
     * Steps upward from start until a clear bit is found; BitSet.get returns false past the last
     * set bit, so the loop always stops.
     */
    public static int firstClearBit(BitSet set, int start) {
        int result = start;
        while (set.get(result)) result++;
        return result;
    }

    public static int firstClearBit(BitSet set) {
        return firstClearBit(set,0);
    }


    public static void replaceAll(int[] x, int oldValue, int newValue) {
        for (int i = 0; i < x.length; i++) if (x[i] == oldValue) x[i] = newValue;
    }


    /**
     * Both inputs become BitSets, so the intersection comes back sorted and without duplicates,
     * e.g. {3,1,3} and {1,3,5} give {1,3}; a null on either side gives null. Negative values make
     * BitSet.set throw.
     */
    public static int[] and(int[] u1, int[] u2) {
        if (u1 == null || u2 == null) return null;
        BitSet b1 = genBitSet(u1);
        b1.and(genBitSet(u2));
        return collectSets(b1);
    }

    /**
     * The union comes back sorted and deduplicated, e.g. {4,1} and {1,2} give {1,2,4}.
     */
    public static int[] or(int[] x, int[] y) {
        if (x == null || y == null) return null;
        BitSet b = genBitSet(x);
        b.or(genBitSet(y));
        return collectSets(b);
    }

    public static BitSet genBitSet(int[] array) {
        if (array == null) return null;

        // The array length is only a capacity hint; each value is used as a bit index, so a value
        // of 100 still grows the set.
        BitSet result = new BitSet(array.length);
        for (int i = 0; i < array.length; i++) result.set(array[i]);

        return result;
    }

    /**
     * A null index array yields false, while an empty one yields true because no index fails.
     */
    public static boolean isAllSet(BitSet set, int[] indices) {
        if (indices == null) return false;
        for (int i = 0; i < indices.length; i++) {
            if (!set.get(indices[i]) ) return false;
        }
        return true;
    }

    public static boolean isAnySet(BitSet set, int[] indices) {
        if (indices == null) return false;
        for (int i = 0; i < indices.length; i++) {
            if (set.get(indices[i]) ) return true;
        }
        return false;
    }


    public static void set(BitSet set, int[] indices) {
        if (indices == null) return;
        for (int i = 0; i < indices.length; i++) set.set(indices[i]);
    }

    /**
     * Bits are read in ascending order, so the result is sorted; an empty set gives a zero-length
     * array and a null set gives null.
     */
    public static int[] collectSets(BitSet data) {
        if (data == null) return null;

        int[] result = new int[cardinality(data)];
        int   k = 0;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i)) result[k++] = i;
        }
        return result;
    }


    public static int[] clone(int[] data) {
        if (data == null) return null;
        return data.clone();
    }

    /**
     * Each row is cloned separately, so changing a row of the result does not touch the input;
     * null rows stay null.
     */
    public static int[][] clone(int[][] data) {
        if (data == null) return null;

        int[][] result = new int[data.length][];
        for (int i = 0; i < result.length; i++) result[i] = clone(data[i]);
        return result;
    }

    /**
     * Groups consecutive triples into rows, e.g. six values become two rows of three; a length
     * that is not a multiple of three throws UnsupportedOperationException.
     */
    public static double[][] splitTo3D(double[] data){
        if (data.length % 3 != 0) throw new UnsupportedOperationException();

        double[][] result = new double[data.length / 3][3];
        int k = 0;
        for (int i = 0; i < result.length; i++){
            for (int j = 0; j < 3; j++)
                result[i][j] = data[k++];
        }

        return result;
    }

    public static double[] clone(double[] data) {
        if (data == null) return null;
        return data.clone();
    }

    public static double[][] clone(double[][] data) {
        if (data == null) return null;

        double[][] result = new double[data.length][];
        for (int i = 0; i < result.length; i++) result[i] = clone(data[i]);
        return result;
    }

    /**
     * Clones down to the innermost double arrays by going through the two-level and one-level
     * clone overloads.
     */
    public static double[][][] clone(double[][][] data) {
        if (data == null) return null;

        double[][][] result = new double[data.length][][];
        for (int i = 0; i < result.length; i++) result[i] = clone(data[i]);
        return result;
    }

    public static boolean equals(int[] x, int[] y) {
        if (x == null && y == null) return true;
        if (x == null || y == null) return false;
        if (x.length != y.length) return false;

        for (int i = 0; i < x.length; i++) {
            if (x[i] != y[i]) return false;
        }
        return true;
    }

    /**
     * True only for finite values; both infinities and NaN are rejected.
     */
    public static boolean isDoubleOK(double d) {
        return !Double.isInfinite(d) && !Double.isNaN(d);
    }

    public static boolean isDoubleOK(double[] x) {
        for (int i = 0; i < x.length; i++) if (!isDoubleOK(x[i])) return false;
        return true;
    }

    public static boolean isDoubleOK(double[][] x) {
        for (int i = 0; i < x.length; i++) {
            for (int k = 0; k < x[i].length; k++) {
                if (!isDoubleOK(x[i][k])) return false;
            }
        }
        return true;
    }

    public static boolean equals(int[][] x, int[][] y) {
        if (x == null && y == null) return true;
        if (x == null || y == null) return false;
        if (x.length != y.length) return false;

        for (int i = 0; i < x.length; i++) {
            if (!equals(x[i], y[i])) return false;
        }
        return true;
    }

    public static boolean contains(final int[] values, final int k) {
        if (values == null) return false;

        for (int i = 0; i < values.length; i++) {
            if (values[i] == k) return true;
        }
        return false;
    }

    /**
     * Only the first valueCount entries are searched, so a partly filled buffer can be used;
     * valueCount must not exceed the array length.
     */
    public static boolean contains(final int[] values, final int valueCount, final int value) {
        if (values == null) return false;

        for (int i = 0; i < valueCount; i++) {
            if (values[i] == value) return true;
        }
        return false;
    }

    /**
     * Result codes of compare, describing how a2's elements relate to a1.
     */
    public static final int COMPARE_DIFFERENT = 1;
    public static final int COMPARE_HASCOMMON = 2;
    public static final int COMPARE_EQUALS    = 3;
    public static final int COMPARE_A1_HOLDS_A2 = 4;

    /**
     * Each a2 element is looked up in a1; the loop stops once one element was found and another
     * was missing, since the answer must then be HASCOMMON. For example, a1 {1,2,3} and a2 {2,3}
     * give A1_HOLDS_A2, a1 {1,2} and a2 {2,5} give HASCOMMON, and an empty a2 gives DIFFERENT
     * because no element was found. EQUALS is chosen when every a2 element is in a1 and both
     * lengths match.
     */
    public static int compare(final int[] a1, final int[] a2) {
        boolean all = true;
        boolean one = false;

        for (int i = 0; i < a2.length; i++) {
            if (contains(a1, a2[i])) one = true;
            else                     all = false;
            if (all == false && one == true) break;
        }


        if (one == false) return COMPARE_DIFFERENT;
        if (all == true) return a1.length == a2.length ? COMPARE_EQUALS : COMPARE_A1_HOLDS_A2;
        return COMPARE_HASCOMMON;
    }

    /**
     * Lists the set bits in ascending order, comma separated, or null when none are set.
     */
    public static String sel(BitSet set) {
        return sel(collectSets(set));
    }

    public static int indexOf(int[] array, int k) {
        for (int i = 0; i < array.length; i++) if (array[i] == k) return i;
        return -1;
    }

    /**
     * Compares each element with all earlier ones, so it reports whether the array holds any
     * duplicate value; fewer than two elements cannot.
     */
    public static boolean hasCommon(final int[] a) {
        if (a == null || a.length < 2) return false;

        for (int i = 1; i < a.length; i++) {
            for (int k = 0; k < i; k++) if (a[i] == a[k]) return true;
        }
        return false;
    }

    public static boolean hasCommon(final BitSet set, final int[] a) {
        for (int i = 0; i < a.length; i++) if (set.get(a[i])) return true;
        return false;
    }

    public static boolean containsAllFromA(final BitSet set, final int[] a) {
        for (int i = 0; i < a.length; i++) if (!set.get(a[i])) return false;
        return true;
    }

    public static boolean hasCommon(final int[] a1, final int[] a2) {
        if (a1 == null ||a2 == null) return false;

        for (int i = 0; i < a1.length; i++) {
            for (int j = 0; j < a2.length; j++) {
                if (a1[i] == a2[j]) return true;
            }
        }
        return false;
    }

    /**
     * A null array is treated as empty, giving a one-element result; the input is never modified.
     */
    public static int[] append(final int[] old, final int value) {
        if (old == null) return new int[]{value};

        int[] result = new int[old.length+1];
        for (int i = 0; i < old.length; i++) result[i] = old[i];

        result[old.length] = value;
        return result;
    }

    /**
     * Null arguments are skipped, and only all three null gives null; otherwise the parts are
     * concatenated in order.
     */
    public static int[] append(final int[] a1, final int[] a2, final int[] a3) {
        if (a1 == null && a2 == null && a3 == null) return null;

        int l = 0;
        if (a1 != null) l += a1.length;
        if (a2 != null) l += a2.length;
        if (a3 != null) l += a3.length;

        int[] result = new int[l];

        int k = 0;
        if (a1 != null) for (int i = 0; i < a1.length; i++) result[k++] = a1[i];
        if (a2 != null) for (int i = 0; i < a2.length; i++) result[k++] = a2[i];
        if (a3 != null) for (int i = 0; i < a3.length; i++) result[k++] = a3[i];

        return result;
    }

    /**
     * Values from a are only checked against old, not against each other, so old {1} and a {2,2}
     * give {1,2,2}. When one side is null a clone of the other is returned, so the result never
     * shares an array with the arguments.
     */
    public static int[] appendUnique(final int[] old, final int[] a) {
        if (old == null) return a == null ? null : a.clone();
        if (a == null)   return old.clone();

        int l = old.length;
        for (int i = 0; i < a.length; i++) {
            if (!contains(old, a[i])) l++;
        }

        final int[] result = new int[l];

        int k = 0;
        for (int i = 0; i < old.length; i++) result[k++] = old[i];
        for (int i = 0; i < a.length; i++) {
            if (!contains(old, a[i])) result[k++] = a[i];
        }
        return result;
    }

    /**
     * Returns the same array instance when the value is absent; otherwise a new array with every
     * occurrence dropped and the order kept.
     */
    public static int[] removeByValue(final int[] old, final int value) {
        if (!contains(old, value)) return old;

        int l = 0;
        for (int i = 0; i < old.length; i++) {
            if (old[i] != value) l++;
        }
        final int[] result = new int[l];
        int k = 0;
        for (int i = 0; i < old.length; i++) {
            if (old[i] != value) result[k++] = old[i];
        }
        return result;
    }


    /**
     * Unlike removeByValue, the result comes back sorted and deduplicated, because it goes through
     * a BitSet; atoms {5,2,5,7} minus {7} gives {2,5}.
     */
    public static int[] remove(int[] atoms, int[] toRemove) {
        if (atoms == null) return null;
        if (toRemove == null) return atoms.clone();

        BitSet set = new BitSet();

        for (int i = 0; i < atoms.length; i++) set.set(atoms[i]);
        for (int i = 0; i < toRemove.length; i++) set.clear(toRemove[i]);

        return collectSets(set);
    }

    /**
     * Returns a copy even when nothing is added; a null old array becomes a one-element array
     * through append.
     */
    public static int[] appendUnique(final int[] old, final int a) {
        if (!contains(old, a)) return append(old, a);
        return old.clone();
    }

    /**
     * Null arguments count as empty, so two nulls give a zero-length array instead of null.
     */
    public static int[] append(final int[] a1, final int[] a2) {
        final int[] result = new int[(a1 == null ? 0 : a1.length) + (a2 == null ? 0 : a2.length)];
        int k = 0;

        if (a1 != null) for (int i = 0; i < a1.length; i++) result[k++] = a1[i];
        if (a2 != null) for (int i = 0; i < a2.length; i++) result[k++] = a2[i];

        return result;
    }

    public static String sel(String[] key) {
        if (key == null || key.length == 0) return null;

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < key.length; i++) {
            if (i != 0) result.append(",");
            result.append(key[i]);
        }

        return result.toString();
    }

    /**
     * Builds a comma-separated list, e.g. {3,1,4} becomes "3,1,4"; null or empty input yields null
     * rather than an empty string.
     */
    public static String sel(int[] key) {
        if (key == null || key.length == 0) return null;

        String result = "";
        int    c = 0;

        if (key != null) {
            for (int i = 0; i < key.length; i++) {
                if (c > 0) result += ",";
                result += key[i];
                c++;
            }
        }
        return result;
    }

    /**
     * Each number is formatted by TextUtils.formatNumber before joining with commas.
     */
    public static String sel(double[] key) {
        if (key == null || key.length == 0) return null;

        String result = "";
        int    c = 0;

        if (key != null) {
            for (int i = 0; i < key.length; i++) {
                if (c > 0) result += ",";
                result += TextUtils.formatNumber(key[i]);
                c++;
            }
        }
        return result;
    }

    public static String[] sel(int[][] multiIndexMap) {
        if (multiIndexMap == null || multiIndexMap.length == 0) return null;
        String[] result = new String[multiIndexMap.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = sel(multiIndexMap[i]);
        }
        return result;
    }

    /**
     * Prefixes each row with its index, e.g. {{1,2},{3}} becomes "0:{1,2} 1:{3}"; an empty row
     * prints as "{null}" because sel returns null for it.
     */
    public static String toString(int[][] multiIndexMap) {
        if (multiIndexMap == null || multiIndexMap.length == 0) return null;

        String result = "";

        for (int i = 0; i < multiIndexMap.length; i++) {
            if (i != 0) result += " ";
            result += i + ":{";
            result += sel(multiIndexMap[i]);
            result += "}";
        }
        return result;
    }

    public static String toString(double[][] multiIndexMap) {
        if (multiIndexMap == null || multiIndexMap.length == 0) return null;

        String result = "";

        for (int i = 0; i < multiIndexMap.length; i++) {
            if (i != 0) result += " ";
            result += i + ":{";
            result += sel(multiIndexMap[i]);
            result += "}";
        }
        return result;
    }

    /**
     * Lists the indices, not the values, whose entry equals value: {5,3,5} with value 5 gives
     * "0,2", and no match gives an empty string.
     */
    public static String selEqual(int[] key, int value) {
        String result = "";
        int    c = 0;
        for (int i = 0; i < key.length; i++) {
            if (key[i] == value) {
                if (c > 0) result += ",";
                result += i;
                c++;
            }
        }

        return result;
    }

    /**
     * Counts the matches first to size the array, then records their indices; {5,3,5} with value 5
     * gives {0,2}.
     */
    public static int[] getEqual(int[] key, int value) {
        int l = 0;
        for (int i = 0; i < key.length; i++) {
            if (key[i] == value) l++;
        }

        int[] result = new int[l];
        int   c = 0;
        for (int i = 0; i < key.length; i++) {
            if (key[i] == value) result[c++] = i;
        }
        return result;
    }


    /**
     * atomCount only sets the initial capacity; indices at or above it are still set.
     */
    public static BitSet createSets(final int[] idx, final int atomCount) {
        BitSet result = new BitSet(atomCount);
        if (idx != null) for (int i = 0; i < idx.length; i++) result.set(idx[i]);

        return result;
    }

    /**
     * Indices whose entry differs from value, e.g. {5,3,5} with value 5 gives "1".
     */
    public static String selNonEqual(int[] key, int value) {
        String result = "";
        int c = 0;
        for (int i = 0; i < key.length; i++) {
            if (key[i] != value) {
                if (c > 0) result += ",";
                result += i;
                c++;
            }
        }

        return result;
    }

    /**
     * Indices with entry at most value, e.g. {4,1,2} with value 2 gives "1,2".
     */
    public static String selLessOrEqual(int[] key, int value) {
        String result = "";
        int    c = 0;
        for (int i = 0; i < key.length; i++) {
            if (key[i] <= value) {
                if (c > 0) result += ",";
                result += i;
                c++;
            }
        }

        return result;
    }


    public static String selTrue(boolean[] s){
        String result = "";
        int    c = 0;

        for (int i = 0; i < s.length; i++){
            if (s[i]){
                if (c > 0) result += ",";
                result += i;
                c++;
            }
        }
        return result;
    }

    /**
     * Looks each u entry up in s: u {2,0} with s {7,8,9} gives {9,7}. Every u value must be a
     * valid index into s.
     */
    public static int[] permutate(int[] u, int[] s) {
        if (u == null) return null;
        int[] result = new int[u.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = s[u[i]];
        }
        return result;
    }

    /**
     * Slots not hit by any array value stay -1, and a repeated value keeps the last index; array
     * {2,0} with size 3 gives {1,-1,0}. Every value must be below size.
     */
    public static int[] genInverse(int[] array, int size) {
        int[] result = new int[size];
        for (int i = 0; i < size; i++) result[i] = -1;

        for (int i = 0; i < array.length; i++) {
            result[array[i]] = i;
        }

        return result;
    }

    public static int[] genInverse(int[] array) {
        return genInverse(array, array.length);
    }

	/**
	 * Identity mapping, e.g. size 4 gives {0,1,2,3}.
	 */
	public static int[] gen(int size) {
		int[] result = new int[size];
		for (int i = 0; i < size; i++) result[i] = i;
		return result;
	}


	/**
	 * Integer overflow wraps silently, as with ordinary int addition.
	 */
	public static int sum(int[] x) {
		int s = 0;
		for (int i = 0; i < x.length; i++) s += x[i];
		return s;
	}

	public static double sum(double[] x) {
		double s = 0;
		for (int i = 0; i < x.length; i++) s += x[i];
		return s;
	}

	/**
	 * Seeded from x[0], so an empty array throws ArrayIndexOutOfBoundsException; the same holds
	 * for min and the int max.
	 */
	public static double max(double[] x) {
		double vMax = x[0];
		for (int i = 1; i < x.length; i++)
			if (x[i] > vMax) vMax = x[i];

		return vMax;
	}
    public static double min(double[] x) {
		double vMin = x[0];
		for (int i = 1; i < x.length; i++)
			if (x[i] < vMin) vMin = x[i];

		return vMin;
	}
    /**
     * An empty array yields NaN, since 0.0 divided by zero length is NaN.
     */
    public static double avg(double[] x){
        return sum(x)/x.length;
    }
	public static int max(int[] x) {
		int vMax = x[0];
		for (int i = 1; i < x.length; i++) {
			if (vMax < x[i]) vMax = x[i];
		}
		return vMax;
	}

	/**
	 * Starts from zero, so an empty array gives 0 and the result is never negative.
	 */
	public static double maxAbs(double[][] x) {
		double vMax = 0;

		for (int i = 0; i < x.length; i++) {
			for (int k = 0; k < x[i].length; k++) {
				if (Math.abs(x[i][k]) > vMax) vMax = Math.abs(x[i][k]);
			}
		}

		return vMax;
	}

	public static double maxAbs(double[][][] x) {
		double vMax = 0;

		for (int i = 0; i < x.length; i++) {
			for (int k = 0; k < x[i].length; k++) {
				for (int l = 0; l < x[i][k].length; l++) {
					if (Math.abs(x[i][k][l]) > vMax) vMax = Math.abs(x[i][k][l]);
				}
			}
		}

		return vMax;
	}

    /**
     * Largest absolute element-wise difference; {1,5} against {2,2} gives 3. Lengths must match or
     * UnsupportedOperationException is thrown.
     */
    public static double maxDiff(final double[] x, final double[] y) {
        if (x.length != y.length) throw new UnsupportedOperationException();

        double result = 0;
        for (int i = 0; i < x.length; i++) {
            result = Math.max(result, Math.abs(x[i]-y[i]));
        }
        return result;
    }


	/**
	 * The first loop seeds m with the maximum of the first non-empty row, so all-negative data
	 * still gives its true maximum rather than 0. The second loop then skips null or empty rows
	 * and raises m; an empty outer array returns 0.
	 */
	public static int max(int[][] x) {
		int m = 0;

		for (int i = 0; i < x.length; i++) {
			if (i == x.length-1 || (x[i] != null && x[i].length > 0)) {
				m = max(x[i]);
				break;
			}
		}

		for (int i = 1; i < x.length; i++) {
			if (x[i] == null || x[i].length == 0) continue;
			int k = max(x[i]);
			if (k > m) m = k;
		}

		return m;
	}

	public static int count(int[] x, int value) {
		int c = 0;
		for (int i = 0; i < x.length; i++) {
			if (x[i] == value) c++;
		}
		return c;
	}

	public static int countDifferent(int[] x, int value) {
		int c = 0;
		for (int i = 0; i < x.length; i++) {
			if (x[i] != value) c++;
		}
		return c;
	}

	/**
	 * Total entry count over all rows; a null row throws NullPointerException.
	 */
	public static int countLengths(int[][] x) {
		int result = 0;

		for (int i = 0; i < x.length; i++)
			result += x[i].length;

		return result;
	}

	public static int[] getLengths(int[][] x) {
		int[] r = new int[x.length];
		for (int i = 0; i < x.length; i++)
			r[i] = x[i].length;
		return r;
	}

	/**
	 * For each u value, records its position in src, with the last match winning when src repeats
	 * it; a value missing from src leaves 0. src {4,7,9} with u {9,4} gives {2,0}.
	 */
	public static int[] genInverse(int[] src, int[] u) {
		int i;
		int result[] = new int[u.length];

		for (i = 0; i < u.length; i++) {
			for (int k = 0; k < src.length; k++) {
				if (src[k] == u[i]) result[i] = k;
			}
		}
		return result;
	}

	/**
	 * Same lookup as permutate with the arguments swapped: src {7,8,9} with u {2,0} gives {9,7}.
	 */
	public static int[] genInverseFromLookup(int[] src, int[] u) {
		if (u == null) return null;
		final int[] result = new int[u.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = src[u[i]];
		}
		return result;
	}
}
