package com.lorlevik.infrastructure;

import com.thingworx.entities.RootEntity;
import com.thingworx.entities.collections.RootEntityCollection;
import com.thingworx.entities.utils.ThingUtilities;
import com.thingworx.logging.LogUtilities;
import com.thingworx.resources.localization.RuntimeLocalizationFunctions;
import com.thingworx.resources.sessioninfo.SessionInfo;
import com.thingworx.security.context.SecurityContext;
import com.thingworx.system.managers.MediaEntityManager;
import com.thingworx.things.repository.FileRepositoryThing;
import com.thingworx.types.BaseTypes;
import com.thingworx.types.InfoTable;
import com.thingworx.types.collections.ValueCollection;
import com.thingworx.ux.media.MediaEntity;
import com.thingworx.webservices.context.ThreadLocalContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Objects;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;

public final class ThingWorxUtils {
    private final static Logger LOGGER = LogUtilities.getInstance().getApplicationLogger(ThingWorxUtils.class);
    public static final String GENERIC_STRING_LIST_FIELD_NAME = "item";
    public static final String UNLOCALIZED_TOKEN = "???";
    public static final String GENERIC_ITEM_COLUMN_NAME = "Integrity_MKS_API_Item";
    public static final String GENERIC_ITEM_CONTEXT_COLUMN_NAME = "Integrity_MKS_API_Item_Context";
    /**
     * ThingWorx always uses / as path separator
     */
    private static final char PATH_SEPARATOR_CHAR = '/';

    /**
     * Hide constructor for utility class.
     */
    private ThingWorxUtils() { 
    	//hiding constructor for utility class    	
    }
    
    public static String getCurrentUser() throws Exception {
        SessionInfo sessionInfo = new SessionInfo();
        return sessionInfo.GetCurrentUser();
    }

    /**
     * Creates or updates a Media Entity instance with content from a file.
     *
     * @param mediaEntityName Name of the Media Entity
     * @param mediaFile       File locator from where to load the media asset
     * @param description     Description to attach to the Media Entity
     * @throws Exception Thrown in case of error during operation
     */
    public static void createMediaEntity(String mediaEntityName, File mediaFile, String description) throws Exception {
        try {
            // Load file's contents into a byte[]
            try(FileInputStream fis = new FileInputStream(mediaFile); ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[65536];
                int readNum;
                while ((readNum = fis.read(buf)) != -1) {
                    bos.write(buf, 0, readNum);
                }

                byte[] bytes = bos.toByteArray();

                // Set security context
                ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

                MediaEntity entity = new MediaEntity();
                entity.setName(mediaEntityName);
                entity.setDescription(description);
                entity.setImportedContent(bytes);

                MediaEntityManager mediaEntityManager = MediaEntityManager.getInstance();

                RootEntity existingEntity = mediaEntityManager.getEntity(mediaEntityName);

                if (existingEntity != null) {
                    // A new MediaEntity object is built either way. An existing entity is updated
                    // with this fresh object rather than with the stored one.
                    mediaEntityManager.updateEntity(entity, "Updated existing media entity content", true);
                } else {
                    mediaEntityManager.createEntity(entity, "Created new media entity content", true);
                }

                // initializeEntity runs after create or update, on the object that was passed to
                // the manager.
                entity.initializeEntity();

            } // End try of FileInputStream try-with-resources

        } catch (Exception ex) {
            // Only a fixed message is logged. The exception itself reaches the caller through the
            // rethrow.
            LOGGER.error("Error occured while creating/updating Media entity");
            throw ex;
        } finally {
            ThreadLocalContext.clearSecurityContext();
        }
    }

    /**
     * Removes special characters from input string
     * @param data String potentially with special characters
     * @return  Clean string.
     */
    public static String removeIllegalCharacters(String data) {
        // This removes the listed punctuation and the plain space only. Letters, digits, '-', '_',
        // '.' and other whitespace such as tabs stay. "a b/c!" becomes "abc".
        return data.replaceAll("[\\\\`~!@#$%^&*()=+|\\]}\\[{'\";:/?><, ]", "");
    }

    /**
     * A null value leaves the field unset instead of storing null.
     */
    public static void setFieldValue(ValueCollection params, String fieldName, Object value, BaseTypes baseType) throws Exception {
        if (value != null) {
            params.SetValue(fieldName, value, baseType);
        }
    }

    /**
     * The checks run in order. Float and Double both map to Number. Any other type, e.g. Short or
     * BigDecimal, is stored as its toString(). A null value leaves the field unset.
     */
    public static void setFieldValue(ValueCollection values, String fieldName, Object fieldValue) throws Exception {
        if (fieldValue == null)
            return;

        if (fieldValue instanceof Boolean)
            values.SetBooleanValue(fieldName, fieldValue);
        else if (fieldValue instanceof Integer)
            values.SetIntegerValue(fieldName, fieldValue);
        else if (fieldValue instanceof Long)
            values.SetLongValue(fieldName, fieldValue);
        else if (fieldValue instanceof Double || fieldValue instanceof Float)
            values.SetNumberValue(fieldName, fieldValue);
        else if (fieldValue instanceof DateTime)
            values.SetDateTimeValue(fieldName, fieldValue);
        else if (fieldValue instanceof InfoTable)
            values.SetInfoTableValue(fieldName, fieldValue);
        else if (fieldValue instanceof JSONObject)
            values.SetJSONValue(fieldName, fieldValue);
        else
            values.SetStringValue(fieldName, fieldValue.toString());
    }

