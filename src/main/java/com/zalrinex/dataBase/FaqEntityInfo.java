package com.zalrinex.dataBase;

import io.objectbox.Property;

/**
 * Static metadata for FAQ: properties, cursor factory, id getter, class and entity name.
 */
public final class FaqEntityInfo implements T6.b_2 {

    public final static Class<FAQ> entityClass = FAQ.class;

    public final static X6.a_2 cursorFactory = new FAQCursor.CursorFactory();

    final static FaqEntityInfo.IdGetter idGetter = new FaqEntityInfo.IdGetter();

    /**
     * Must precede the Property fields, which pass INSTANCE while static initialisation runs in
     * textual order.
     */
    public final static FaqEntityInfo INSTANCE = new FaqEntityInfo();

    public final static Property idProperty = new Property(INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property typeProperty = new Property(INSTANCE, 1, 2, String.class, "type");
    /**
     * version is the only non-string, non-id property, stored as int.
     */
    public final static Property versionProperty = new Property(INSTANCE, 2, 3, int.class, "version");
    public final static Property languageProperty = new Property(INSTANCE, 3, 4, String.class, "language");
    public final static Property contentProperty = new Property(INSTANCE, 4, 5, String.class, "content");

    public final static Property[] allProperties = new Property[]{
            idProperty,
            typeProperty,
            versionProperty,
            languageProperty,
            contentProperty
    };

    public final static Property primaryKeyProperty = idProperty;

    @Override
    public Property[] Y() {
        return allProperties;
    }

    @Override
    public X6.a_2 s0() {
        return cursorFactory;
    }

    @Override
    public X6.b_2 B() {
        return idGetter;
    }

    static final class IdGetter implements X6.b_2 {
    }

    @Override
    public Class<FAQ> a0() {
        return entityClass;
    }

    @Override
    public String j0() {
        // This literal stays "FAQ" whatever the class is called.
        return "FAQ";
    }
}
