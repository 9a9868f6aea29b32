package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * An Xsi command (uri template) that the server has patched, and the versions it was patched in.
 */
public class PatchedCommand {

    private final String uri;
    private final ArrayList<PatchedCommandVersion> commandVersions;

    public PatchedCommand(String uri, ArrayList<PatchedCommandVersion> commandVersions) {
        this.uri = uri;
        this.commandVersions = commandVersions;
    }

    public String getUri() {
        return uri;
    }

    public ArrayList<PatchedCommandVersion> getCommandVersions() {
        return commandVersions;
    }
}
