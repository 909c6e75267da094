// Stand-in for the host server: Base64 decoding.
package coldfusion.wddx;

import java.util.Base64;

public class Base64Encoder {

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
