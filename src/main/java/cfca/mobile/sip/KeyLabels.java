package cfca.mobile.sip;

/**
 * Key labels of the letter keyboard. Letters are single lower-case ASCII letters, since shift
 * moves them by 32; every symbol is a printable ASCII mark and stands in one row only.
 */
final class KeyLabels {
    // ids 1001-1010
    static final char[] LETTERS_TOP = {'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'};
    // ids 1011-1019
    static final char[] LETTERS_MIDDLE = {'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l'};
    // ids 1020-1026
    static final char[] LETTERS_BOTTOM = {'z', 'x', 'c', 'v', 'b', 'n', 'm'};
    // ids 2027-2036, over the digits
    static final char[] SYMBOLS_ROW1 = {'!', '@', '#', '$', '%', '^', '&', '*', '(', ')'};
    // ids 2037-2045, over the top letters
    static final char[] SYMBOLS_ROW2 = {'-', '_', '=', '+', '[', ']', '{', '}', '\\'};
    // ids 2046-2053, over the middle letters from 1012
    static final char[] SYMBOLS_ROW3 = {'|', ';', ':', '\'', '"', '<', '>', '/'};
    // ids 2055-2059, over the bottom letters from 1021
    static final char[] SYMBOLS_ROW4 = {',', '.', '?', '`', '~'};

    private KeyLabels() {
    }
}
