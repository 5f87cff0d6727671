/* Replacement of the Integrity Java API (com.mks.api), own code written from the project's calls; not the vendor library. */
package com.mks.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A command of an application ("im"), with its options and selection. */
public class Command implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String app;
    private final String commandName;
    private final List<Option> options = new ArrayList<>();
    private final List<String> selection = new ArrayList<>();

    public Command(String app, String commandName) {
        this.app = app;
        this.commandName = commandName;
    }

    public void addOption(Option option) {
        options.add(option);
    }

    public void addSelection(String item) {
        selection.add(item);
    }

    public String getApp() {
        return app;
    }

    public String getCommandName() {
        return commandName;
    }

    public List<Option> getOptionList() {
        return options;
    }

    public List<String> getSelection() {
        return selection;
    }
}
