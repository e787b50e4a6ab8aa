/*
 * Checks the file helpers of CommonUtils. These cover extension and type detection, the
 * reversed-extension names of cached images, and reading the chat id out of file-box names. They
 * also cover finding stored files in the file box and cache directories and by origin URI, hex
 * digests, and file expiry against the period kept in shared preferences. Host.resetStatics is
 * called after each test.
 */
package kr.pelvomex.k_messenger.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kr.pelvomex.k_messenger.Host;
import kr.pelvomex.k_messenger.application.CoolchatDef.FILE_TYPE;
import kr.pelvomex.k_messenger.socket.file.FileDWorker;
import kr.pelvomex.k_messenger.storage.GlobalSharedPreference;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @After
    public void endProcess() {
        Host.resetStatics();
    }

    @Test
    public void extensionsAndFileTypes() {
        // Only the file name's last dot counts, and the dot in the folder a.b is ignored. Case is
        // kept, and a name with no dot gives an empty string rather than null.
        assertEquals("JPG", CommonUtils.getFileExtension("/sdcard/a.b/photo.JPG"));
        assertEquals("", CommonUtils.getFileExtension("/sdcard/a.b/README"));
        assertNull(CommonUtils.getFileExtension(null));

        // The type checks ignore case and return false for null.
        assertTrue(CommonUtils.isImageFIle("JPG"));
        assertFalse(CommonUtils.isImageFIle("psd"));
        assertFalse(CommonUtils.isImageFIle(null));
        assertTrue(CommonUtils.isVideoFile("Mp4"));
        assertFalse(CommonUtils.isVideoFile(null));

        assertEquals(FILE_TYPE.IMAGE, CommonUtils.getFileType("a.PNG"));
        assertEquals(FILE_TYPE.VIDEO, CommonUtils.getFileType("clip.mkv"));
        assertEquals(FILE_TYPE.SOUND, CommonUtils.getFileType("song.mp3"));
        // A double extension such as .tar.gz still counts as an archive.
        assertEquals(FILE_TYPE.ZIP, CommonUtils.getFileType("logs.tar.gz"));
        assertEquals(FILE_TYPE.DOCUMENT, CommonUtils.getFileType("report.hwp"));
        assertEquals(FILE_TYPE.ETC, CommonUtils.getFileType("tool.exe"));
        // A name without an extension falls to ETC, like an unknown extension.
        assertEquals(FILE_TYPE.ETC, CommonUtils.getFileType("Makefile"));
    }

    /** Images are cached with the extension reversed; the file box list turns the names back. */
    @Test
    public void reversedExtensionNames() {
        // Only the part after the last dot is reversed, jpg becoming gpj, while the dot in a.b is
        // left alone. Applying it twice gives the name back.
        String cached = CommonUtils.getFileNameReversedExtension("7_CoolchatFile_a.b.jpg");
        assertEquals("7_CoolchatFile_a.b.gpj", cached);
        assertEquals("7_CoolchatFile_a.b.jpg", CommonUtils.getFileNameReversedExtension(cached));
        assertEquals("README", CommonUtils.getFileNameReversedExtension("README"));

        // The image test for cached names accepts reversed extensions in either case, and a plain
        // jpg fails it.
        assertTrue(CommonUtils.isReverseExtensionImageFIle(CommonUtils.getFileExtension(cached)));
        assertTrue(CommonUtils.isReverseExtensionImageFIle("GNP"));
        assertFalse(CommonUtils.isReverseExtensionImageFIle("jpg"));
    }

    @Test
    public void fileBoxAndCacheNames() throws IOException {
        // The chat id is the number in front of the marker. A name without the marker, or with a
        // prefix that is not a number, gives zero or less.
        assertEquals(42, CommonUtils.getChatIdFromFileName("42_CoolchatFile_a.pdf"));
        assertTrue(CommonUtils.getChatIdFromFileName("a.pdf") <= 0);
        assertTrue(CommonUtils.getChatIdFromFileName("x_CoolchatFile_a.pdf") <= 0);
        // Only the id prefix and the first marker are cut off, so a second marker stays in the
        // display name.
        assertEquals("a_CoolchatFile_b.pdf", CommonUtils.getFileDisplayNameFromFileName("42_CoolchatFile_a_CoolchatFile_b.pdf"));
        assertEquals("a.pdf", CommonUtils.getFileDisplayNameFromFileName("a.pdf"));

        // A real file is created under the file-box path so the lookup can find it on disk.
        File box = new File(FileDWorker.COOLCHAT_FILE_PATH + "42_CoolchatFile_a.pdf");
        box.getParentFile().mkdirs();
        assertTrue(box.createNewFile());
        assertEquals(box, CommonUtils.hasFileInFileBoxDirectory(42, "a.pdf"));
        // The folder part of the given name is dropped, so only a.pdf is looked up inside the file
        // box.
        assertEquals(box, CommonUtils.hasFileInFileBoxDirectory(42, "../other/a.pdf"));
        // The same name under chat id 43 is not found, so the id prefix is part of the match.
        assertNull(CommonUtils.hasFileInFileBoxDirectory(43, "a.pdf"));

        File cached = new File(FileDWorker.COOLCHAT_CACHE_PATH + "42_CoolchatFile_p.gpj");
        assertTrue(cached.createNewFile());
        // A cache lookup for p.jpg finds the file stored as p.gpj. a.pdf exists only in the file
        // box, so the cache lookup gives null.
        assertEquals(cached, CommonUtils.hasFileInCacheDirectory(42, "p.jpg"));
        assertNull(CommonUtils.hasFileInCacheDirectory(42, "a.pdf"));

        Context context = RuntimeEnvironment.getApplication();
        assertEquals(box.getPath(), CommonUtils.findFilePathByOriginUri(context, "file://" + box.getPath()));
        assertEquals(box, CommonUtils.hasFileInOriginUri(box.getPath()));
        assertNull(CommonUtils.findFilePathByOriginUri(context, "file://" + box.getPath() + ".gone"));
        assertNull(CommonUtils.hasFileInOriginUri(""));
    }

    /** The password the servers check: upper-case hex of the digest of the UTF-8 text. */
    @Test
    public void passwordDigest() {
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                CommonUtils.getDigestString("SHA-256", "abc"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", CommonUtils.getDigestString("MD5", "abc"));
        // The input mixes Hangul and ASCII, so hashing any encoding other than UTF-8 would change
        // the digest.
        assertEquals("70811604A6D436F2BBA110EC459A7F277EEB8657AFE0EDC46DDFA93803E156B5",
                CommonUtils.getDigestString("SHA-256", "비밀pw"));
        // An empty algorithm name returns the input text unchanged.
        assertEquals("abc", CommonUtils.getDigestString("", "abc"));
    }

    @Test
    public void filesExpireAfterTheServersFilePeriod() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        Date daysAgo31 = new Date(now - TimeUnit.DAYS.toMillis(31));
        Date daysAgo29 = new Date(now - TimeUnit.DAYS.toMillis(29));

        // With no period stored, even a 31-day-old file does not count as expired.
        assertFalse("no period from the server yet", CommonUtils.isExpiredFile(daysAgo31));

        // With a period of 30, the date 31 days back is past it and 29 days back is within it.
        GlobalSharedPreference.setFilePeriod(context, 30);
        assertTrue(CommonUtils.isExpiredFile(daysAgo31));
        assertFalse(CommonUtils.isExpiredFile(daysAgo29));
    }
}
