/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.system.managers;

import com.thingworx.ux.media.MediaEntity;

public class MediaEntityManager extends EntityManager<MediaEntity> {
    private static final MediaEntityManager INSTANCE = new MediaEntityManager();

    public static MediaEntityManager getInstance() {
        return INSTANCE;
    }
}
