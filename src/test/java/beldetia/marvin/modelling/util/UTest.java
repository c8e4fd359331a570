package beldetia.marvin.modelling.util;

import org.junit.Test;

import java.util.BitSet;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class UTest {

    @Test
    public void setsAndIndexes() {
        BitSet set = new BitSet();
        set.set(7);
        set.set(2);
        // Set bits come back in ascending order, not insertion order.
        assertArrayEquals(new int[] { 2, 7 }, U.collectSets(set));
        assertEquals(1, U.indexOf(new int[] { 2, 7 }, 7));
        assertEquals(-1, U.indexOf(new int[] { 2, 7 }, 3));
    }

    @Test
    public void copyToCopiesFromIntoTo() {
        double[][] from = { { 1, 2 }, { 3, 4 } };
        double[][] to = new double[2][2];
        // to[i] receives from[order[i]], so the rows come back swapped.
        U.copyTo(to, from, new int[] { 1, 0 });
        assertArrayEquals(new double[] { 3, 4 }, to[0], 0);
        assertArrayEquals(new double[] { 1, 2 }, to[1], 0);
        to = new double[3][2];
        // to[1] is expected to hold from[1], and from must stay unchanged.
        U.copyToFirstItems(to, from);
        assertArrayEquals(new double[] { 3, 4 }, to[1], 0);
        assertArrayEquals(new double[] { 1, 2 }, from[0], 0);
    }

    @Test
    public void selOfNumbersDoesNotDependOnTheLocale() {
        Locale locale = Locale.getDefault();
        // German formatting would write 1,5; the expected text uses dots, with commas only between
        // values.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1.5,-2.25", U.sel(new double[] { 1.5, -2.25 }));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
