/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.ux.media;

import com.thingworx.entities.RootEntity;

/** A media entity: a name, a description and its content. */
public class MediaEntity extends RootEntity {
    private byte[] content;

    public void setImportedContent(byte[] content) {
        this.content = content;
    }

    public byte[] getImportedContent() {
        return content;
    }

    /** Nothing to prepare: the stand-in serves the content as stored. */
    public void initializeEntity() {
    }
}
