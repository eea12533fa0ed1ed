/*
 * Describes the FAQ entity to ObjectBox: five properties with ordinals and ids, the id property,
 * the names, and the cursor factory and id getter. FAQCursor reads the Property fields here for
 * the ids it passes in put, and FAQ.sendFaqs reads them to build its query conditions.
 */
package com.zalrinex.dataBase;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

public final class FaqEntityInfo implements EntityInfo<FAQ> {

    public final static Class<FAQ> entityClass = FAQ.class;

    public final static CursorFactory<FAQ> cursorFactory = new FAQCursor.CursorFactory();

    final static FaqEntityInfo.IdGetter idGetter = new FaqEntityInfo.IdGetter();

    /**
     * Must precede the Property fields, which receive it during static initialization in textual
     * order.
     */
    public final static FaqEntityInfo INSTANCE = new FaqEntityInfo();

    public final static Property idProperty = new Property(INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property typeProperty = new Property(INSTANCE, 1, 2, String.class, "type");
    /**
     * version is the only int property, and FAQ.sendFaqs compares it with greaterOrEqual.
     */
    public final static Property versionProperty = new Property(INSTANCE, 2, 3, int.class, "version");
    public final static Property languageProperty = new Property(INSTANCE, 3, 4, String.class, "language");
    public final static Property contentProperty = new Property(INSTANCE, 4, 5, String.class, "content");

    /**
     * Order matches each property's ordinal, 0 to 4.
     */
    public final static Property[] allProperties = new Property[]{
            idProperty,
            typeProperty,
            versionProperty,
            languageProperty,
            contentProperty
    };

    public final static Property primaryKeyProperty = idProperty;

    @Override
    public Property[] getAllProperties() {
        return allProperties;
    }

    @Override
    public CursorFactory<FAQ> getCursorFactory() {
        return cursorFactory;
    }

    @Override
    public io.objectbox.internal.IdGetter<FAQ> getIdGetter() {
        return idGetter;
    }

    static final class IdGetter implements io.objectbox.internal.IdGetter<FAQ> {
        @Override
        public long getId(FAQ object) {
            return object.id;
        }
    }

    @Override
    public Class<FAQ> getEntityClass() {
        return entityClass;
    }

    @Override
    public String getEntityName() {
        return "FAQ";
    }

    @Override
    public String getDbName() {
        return "FAQ";
    }

    @Override
    public int getEntityId() {
        // Differs from the 1 and 7 returned for ActivityInfo and Update.
        return 6;
    }

    @Override
    public Property getIdProperty() {
        return primaryKeyProperty;
    }
}
