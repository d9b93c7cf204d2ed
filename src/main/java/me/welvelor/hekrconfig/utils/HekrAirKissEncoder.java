package me.welvelor.hekrconfig.utils;

import java.nio.charset.StandardCharsets;

/**
 * AirKiss framing of the Wi-Fi credentials into UDP packet lengths: a listening device reads only
 * the length of each packet. The payload is the password, the pinCode and the SSID, as UTF-8 bytes,
 * one after another. CRC8 is CRC-8/MAXIM (reflected polynomial 0x8C, initial value 0).
 * <ul>
 * <li>leading field: 1, 2, 3, 4</li>
 * <li>magic field: 0x00 | high nibble and 0x10 | low nibble of the payload length, then
 * 0x20 | high nibble and 0x30 | low nibble of the SSID's CRC8</li>
 * <li>prefix field: 0x40 | high nibble and 0x50 | low nibble of the password length, then
 * 0x60 | high nibble and 0x70 | low nibble of the CRC8 of that length</li>
 * <li>one sequence field for each 4 payload bytes at index i (the last may hold fewer):
 * 0x80 | (CRC8 of i and those bytes) &amp; 0x7F, 0x80 | i, then 0x100 | each byte</li>
 * </ul>
 */
public class HekrAirKissEncoder {
    private final int[] encodedData;

    public HekrAirKissEncoder(String ssid, String password, String pinCode) {
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        byte[] data = (password + pinCode + ssid).getBytes(StandardCharsets.UTF_8);

        int sequences = (data.length + 3) / 4;
        encodedData = new int[12 + sequences * 2 + data.length];
        int n = 0;
        for (int i = 1; i <= 4; i++) {
            encodedData[n++] = i;
        }
        n = putNibbles(n, 0x00, data.length, crc8(ssidBytes));
        n = putNibbles(n, 0x40, passwordBytes.length, crc8(new byte[]{(byte) passwordBytes.length}));
        for (int i = 0; i < sequences; i++) {
            int from = i * 4;
            int to = Math.min(from + 4, data.length);
            byte[] block = new byte[to - from + 1];
            block[0] = (byte) i;
            System.arraycopy(data, from, block, 1, to - from);
            encodedData[n++] = 0x80 | (crc8(block) & 0x7F);
            encodedData[n++] = 0x80 | i;
            for (int j = from; j < to; j++) {
                encodedData[n++] = 0x100 | (data[j] & 0xFF);
            }
        }
    }

    /** Puts the high and low nibbles of two values, each tagged with the next of four prefixes from base. */
    private int putNibbles(int n, int base, int first, int second) {
        encodedData[n++] = base | ((first >> 4) & 0xF);
        encodedData[n++] = (base + 0x10) | (first & 0xF);
        encodedData[n++] = (base + 0x20) | ((second >> 4) & 0xF);
        encodedData[n++] = (base + 0x30) | (second & 0xF);
        return n;
    }

    private static int crc8(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }

    /** The packet lengths to send, in order. */
    public int[] getEncodedData() {
        return encodedData;
    }
}
