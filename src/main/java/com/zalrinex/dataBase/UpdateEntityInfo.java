package com.zalrinex.dataBase;

import io.objectbox.Property;

/**
 * Static metadata for Update: sixteen properties, cursor factory, id getter, class and entity
 * name.
 */
public final class UpdateEntityInfo implements T6.b_2 {

    public final static Class<Update> entityClass = Update.class;

    public final static X6.a_2 cursorFactory = new UpdateCursor.CursorFactory();

    final static UpdateEntityInfo.IdGetter idGetter = new UpdateEntityInfo.IdGetter();

    /**
     * Must precede the Property fields, which pass INSTANCE while static initialisation runs in
     * textual order.
     */
    public final static UpdateEntityInfo INSTANCE = new UpdateEntityInfo();

    /**
     * The second constructor argument runs 0 to 15 in field order, and the third runs one higher.
     */
    public final static Property idProperty = new Property(INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property versionProperty = new Property(INSTANCE, 1, 2, String.class, "version");
    public final static Property patchVersionProperty = new Property(INSTANCE, 2, 3, String.class, "patchVersion");
    public final static Property targetVersionProperty = new Property(INSTANCE, 3, 4, String.class, "targetVersion");
    public final static Property targetPatchVersionProperty = new Property(INSTANCE, 4, 5, String.class, "targetPatchVersion");
    public final static Property targetVersionNameProperty = new Property(INSTANCE, 5, 6, String.class, "targetVersionName");
    /**
     * award, canSkip and alerted are the only int properties. The rest besides id are strings.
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
    /**
     * findCompletedUpdate queries this property for "COMPLETE".
     */
    public final static Property statusProperty = new Property(INSTANCE, 15, 16, String.class, "status");

    /**
     * Listed in the same order as the index arguments above.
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
    public Class<Update> a0() {
        return entityClass;
    }

    @Override
    public String j0() {
        // This literal stays "Update" whatever the class is called.
        return "Update";
    }
}
