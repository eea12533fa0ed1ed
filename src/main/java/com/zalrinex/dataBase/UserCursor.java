/*
 * Writes a User into the ObjectBox store in one collect call marked first and complete. data and
 * last_login are its only properties and USER_UID is the key; the returned id is stored back into
 * USER_UID.
 */
package com.zalrinex.dataBase;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class UserCursor extends Cursor<User> {
    /**
     * The getter and property ids come from UserEntityInfo, whose DATA and LAST_LOGIN fields
     * supply the ids for data and last_login.
     */
    private final static UserEntityInfo.UserIdGetter idGetter = UserEntityInfo.ID_GETTER;

    private final static int __ID_data = UserEntityInfo.DATA.id;
    private final static int __ID_last_login = UserEntityInfo.LAST_LOGIN.id;

    @Override
    public long put(User entity) {
        String data = entity.data;
        int __id1 = data != null ? __ID_data : 0;
        String last_login = entity.last_login;
        int __id2 = last_login != null ? __ID_last_login : 0;

        // Null strings are skipped by passing property id 0
        long __assignedId = collect313311(cursor, entity.USER_UID, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, data, __id2, last_login, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // Writes back into USER_UID, the entity's key, so a new user carries the id the store
        // assigned.
        entity.USER_UID = __assignedId;
        return __assignedId;
    }

    @Override
    protected long getId(User entity) {
        return idGetter.getId(entity);
    }

    public UserCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, UserEntityInfo.INSTANCE, boxStore);
    }

    static final class CursorFactory implements io.objectbox.internal.CursorFactory<User> {
        @Override
        public Cursor<User> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new UserCursor(tx, cursor, boxStore);
        }
    }
}
