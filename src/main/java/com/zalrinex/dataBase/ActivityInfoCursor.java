/*
 * Writes an ActivityInfo into the ObjectBox store in two native collect calls. The first sends
 * four string properties; the second sends the remaining two strings plus the entity's id and
 * returns the id the store assigned. Property ids are taken from ActivityInfoEntityInfo.
 */
package com.zalrinex.dataBase;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class ActivityInfoCursor extends Cursor<ActivityInfo> {
    /**
     * Property ids are read once from ActivityInfoEntityInfo when this class initializes; each is
     * the third Property constructor argument, e.g. 2 for actID.
     */
    private final static ActivityInfoEntityInfo.IdGetter idGetter = ActivityInfoEntityInfo.idGetter;

    private final static int __ID_actID = ActivityInfoEntityInfo.actIDProperty.id;
    private final static int __ID_target = ActivityInfoEntityInfo.targetProperty.id;
    private final static int __ID_baseData = ActivityInfoEntityInfo.baseDataProperty.id;
    private final static int __ID_progress = ActivityInfoEntityInfo.progressProperty.id;
    private final static int __ID_uid = ActivityInfoEntityInfo.uidProperty.id;
    private final static int __ID_configStr = ActivityInfoEntityInfo.configStrProperty.id;

    @Override
    public long put(ActivityInfo entity) {
        String actID = entity.actID;
        int __id1 = actID != null ? __ID_actID : 0;
        String target = entity.target;
        int __id2 = target != null ? __ID_target : 0;
        String baseData = entity.baseData;
        int __id3 = baseData != null ? __ID_baseData : 0;
        String progress = entity.progress;
        int __id4 = progress != null ? __ID_progress : 0;

        // Null strings are skipped by passing property id 0
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, actID, __id2, target,
                __id3, baseData, __id4, progress);

        String uid = entity.uid;
        int __id5 = uid != null ? __ID_uid : 0;
        String configStr = entity.configStr;
        int __id6 = configStr != null ? __ID_configStr : 0;

        // The id goes only into this final call. Keep it last: the first call is PUT_FLAG_FIRST and
        // this one PUT_FLAG_COMPLETE.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                __id5, uid, __id6, configStr, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // Writes the assigned id back so the caller's object carries it; for an entity whose id
        // was 0, this is the id the store picked for the new row.
        entity.id = __assignedId;
        return __assignedId;
    }

    @Override
    protected long getId(ActivityInfo entity) {
        // Delegates to the IdGetter shared with ActivityInfoEntityInfo, which reads the id field.
        return idGetter.getId(entity);
    }

    /**
     * cursor is the native handle that every collect call in put receives.
     */
    public ActivityInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ActivityInfoEntityInfo.INSTANCE, boxStore);
    }

    /**
     * Handed out through ActivityInfoEntityInfo.getCursorFactory to build a cursor per transaction.
     */
    static final class CursorFactory implements io.objectbox.internal.CursorFactory<ActivityInfo> {
        @Override
        public Cursor<ActivityInfo> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ActivityInfoCursor(tx, cursor, boxStore);
        }
    }
}
