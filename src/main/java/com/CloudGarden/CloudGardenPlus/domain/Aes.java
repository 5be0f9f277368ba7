/*
 * Converts between hex text, bytes, binary text and the colon form of a MAC, runs single-block AES
 * with key and data given as hex, and does day arithmetic and device-epoch times. The crypt path
 * chains the hex helpers: zh16 parses, the bytes are fitted to 16, and zhto16 prints the result.
 * The day helpers share midnight, which works in the phone's time zone.
 */
package com.CloudGarden.CloudGardenPlus.domain;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 on one 16-byte block, the hex helpers of the device frames and the date helpers.
 * The cloud API key of the signed-in user is kept in APIKEY.
 */
public class Aes {
    public static String APIKEY = "";
    /** Key of the advertisement data of a device that has no TransKey yet. */
    public static String defaultkey = "2b7e151628aed2a6abf7158809cf4f3c";

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    public static String encrypt16(String keyHex, String plainHex) {
        return crypt(Cipher.ENCRYPT_MODE, keyHex, plainHex);
    }

    public static String decrypt16(String keyHex, String cipherHex) {
        return crypt(Cipher.DECRYPT_MODE, keyHex, cipherHex);
    }

    private static String crypt(int mode, String keyHex, String dataHex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // Key and data are cut or zero-padded to exactly 16 bytes, so key hex longer than 32
            // digits is ignored past that point and data past one block is dropped. NoPadding
            // requires the input to be exactly one block.
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(zh16(keyHex), 16), "AES"));
            return zhto16(cipher.doFinal(Arrays.copyOf(zh16(dataHex), 16)));
        } catch (Exception e) {
            // Any cipher failure comes back as an unchecked exception, so callers need no try
            // block.
            throw new IllegalArgumentException(e);
        }
    }

    /** Reverses the byte order of a hex string (little endian <-> big endian). */
    public static String tz16(String hex) {
        StringBuilder sb = new StringBuilder();
        // Walks back two digits at a time, so "0102" becomes "0201". The input must have an even
        // length.
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /** value as nBytes bytes of big-endian hex. */
    public static String zhto16(long value, int nBytes) {
        String hex = Long.toHexString(value);
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < nBytes * 2; i++) {
            sb.append('0');
        }
        // Pads with zeros to nBytes * 2 digits, then keeps only the last nBytes * 2. For example,
        // (1, 2) gives "0001" and (0x12345, 2) keeps the low bytes "2345".
        return sb.append(hex).substring(sb.length() - nBytes * 2);
    }

    public static String zhto16(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask stops sign extension, so the byte -1 prints as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] zh16(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // High digit times 16 plus low digit, so "1f" gives 1 * 16 + 15 = 31. A trailing odd
            // digit is ignored.
            bytes[i] = (byte) (Character.digit(hex.charAt(2 * i), 16) * 16 + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    public static String zhtoAC(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /** value as a binary string of nBytes * 8 digits. */
    public static String zh10to2(int value, int nBytes) {
        StringBuilder sb = new StringBuilder(Integer.toBinaryString(value));
        // Pads on the left only, so (5, 1) gives "00000101", while a value wider than nBytes keeps
        // all its digits.
        while (sb.length() < nBytes * 8) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** "aabbccddeeff" -> "AA:BB:CC:DD:EE:FF" */
    public static String mac(String mac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length(); i += 2) {
            // Puts a colon before every pair except the first.
            sb.append(i == 0 ? "" : ":").append(mac, i, i + 2);
        }
        return sb.toString().toUpperCase();
    }

    /** Days from start to end. */
    public static int getGapCount(Date start, Date end) {
        // Both dates are moved to local midnight first, so the time of day does not count.
        // Rounding absorbs a 23- or 25-hour day at a clock change, and 23:00 one day to 01:00 two
        // days later gives 2.
        return (int) Math.round((double) (midnight(end) - midnight(start)) / DAY);
    }

    private static long midnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String getDateStr(String baseDate, int days) {
        return addDays("MM/dd/yyyy", baseDate, days);
    }

    public static String getDateStr1(String date, int days) {
        return addDays("yyyy-MM-dd", date, days);
    }

    private static String addDays(String pattern, String date, int days) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(format.parse(date));
            // Calendar carries over month and year ends, and a negative count goes back in time.
            c.add(Calendar.DAY_OF_MONTH, days);
            return format.format(c.getTime());
        } catch (Exception e) {
            // An unparseable date comes back as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    /** Seconds from 1970 to 2000-01-01 00:00 UTC: device times count from there. */
    public static long getutc2000() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear drops every field, milliseconds included, so only the set date at 00:00 UTC is
        // left.
        c.clear();
        c.set(2000, Calendar.JANUARY, 1);
        return c.getTimeInMillis() / 1000;
    }

    /** Start of today in seconds. */
    public static long getTimesmorning() {
        return midnight(new Date()) / 1000;
    }

    /** UTC seconds as local time. */
    public static String utc2Local(long utcSeconds, String pattern) {
        // Formats in the phone's default time zone.
        return new SimpleDateFormat(pattern).format(new Date(utcSeconds * 1000));
    }

    public static String md5sum(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            return zhto16(md5.digest());
        } catch (Exception e) {
            // A missing file or read error gives "" rather than throwing, so a comparison against
            // an expected sum simply fails.
            return "";
        }
    }
}
