// Stand-in for the shz library's Help, which no registry serves.
package shz;

import java.util.UUID;

import shz.p.Validator;

public final class Help {
    private Help() {
    }

    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Adds one to value, read as a number in the digit set digits, with carry: "0" gives "1", and
     * the last digit gives the second digit followed by the first ("z" gives "10" in ARRAY_62).
     */
    public static String increment(String value, char[] digits) {
        char[] chars = value.toCharArray();
        String set = new String(digits);
        for (int i = chars.length - 1; i >= 0; i--) {
            int idx = set.indexOf(chars[i]);
            Validator.requireNon(idx == -1, "字符%s不在进制范围内", chars[i]);
            if (idx < digits.length - 1) {
                chars[i] = digits[idx + 1];
                return new String(chars);
            }
            chars[i] = digits[0];
        }
        return digits[1] + new String(chars);
    }
}
