package kd.imc.rim.common.utils;

/**
 * Constants of what the pages show.
 */
public class ViewUtil {

    /** Separates the lines of a message shown to the user; also used as the pattern to split them again. */
    public static final String LINE_SEPARATOR = "\n";
}
