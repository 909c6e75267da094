// Stand-in for the host server: reads a file as text.
package coldfusion.tagext.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {

    public static String readFile(String path, String charset) throws IOException {
        return Files.readString(Paths.get(path), charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
    }
}
