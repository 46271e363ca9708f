// Stand-in for the shz library's Constant, which no registry serves.
package shz;

public final class Constant {
    private Constant() {
    }

    /**
     * The 62 digits 0-9, A-Z, a-z in that order.
     */
    public static final char[] ARRAY_62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
}
