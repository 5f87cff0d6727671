/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.things.repository;

import com.thingworx.things.Thing;

/** A file repository: a thing whose files lie under a folder of this machine. */
public class FileRepositoryThing extends Thing {
    private final String rootPath;

    public FileRepositoryThing(String name, String rootPath) {
        setName(name);
        this.rootPath = rootPath;
    }

    public String getRootPath() {
        return rootPath;
    }
}
