package co.priveza;

import java.io.File;
import java.nio.file.Path;

import standin.StandInServer;

/** Test helper: starts the stand-in server with DeathPlus loaded from the compiled classes, as the start does from its jar. */
public final class StandIn {
    private StandIn() {}

    public static StandInServer start(Path folder) {
        // The path is relative to the working directory, so the classes must be compiled there
        // first.
        return StandInServer.start(folder.toFile(), new File("target/classes"));
    }
}
