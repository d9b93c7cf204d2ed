/*
 * Checks HekrAirKissEncoder by decoding the lengths it produces back into ssid, password and
 * pinCode. The decode walks the layout: a lead of 1, 2, 3, 4, then four two-value fields for total
 * length, ssid CRC, password length and that length's CRC. After them come blocks, each holding a
 * CRC header, an index and up to four payload bytes, and crc8 recomputes every CRC.
 */
package me.welvelor.hekrconfig.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** Decodes the packet lengths back to ssid, password and pinCode, checking every field, index and CRC. */
public class HekrAirKissEncoderTest {

    /** CRC-8/MAXIM, written here from its definition. */
    private static int crc8(byte[] bytes) {
        // Takes bits low first, shifting right and XORing 0x8C when the low bits differ, from an
        // initial 0; "123456789" gives 0xA1.
        int crc = 0;
        for (byte b : bytes) {
            for (int bit = 0, value = b & 0xFF; bit < 8; bit++, value >>= 1) {
                boolean mix = ((crc ^ value) & 1) != 0;
                crc >>= 1;
                if (mix) {
                    crc ^= 0x8C;
                }
            }
        }
        return crc;
    }

    /** Reads two nibbles tagged with the given prefixes starting at n. */
    private static int nibbles(int[] data, int n, int tag) {
        // The high nibble of the first value must be the tag and that of the second the tag plus
        // 0x10; low nibbles 0x3 and 0xA give 0x3A.
        assertEquals(tag, data[n] & 0xF0);
        assertEquals(tag + 0x10, data[n + 1] & 0xF0);
        return (data[n] & 0xF) << 4 | (data[n + 1] & 0xF);
    }

    private static String[] decode(int[] data, int pinLength) {
        assertArrayEquals(new int[]{1, 2, 3, 4}, Arrays.copyOf(data, 4));
        int length = nibbles(data, 4, 0x00);
        int ssidCrc = nibbles(data, 6, 0x20);
        int passwordLength = nibbles(data, 8, 0x40);
        assertEquals(crc8(new byte[]{(byte) passwordLength}), nibbles(data, 10, 0x60));
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int n = 12;
        // A header value has bit 0x80 set and 0x100 clear and carries a 7-bit block CRC, followed
        // by 0x80 | index; payload values set 0x100, clear 0x200 and hold one byte each.
        for (int index = 0; n < data.length; index++) {
            int crc = data[n] & 0x7F;
            assertEquals(0x80, data[n] & 0x180);
            assertEquals(0x80 | index, data[n + 1]);
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            block.write(index);
            for (n += 2; n < data.length && (data[n] & 0x100) != 0; n++) {
                assertEquals(0x100, data[n] & 0x300);
                block.write(data[n] & 0xFF);
                payload.write(data[n] & 0xFF);
            }
            // The block CRC covers the index byte and its payload bytes; only the last block may
            // be short, so a length of 17 gives four blocks of 4 and one of 1.
            assertEquals(crc8(block.toByteArray()) & 0x7F, crc);
            assertEquals(Math.min(4, length - index * 4), block.size() - 1);
        }
        byte[] bytes = payload.toByteArray();
        assertEquals(length, bytes.length);
        // The payload is the password, then the pin, then the ssid; the caller supplies the pin
        // length because no field carries it.
        byte[] ssid = Arrays.copyOfRange(bytes, passwordLength + pinLength, bytes.length);
        assertEquals(ssidCrc, crc8(ssid));
        return new String[]{new String(ssid, StandardCharsets.UTF_8),
                new String(bytes, 0, passwordLength, StandardCharsets.UTF_8),
                new String(bytes, passwordLength, pinLength, StandardCharsets.UTF_8)};
    }

    @Test
    public void lengthsDecodeBackToTheCredentials() {
        assertEquals(0xA1, crc8("123456789".getBytes(StandardCharsets.US_ASCII)));
        // The second input uses multi-byte UTF-8 characters and an 8-digit pin, so all lengths are
        // counted in bytes.
        String[][] inputs = {{"home", "secret-pw", "1234"}, {"家里的网络 5G", "p@ss wörd", "98765432"}};
        for (String[] input : inputs) {
            int[] data = new HekrAirKissEncoder(input[0], input[1], input[2]).getEncodedData();
            assertArrayEquals(input, decode(data, input[2].getBytes(StandardCharsets.UTF_8).length));
        }
    }
}
