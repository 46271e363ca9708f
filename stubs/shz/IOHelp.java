// Stand-in for the shz library's IOHelp, which no registry serves.
package shz;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import shz.p.PRException;

public final class IOHelp {
    private IOHelp() {
    }

    public static byte[] read(InputStream is) {
        try (is) {
            return is.readAllBytes();
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    public static BufferedWriter getBw(File file) {
        try {
            return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }

    /**
     * Writes one element a line, then closes the writer.
     */
    public static void write(BufferedWriter bw, List<String> lines) {
        try (bw) {
            for (String line : lines) {
                bw.write(line);
                bw.newLine();
            }
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }
}
