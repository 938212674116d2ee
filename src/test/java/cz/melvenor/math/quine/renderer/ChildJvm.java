package cz.melvenor.math.quine.renderer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a program's main in its own JVM, in a given working directory, for the programs that call
 * System.exit or write into the working directory.
 */
final class ChildJvm {
    private ChildJvm() {
    }

    record Result(int exitCode, String output) {
    }

    static Process start(File workDir, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(workDir).redirectErrorStream(true)
                .redirectOutput(new File(workDir, "child.log")).start();
    }

    static Result run(File workDir, Class<?> main, String... args) throws Exception {
        int exitCode = start(workDir, main, args).waitFor();
        return new Result(exitCode, Files.readString(new File(workDir, "child.log").toPath()));
    }
}
