/*
 * Describes the User entity to ObjectBox: its entity and database name, its three properties and
 * which one is the id, plus the cursor factory and id getter the store uses to read and write User
 * objects. All of these are built once during class initialization, and each getter returns those
 * shared objects.
 */
package com.zalrinex.dataBase;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class UserEntityInfo implements EntityInfo<User> {
    public static final Class<User> ENTITY_CLASS = User.class;

    public static final CursorFactory<User> CURSOR_FACTORY = new UserCursor.CursorFactory();

    static final class UserIdGetter implements IdGetter<User> {
        @Override
        public long getId(User object) {
            // The id is read straight from USER_UID, so that field is also the ObjectBox id.
            return object.USER_UID;
        }
    }

    static final UserIdGetter ID_GETTER = new UserIdGetter();

    /**
     * INSTANCE is declared before the static block, so it is already non-null when the Property
     * constructors below receive it as their owner.
     */
    public static final UserEntityInfo INSTANCE = new UserEntityInfo();

    public static final Property<User> USER_UID;

    public static final Property<User> DATA;

    public static final Property<User> LAST_LOGIN;

    public static final Property[] ALL_PROPERTIES;

    public static final Property<User> ID_PROPERTY;

    static {
        // Arguments are the entity, ordinal 0, property id 1, type, name, the id flag and the
        // database name; DATA and LAST_LOGIN continue with ordinal/id pairs 1/2 and 2/3.
        USER_UID = new Property(INSTANCE, 0, 1, long.class, "USER_UID", true, "USER_UID");

        DATA = new Property(INSTANCE, 1, 2, String.class, "data");

        LAST_LOGIN = new Property(INSTANCE, 2, 3, String.class, "last_login");

        ALL_PROPERTIES = new Property[]{USER_UID, DATA, LAST_LOGIN};
        ID_PROPERTY = USER_UID;
    }

    @Override
    public String getEntityName() {
        return "User";
    }

    @Override
    public Class getEntityClass() {
        return User.class;
    }

    @Override
    public CursorFactory<User> getCursorFactory() {
        return CURSOR_FACTORY;
    }

    @Override
    public IdGetter<User> getIdGetter() {
        return ID_GETTER;
    }

    @Override
    public Property[] getAllProperties() {
        return ALL_PROPERTIES;
    }

    @Override
    public String getDbName() {
        return "User";
    }

    @Override
    public int getEntityId() {
        return 5;
    }

    @Override
    public Property<User> getIdProperty() {
        return ID_PROPERTY;
    }
}
