/*
 * Unit tests, run under Robolectric, for the libx helpers: Base64 text, MIME and file coding, AES
 * encryption, MD5 and SHA-1 hashing, reflection on private members and phone-number checks. Each
 * test builds its own helper objects and checks them against fixed expected values, so no test
 * depends on another or on call order.
 */
package com.ixrorix.sdk.libx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrorix.sdk.libx.encrypt.AesDes;
import com.ixrorix.sdk.libx.encrypt.Base64;
import com.ixrorix.sdk.libx.encrypt.HashLib;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 18: the libx helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * JUnit creates a fresh directory before each test and deletes it afterwards, so files from
     * newFile never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void base64PlainMimeAndFiles() throws Exception {
        Base64 base64 = new Base64();
        assertEquals("aGVsbG8=", new String(base64.encode("hello")));
        assertEquals("hello", new String(base64.decode("aGVsbG8=")));

        // Bytes 0 to 99 include non-printable values. 100 bytes encode to 136 Base64 characters,
        // so a 76-character MIME line must break at least once.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String mime = new String(base64.encode(data, true));
        // MIME Base64 wraps lines at 76 characters, so the first CRLF is expected right after the
        // 76th character.
        assertEquals(76, mime.indexOf("\r\n"));
        assertArrayEquals(data, base64.decode(mime, true));
        assertEquals(-1, new String(base64.encode(data)).indexOf('\n'));

        File plain = folder.newFile();
        Files.write(plain.toPath(), data);
        File encoded = folder.newFile();
        File decoded = folder.newFile();
        assertTrue(base64.encode(plain, encoded, true));
        // The file path with the MIME flag must give exactly the in-memory text, line breaks
        // included.
        assertEquals(mime, new String(Files.readAllBytes(encoded.toPath())));
        assertTrue(base64.decode(encoded, decoded, true));
        assertArrayEquals(data, Files.readAllBytes(decoded.toPath()));
        // A missing input file is expected to give false rather than throw.
        assertFalse(base64.decode(new File(folder.getRoot(), "missing"), decoded));
    }

    @Test
    public void aesRoundTripAndBadKey() {
        AesDes aes = new AesDes("AES");
        // The 16-character key is 16 bytes, the AES-128 key size. The 5-character key below is
        // expected to make encode return null.
        byte[] sealed = aes.encode("secret message", "0123456789abcdef");
        assertFalse(new String(sealed).contains("secret"));
        assertEquals("secret message", new String(aes.decode(sealed, "0123456789abcdef")));
        assertNull(aes.encode("secret message", "short"));
        // Two encryptions of the same text under the same key must differ, so encode cannot be
        // deterministic.
        assertFalse(Arrays.equals(sealed, aes.encode("secret message", "0123456789abcdef")));
    }

    @Test
    public void hashesOfTextBytesAndFiles() throws Exception {
        // These are the well-known MD5 and SHA-1 digests of "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new HashLib("MD5").encode("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5X.getMD5("abc"));
        File file = folder.newFile();
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new HashLib("SHA-1").encode(file));
        // This counts the process's open file descriptors, which needs Linux /proc. Twenty hashes
        // of the file must add fewer than 20 of them, so encode(File) has to close what it opens.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            new HashLib("MD5").encode(file);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new HashLib("SHA-1").encode("abc".getBytes()));
        // An unknown algorithm name is expected to give an empty string, not an exception.
        assertEquals("", new HashLib("NOPE").encode("abc"));
    }

    /**
     * The private members exist only on Base, so the Reflect calls on a Child can succeed only by
     * searching superclasses.
     */
    static class Base {
        private String name = "base";

        private String greet(String who) {
            return name + ":" + who;
        }

        private static int twice(int value) {
            return value * 2;
        }
    }

    static class Child extends Base {
    }

    @Test
    public void reflectReachesPrivateMembersOfSuperclasses() {
        Child child = new Child();
        assertEquals("base", Reflect.getFieldValue(child, "name"));
        assertTrue(Reflect.setFieldValue(child, "name", "changed"));
        assertEquals("changed:x", Reflect.invokeMethod(child, "greet", new Class[]{String.class}, new Object[]{"x"}));
        // int.class matches the primitive parameter. The returned boxed Integer must equal the
        // boxed expected 6.
        assertEquals(6, Reflect.invokeStaticMethod(Base.class, "twice", new Class[]{int.class}, new Object[]{3}));
        assertFalse(Reflect.setFieldValue(child, "missing", 1));
        assertNull(Reflect.invokeMethod(null, "greet", new Class[]{String.class}, new Object[]{"x"}));
        assertEquals(StringBuilder.class, Reflect.objectFromClassName("java.lang.StringBuilder").getClass());
        assertNull(Reflect.objectFromClassName("no.such.Type"));
    }

    @Test
    public void phoneNumbersAreElevenDigitsFromOne() {
        assertTrue(RegularCheck.checkPhoneNumber("13800000000"));
        // A leading 2 fails, and so does a ten-digit number. Null is expected to give false rather
        // than throw.
        assertFalse(RegularCheck.checkPhoneNumber("23800000000"));
        assertFalse(RegularCheck.checkPhoneNumber("1380000000"));
        assertFalse(RegularCheck.checkPhoneNumber(null));
    }
}
