/*
 * Converts IPv4 addresses, text and decimal numbers into lowercase hex strings that make up a byte
 * payload. Text goes through stringToCodes into a comma-joined list of unsigned UTF-8 byte values.
 * commaCodesToHex or commaDecimalToHex then writes each value as two hex digits, and intToIp
 * followed by ipToHex does the same for an address held as an int.
 */
package com.CloudGarden.CloudGardenPlus.community.gateWay.ble.codec;

import java.nio.charset.StandardCharsets;

public class HexCodec {
    public static String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    public static String ipToHex(String ip) {
        String[] ips = ip.split("\\.");
        String ipHex = "";
        for (int i = 0; i < ips.length; i++) {
            if (Integer.toHexString(Integer.parseInt(ips[i])).length() < 2) {
                ipHex += "0" + Integer.toHexString(Integer.parseInt(ips[i]));
            } else {
                ipHex += Integer.toHexString(Integer.parseInt(ips[i]));
            }

        }
        return ipHex;
    }

    /**
     * Joins the UTF-8 byte values with commas: "ab" gives "97,98", "é" gives "195,169". An empty string gives "".
     */
    public static String stringToCodes(String string) {

        StringBuffer sb = new StringBuffer();
        byte[] chars = string.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < chars.length; i++) {
            if (i != chars.length - 1) {
                sb.append(chars[i] & 0xff).append(",");
            } else {
                sb.append(chars[i] & 0xff);
            }
        }
        return sb.toString();
    }

    /**
     * Gives unpadded hex for a decimal string: "12" gives "c", so callers wrap it in padHex to
     * fill a two-digit field.
     */
    public static String intStringToHex(String num) {
        return Integer.toHexString(Integer.parseInt(num));
    }

    /**
     * Turns "97,98" into "6162"; the values 0 to 255 that stringToCodes produces always come out
     * as two digits. An empty string splits into one empty part, and parseInt then throws
     * NumberFormatException.
     */
    public static String commaCodesToHex(String codes) {
        String[] codeList = codes.split(",");
        String codeHex = "";

        for (int i = 0; i < codeList.length; i++) {

            if (Integer.toHexString(Integer.parseInt(codeList[i])).length() < 2) {
                codeHex += "0" + Integer.toHexString(Integer.parseInt(codeList[i]));
            } else {
                codeHex += Integer.toHexString(Integer.parseInt(codeList[i]));
            }

        }
        return codeHex;
    }

    /**
     * Same steps and results as commaCodesToHex.
     */
    public static String commaDecimalToHex(String codes) {
        String[] codeList = codes.split(",");
        String codeHex = "";
        for (int i = 0; i < codeList.length; i++) {

            if (Integer.toHexString(Integer.parseInt(codeList[i])).length() < 2) {
                codeHex += "0" + Integer.toHexString(Integer.parseInt(codeList[i]));
            } else {
                codeHex += Integer.toHexString(Integer.parseInt(codeList[i]));
            }

        }
        return codeHex;
    }

    /**
     * Adds one zero only to a one-character string: "c" becomes "0c", while "100" stays three
     * characters.
     */
    public static String padHex(String h) {
        String r = h;
        if (h.length() < 2) {
            r = "0" + r;
        }
        return r;
    }
}
