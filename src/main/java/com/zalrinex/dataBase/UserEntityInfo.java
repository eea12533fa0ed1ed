package com.zalrinex.dataBase;

import io.objectbox.Property;

public final class UserEntityInfo implements T6.b_2 {
    public static final Class<User> ENTITY_CLASS = User.class;

    public static final X6.a_2 CURSOR_FACTORY = new UserCursor.CursorFactory();

    static final class UserCursorFactory implements X6.b_2 {

    }

    static final UserCursorFactory USER_CURSOR_FACTORY = new UserCursorFactory();

    public static final UserEntityInfo INSTANCE = new UserEntityInfo();

    public static final Property<User> USER_UID;

    public static final Property<User> DATA;

    public static final Property<User> LAST_LOGIN;

    public static final Property[] ALL_PROPERTIES;

    public static final Property<User> ID_PROPERTY;

    static {
        // INSTANCE is declared above this block, so it is already built when each Property takes
        // it as owner. Moving that declaration below this block would pass null to every Property.
        Property uidProperty = new Property(INSTANCE, 0, 1, long.class, "USER_UID", true, "USER_UID");
        USER_UID = uidProperty;

        Property dataProperty = new Property(INSTANCE, 1, 2, String.class, "data");
        DATA = dataProperty;

        Property lastLoginProperty = new Property(INSTANCE, 2, 3, String.class, "last_login");
        LAST_LOGIN = lastLoginProperty;

        // ALL_PROPERTIES keeps the index order 0, 1, 2 given to each Property, and USER_UID also
        // serves as the ID property.
        ALL_PROPERTIES = new Property[]{uidProperty, dataProperty, lastLoginProperty};
        ID_PROPERTY = uidProperty;
    }

    @Override
    public String j0() {
        return "User";
    }

    @Override
    public Class a0() {
        return User.class;
    }

    @Override
    public X6.a_2 s0() {
        return CURSOR_FACTORY;
    }

    @Override
    public X6.b_2 B() {
        return USER_CURSOR_FACTORY;
    }

    @Override
    public Property[] Y() {
        return ALL_PROPERTIES;
    }
}
