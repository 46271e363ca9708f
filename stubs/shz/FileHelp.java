// Stand-in for the shz library's FileHelp, which no registry serves.
package shz;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import shz.p.PRException;

public final class FileHelp {
    private FileHelp() {
    }

    /**
     * Adds the lines of the UTF-8 file at path to lines.
     */
    public static void readString(String path, List<String> lines) {
        try {
            lines.addAll(Files.readAllLines(Path.of(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw PRException.of(e);
        }
    }
}
