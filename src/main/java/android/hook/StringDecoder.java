package android.hook;

/** The project's hidden strings stay as they are written: decode hands its argument back unchanged. */
public class StringDecoder {
    public static String decode(String s) {
        return s;
    }
}
