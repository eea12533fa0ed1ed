/*
 * Describes the ActivityInfo entity to ObjectBox: its seven properties with their ordinals and
 * ids, the id property, the entity and database names, and the factory and id getter the store
 * uses to create cursors and read keys. ActivityInfoCursor reads its property ids from the
 * Property fields here.
 */
package com.zalrinex.dataBase;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

public final class ActivityInfoEntityInfo implements EntityInfo<ActivityInfo> {

    public final static Class<ActivityInfo> entityClass = ActivityInfo.class;

    public final static CursorFactory<ActivityInfo> cursorFactory = new ActivityInfoCursor.CursorFactory();

    final static ActivityInfoEntityInfo.IdGetter idGetter = new ActivityInfoEntityInfo.IdGetter();

    /**
     * Declared before the Property fields that take it. Static fields initialize in textual order,
     * so moving it below them would give each Property a null entity.
     */
    public final static ActivityInfoEntityInfo INSTANCE = new ActivityInfoEntityInfo();

    /**
     * Arguments are entity, ordinal, property id, type and name. Ordinals follow the order of
     * allProperties, and ids start at 1. Only this property passes true to mark it as the id, with
     * "id" as its database name.
     */
    public final static Property idProperty = new Property(INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property actIDProperty = new Property(INSTANCE, 1, 2, String.class, "actID");
    public final static Property targetProperty = new Property(INSTANCE, 2, 3, String.class, "target");
    public final static Property baseDataProperty = new Property(INSTANCE, 3, 4, String.class, "baseData");
    public final static Property progressProperty = new Property(INSTANCE, 4, 5, String.class, "progress");
    public final static Property uidProperty = new Property(INSTANCE, 5, 6, String.class, "uid");
    public final static Property configStrProperty = new Property(INSTANCE, 6, 7, String.class, "configStr");

    public final static Property[] allProperties = new Property[]{
            idProperty,
            actIDProperty,
            targetProperty,
            baseDataProperty,
            progressProperty,
            uidProperty,
            configStrProperty
    };

    public final static Property primaryKeyProperty = idProperty;

    @Override
    public Property[] getAllProperties() {
        return allProperties;
    }

    @Override
    public CursorFactory<ActivityInfo> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public io.objectbox.internal.IdGetter<ActivityInfo> getIdGetter() {
        return idGetter;
    }

    static final class IdGetter implements io.objectbox.internal.IdGetter<ActivityInfo> {
        @Override
        public long getId(ActivityInfo object) {
            return object.id;
        }
    }

    @Override
    public Class<ActivityInfo> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "ActivityInfo";
    }

    @Override
    public String getDbName() {
        return "ActivityInfo";
    }

    @Override
    public int getEntityId() {
        // The entity id the store checks against its model for this entity; it is distinct from
        // FAQ's 6 and Update's 7.
        return 1;
    }

    @Override
    public Property getIdProperty() {
        return primaryKeyProperty;
    }
}
