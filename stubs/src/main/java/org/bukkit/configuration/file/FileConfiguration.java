/** Stand-in for the host API: a configuration root that is read from and written to a file. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** Subclasses supply the text format; this class only moves UTF-8 text to and from disk. */
public abstract class FileConfiguration extends MemorySection {

    protected FileConfiguration() {
    }

    /** Creates missing parent folders, then replaces the file's contents. */
    public void save(File file) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) Files.createDirectories(folder.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Replaces this configuration's contents with the file's. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        // Decoding via new String(...) replaces malformed bytes instead of failing on them.
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public abstract String saveToString();

    /** Replaces this configuration's contents; on failure the old contents are kept. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
