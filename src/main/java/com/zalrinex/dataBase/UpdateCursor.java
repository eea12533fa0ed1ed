/*
 * Writes an Update into the ObjectBox store as four native collect calls made in a fixed sequence.
 * Three calls carry four strings each; a last call carries the three int fields and the entity id,
 * and its return value is the id the store assigned. Property ids come from UpdateEntityInfo and
 * are read once when the class initializes.
 */
package com.zalrinex.dataBase;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class UpdateCursor extends Cursor<Update> {
    private final static UpdateEntityInfo.IdGetter idGetter = UpdateEntityInfo.idGetter;

    /**
     * Each is the third constructor argument of the matching Property, e.g. 2 for version and 16
     * for status.
     */
    private final static int __ID_version = UpdateEntityInfo.versionProperty.id;
    private final static int __ID_patchVersion = UpdateEntityInfo.patchVersionProperty.id;
    private final static int __ID_targetVersion = UpdateEntityInfo.targetVersionProperty.id;
    private final static int __ID_targetPatchVersion = UpdateEntityInfo.targetPatchVersionProperty.id;
    private final static int __ID_targetVersionName = UpdateEntityInfo.targetVersionNameProperty.id;
    private final static int __ID_apkMode = UpdateEntityInfo.apkModeProperty.id;
    private final static int __ID_url = UpdateEntityInfo.urlProperty.id;
    private final static int __ID_desc = UpdateEntityInfo.descProperty.id;
    private final static int __ID_textView = UpdateEntityInfo.textViewProperty.id;
    private final static int __ID_domain = UpdateEntityInfo.domainProperty.id;
    private final static int __ID_fileName = UpdateEntityInfo.fileNameProperty.id;
    private final static int __ID_status = UpdateEntityInfo.statusProperty.id;
    private final static int __ID_award = UpdateEntityInfo.awardProperty.id;
    private final static int __ID_canSkip = UpdateEntityInfo.canSkipProperty.id;
    private final static int __ID_alerted = UpdateEntityInfo.alertedProperty.id;

    @Override
    public long put(Update entity) {
        String version = entity.version;
        int __id1 = version != null ? __ID_version : 0;
        String patchVersion = entity.patchVersion;
        int __id2 = patchVersion != null ? __ID_patchVersion : 0;
        String targetVersion = entity.targetVersion;
        int __id3 = targetVersion != null ? __ID_targetVersion : 0;
        String targetPatchVersion = entity.targetPatchVersion;
        int __id4 = targetPatchVersion != null ? __ID_targetPatchVersion : 0;

        // Strings go in batches of four; null strings are skipped by passing property id 0
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, version, __id2, patchVersion,
                __id3, targetVersion, __id4, targetPatchVersion);

        // Batches need not follow property id order: this second one holds ids 6, 10, 11 and 12.
        String targetVersionName = entity.targetVersionName;
        int __id5 = targetVersionName != null ? __ID_targetVersionName : 0;
        String apkMode = entity.apkMode;
        int __id6 = apkMode != null ? __ID_apkMode : 0;
        String url = entity.url;
        int __id7 = url != null ? __ID_url : 0;
        String desc = entity.desc;
        int __id8 = desc != null ? __ID_desc : 0;

        // Keep the calls in this order. The flag argument is PUT_FLAG_FIRST on the first call, 0 on
        // the middle ones, and PUT_FLAG_COMPLETE on the final call that carries the id.
        collect400000(cursor, 0, 0,
                __id5, targetVersionName, __id6, apkMode,
                __id7, url, __id8, desc);

        // Third batch, property ids 13 to 16.
        String textView = entity.textView;
        int __id9 = textView != null ? __ID_textView : 0;
        String domain = entity.domain;
        int __id10 = domain != null ? __ID_domain : 0;
        String fileName = entity.fileName;
        int __id11 = fileName != null ? __ID_fileName : 0;
        String status = entity.status;
        int __id12 = status != null ? __ID_status : 0;

        collect400000(cursor, 0, 0,
                __id9, textView, __id10, domain,
                __id11, fileName, __id12, status);

        // The three ints go with their own property ids and no null check, since an int cannot be
        // null; the fourth pair, 0 and 0L, is unused. This is the only call given entity.id.
        long __assignedId = collect004000(cursor, entity.id, PUT_FLAG_COMPLETE,
                __ID_award, entity.award, __ID_canSkip, entity.canSkip, __ID_alerted, entity.alerted, 0, 0L);
        // Written back so the caller's Update holds the assigned id.
        entity.id = __assignedId;
        return __assignedId;
    }

    @Override
    protected long getId(Update entity) {
        // Reads Update.id through the IdGetter shared with UpdateEntityInfo.
        return idGetter.getId(entity);
    }

    /**
     * cursor is the native handle that every collect call in put receives.
     */
    public UpdateCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, UpdateEntityInfo.INSTANCE, boxStore);
    }

    /**
     * Handed out through UpdateEntityInfo.getCursorFactory to build a cursor per transaction.
     */
    static final class CursorFactory implements io.objectbox.internal.CursorFactory<Update> {
        @Override
        public Cursor<Update> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new UpdateCursor(tx, cursor, boxStore);
        }
    }
}
