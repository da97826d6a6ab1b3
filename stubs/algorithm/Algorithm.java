// Stand-in for the sensor maker's CGM algorithm library (package algorithm), which is not served.
// Only what the app calls: the calculator factory, and a reversible codec of sensor ids for the QR
// codes the app shows and scans.
package algorithm;

import java.nio.charset.StandardCharsets;

public class Algorithm {
    private static final String PREFIX = "XT";

    /**
     * The licence key is accepted as the app gives it.
     */
    public static CGMalgorithm newCGMalgorithm(String licence) {
        return new CGMalgorithm();
    }

    /**
     * "XT" followed by two hex digits per UTF-8 byte of the id, each byte XORed with a mask that
     * changes with its position.
     */
    public static String encryption(String sensorId) {
        byte[] bytes = sensorId.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(PREFIX);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02X", (bytes[i] ^ mask(i)) & 0xff));
        }
        return sb.toString();
    }

    /**
     * Reverses encryption; text that encryption cannot have made gives "".
     */
    public static String decrypt(String code) {
        if (code == null || !code.startsWith(PREFIX) || code.length() % 2 != 0) {
            return "";
        }
        byte[] bytes = new byte[(code.length() - PREFIX.length()) / 2];
        for (int i = 0; i < bytes.length; i++) {
            int at = PREFIX.length() + i * 2;
            int hi = Character.digit(code.charAt(at), 16);
            int lo = Character.digit(code.charAt(at + 1), 16);
            if (hi < 0 || lo < 0) {
                return "";
            }
            bytes[i] = (byte) ((hi * 16 + lo) ^ mask(i));
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int mask(int i) {
        return (0x5A + 7 * i) & 0xff;
    }
}
