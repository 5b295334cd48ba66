package com.lanredex.container;

/**
 * One file that a json_info list names: its path below the asset folder and its size in bytes.
 */
public final class FileEntry {
    public final String name;
    public final long size;

    public FileEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
