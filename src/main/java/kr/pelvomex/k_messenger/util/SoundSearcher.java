package kr.pelvomex.k_messenger.util;

/**
 * Search that also takes Korean initial consonants (choseong): "ㄱㅁㅅ" finds "김민수".
 */
public class SoundSearcher {
    private static final char HANGUL_BEGIN = 0xAC00;
    private static final char HANGUL_END = 0xD7A3;
    /** 21 vowels x 28 final consonants per initial consonant. */
    private static final int SYLLABLES_PER_INITIAL = 21 * 28;
    /** The 19 initial consonants in the order of the Hangul syllable block. */
    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

    /**
     * True when search occurs in value, ignoring case. A consonant of search also matches a
     * syllable of value that starts with it.
     */
    public static boolean matchString(String value, String search) {
        int last = value.length() - search.length();
        for (int i = 0; i <= last; i++) {
            int j = 0;
            while (j < search.length() && matchChar(value.charAt(i + j), search.charAt(j))) {
                j++;
            }
            if (j == search.length()) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchChar(char v, char s) {
        if (Character.toLowerCase(v) == Character.toLowerCase(s)) {
            return true;
        }
        int initial = INITIALS.indexOf(s);
        return initial >= 0 && v >= HANGUL_BEGIN && v <= HANGUL_END
                && (v - HANGUL_BEGIN) / SYLLABLES_PER_INITIAL == initial;
    }
}
