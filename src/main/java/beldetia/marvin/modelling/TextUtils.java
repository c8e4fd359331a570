package beldetia.marvin.modelling;

public class TextUtils {

    /**
     * Formats a number the same way in every locale
     * (a dot as the decimal separator, no grouping).
     */
    public static String formatNumber(double d) {
        return Double.toString(d);
    }
}