    /**
     * Deletes all MediaEntities whose name starts with the input prefix
     *
     * @param mediaEntityPrefix Prefix of the Media Entities names that are to be deleted
     * @throws Exception To throw exception from caller level
     */
    public static void deleteMediaEntities(String mediaEntityPrefix) throws Exception {
        try {

            // Set security context
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

            MediaEntityManager mediaEntityManager = MediaEntityManager.getInstance();

            RootEntityCollection rootEntityCollection = mediaEntityManager.getEntityCollection();
            // Names are collected before the loop, so deleting inside the loop works on this list,
            // not on the live collection. An empty prefix matches every media entity.
            ArrayList<String> entityNames = rootEntityCollection.getNames();
            for (String entityName : entityNames) {
                if (entityName.startsWith(mediaEntityPrefix)) {
                    // The entity is looked up again, and names that no longer resolve are skipped.
                    MediaEntity mediaEntity = mediaEntityManager.getEntityDirect(entityName);
                    if (mediaEntity != null) {
                        try {
                            mediaEntityManager.deleteEntity(entityName, "cleaning up media entities with prefix " + mediaEntityPrefix, true);
                        } catch (Exception ex) {
                            // A single failed delete is logged and the loop continues with the
                            // remaining names.
                            LOGGER.error("Error occured while deleting Media entity: " + entityName);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Error occured while deleting Media entities. " + ex.getMessage());
            throw ex;
        } finally {
            ThreadLocalContext.clearSecurityContext();
        }
    }

    /**
     * Return the localized token for the user's session locale.
     *
     * @param token the original token locator string
     * @return the localized string or the original string if no localized value was found
     */
    public static String localizeToken(String token) {
        String localized;
        try {
            localized = RuntimeLocalizationFunctions.getEffectiveToken(token);
        } catch (Exception ex) {
            return token;

        }
        // "???" is the unlocalized marker. Both it and any lookup exception fall back to the
        // original token.
        if (localized.equals(UNLOCALIZED_TOKEN)) {
            return token;
        } else {
            return localized;
        }
    }

    /**
     * Ensures if supplied non-null parameter.
     * @param parameterName  parameter name.
     * @param parameter parameter value
     */
    public static void ensureParameterIsPresent(String parameterName, Object parameter) {
        if (parameter == null) {
            throw new IllegalArgumentException("Missing parameter: " + parameterName);
        }
    }

    /**
     * Gets absolute path on host for provided path in the in the TWX file repository.
     *
     * @param twxPath path in thingworx, starting with file repository name, i.e. "ThingsPackageStorage/Products/EM/ThingPackage1", or "MashupAssets/images/1x1-000000.png" 
     * @return the absolute path of the file on the host
     */
    public static String getAbsolutePathForRelativeFileRepositoryPath(String twxPath) throws Exception {
    	//normalizing the passed path
    	twxPath = twxPath.trim();
    	String repositoryName=null;
    	// The repository name is the text before the first '/', after trimming. A path with no
    	// '/', such as "MashupAssets", is rejected.
    	if (twxPath.indexOf(PATH_SEPARATOR_CHAR) > -1) {
    		repositoryName = twxPath.substring(0,twxPath.indexOf(PATH_SEPARATOR_CHAR));
            // A missing thing fails requireNonNull with the message below. A thing that is not a
            // file repository fails the cast.
            FileRepositoryThing fileRepository = (FileRepositoryThing) ThingUtilities.findThing(repositoryName);
            Objects.requireNonNull(fileRepository,"Illegal path, the repository "+repositoryName+" doesn't exist.");
            // The remainder keeps its leading '/'. "MashupAssets/images/a.png" becomes rootPath +
            // "/images/a.png".
            File file = new File(fileRepository.getRootPath() + (twxPath.substring(repositoryName.length())));
            Path rootPath = Paths.get(fileRepository.getRootPath()).toAbsolutePath().normalize();
            Path filePath = file.toPath().toAbsolutePath().normalize();
            // normalize() resolves "..", so "Repo/../other" lands outside the root and is
            // rejected. Path.startsWith compares whole name elements, so root "/data/repo" does
            // not accept "/data/repo2/x".
            if (!filePath.startsWith(rootPath)) {
                throw new IllegalArgumentException("Illegal path, the path is outside of the repository " + repositoryName + ".");
            }
            // The returned path is not normalized. It may still hold ".." segments, but only ones
            // that resolve inside the root.
            return file.getAbsolutePath();
    	}else {
    		throw new IllegalArgumentException("Illegal path, no file repository name specified.");
    	}
    }
    
}
