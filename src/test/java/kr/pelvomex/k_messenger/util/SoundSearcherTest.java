/*
 * Checks SoundSearcher.matchString, which tests whether a query occurs in a text. Latin text
 * matches as a substring regardless of case, and an empty query matches anything. A Hangul
 * consonant in the query matches any syllable that begins with it and can be mixed with whole
 * syllables, as long as the matched syllables are consecutive.
 */
package kr.pelvomex.k_messenger.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundSearcherTest {

    @Test
    public void plainTextIsAContainsMatchIgnoringCase() {
        assertTrue(SoundSearcher.matchString("dev team", "dev"));
        assertTrue(SoundSearcher.matchString("Dev Team", "team"));
        assertTrue(SoundSearcher.matchString("anything", ""));
        assertFalse(SoundSearcher.matchString("dev", "devs"));
        // Initials do not work for Latin text: dt does not match dev team.
        assertFalse(SoundSearcher.matchString("dev team", "dt"));
    }

    @Test
    public void koreanInitialConsonantsMatchTheirSyllables() {
        assertTrue(SoundSearcher.matchString("김민수", "ㄱㅁㅅ"));
        assertTrue(SoundSearcher.matchString("개발팀 김민수", "ㅁㅅ"));
        assertTrue(SoundSearcher.matchString("김민수", "김ㅁ"));
        assertTrue(SoundSearcher.matchString("김민수", "민수"));
        assertFalse("not next to each other", SoundSearcher.matchString("김민수", "ㄱㅅ"));
        assertFalse("ㄲ is its own consonant", SoundSearcher.matchString("김민수", "ㄲ"));
        assertFalse("a syllable only matches itself", SoundSearcher.matchString("김민수", "기"));
    }
}
