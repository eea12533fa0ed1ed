/*
 * Describes the Update entity to ObjectBox: sixteen properties with their ordinals and ids, the id
 * property, entity and database names, and the cursor factory and id getter. UpdateCursor takes
 * its property ids from the Property fields here, and Update builds its query conditions from
 * them.
 */
package com.zalrinex.dataBase;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

public final class UpdateEntityInfo implements EntityInfo<Update> {

    public final static Class<Update> entityClass = Update.class;

    public final static CursorFactory<Update> cursorFactory = new UpdateCursor.CursorFactory();

    final static UpdateEntityInfo.IdGetter idGetter = new UpdateEntityInfo.IdGetter();

    /**
     * Declared ahead of the Property fields that take it; static fields initialize in textual
     * order, so a later position would leave it null for them.
     */
    public final static UpdateEntityInfo INSTANCE = new UpdateEntityInfo();

    /**
     * Constructor arguments are entity, ordinal, property id, type and name. Every property's id
     * is its ordinal plus one, so this one is 1 and status is 16. Only this property passes true
     * and a database name.
     */
    public final static Property idProperty = new Property(INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property versionProperty = new Property(INSTANCE, 1, 2, String.class, "version");
    public final static Property patchVersionProperty = new Property(INSTANCE, 2, 3, String.class, "patchVersion");
    public final static Property targetVersionProperty = new Property(INSTANCE, 3, 4, String.class, "targetVersion");
    public final static Property targetPatchVersionProperty = new Property(INSTANCE, 4, 5, String.class, "targetPatchVersion");
    public final static Property targetVersionNameProperty = new Property(INSTANCE, 5, 6, String.class, "targetVersionName");
    /**
     * award, canSkip and alerted are the only int properties, and UpdateCursor sends them in its
     * final collect call.
     */
    public final static Property awardProperty = new Property(INSTANCE, 6, 7, int.class, "award");
    public final static Property canSkipProperty = new Property(INSTANCE, 7, 8, int.class, "canSkip");
    public final static Property alertedProperty = new Property(INSTANCE, 8, 9, int.class, "alerted");
    public final static Property apkModeProperty = new Property(INSTANCE, 9, 10, String.class, "apkMode");
    public final static Property urlProperty = new Property(INSTANCE, 10, 11, String.class, "url");
    public final static Property descProperty = new Property(INSTANCE, 11, 12, String.class, "desc");
    public final static Property textViewProperty = new Property(INSTANCE, 12, 13, String.class, "textView");
    public final static Property domainProperty = new Property(INSTANCE, 13, 14, String.class, "domain");
    public final static Property fileNameProperty = new Property(INSTANCE, 14, 15, String.class, "fileName");
    public final static Property statusProperty = new Property(INSTANCE, 15, 16, String.class, "status");

    /**
     * Order matches the ordinals 0 to 15, which differs from the order in which UpdateCursor
     * batches the strings.
     */
    public final static Property[] allProperties = new Property[]{
            idProperty,
            versionProperty,
            patchVersionProperty,
            targetVersionProperty,
            targetPatchVersionProperty,
            targetVersionNameProperty,
            awardProperty,
            canSkipProperty,
            alertedProperty,
            apkModeProperty,
            urlProperty,
            descProperty,
            textViewProperty,
            domainProperty,
            fileNameProperty,
            statusProperty
    };

    public final static Property primaryKeyProperty = idProperty;

    @Override
    public Property[] getAllProperties() {
        return allProperties;
    }

    @Override
    public CursorFactory<Update> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public io.objectbox.internal.IdGetter<Update> getIdGetter() {
        return idGetter;
    }

    /**
     * Reads the id field; UpdateCursor.getId goes through this same instance.
     */
    static final class IdGetter implements io.objectbox.internal.IdGetter<Update> {
        @Override
        public long getId(Update object) {
            return object.id;
        }
    }

    @Override
    public Class<Update> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "Update";
    }

    @Override
    public String getDbName() {
        return "Update";
    }

    @Override
    public int getEntityId() {
        // Distinct from the 1 and 6 used for ActivityInfo and FAQ.
        return 7;
    }

    @Override
    public Property getIdProperty() {
        return primaryKeyProperty;
    }
}
