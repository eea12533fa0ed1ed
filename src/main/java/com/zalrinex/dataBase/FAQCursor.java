/*
 * Writes a FAQ into the ObjectBox store in a single collect call, marked both first and complete,
 * that carries its three strings, its version and its id. The id the store returns is written back
 * into the entity.
 */
package com.zalrinex.dataBase;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class FAQCursor extends Cursor<FAQ> {
    private final static FaqEntityInfo.IdGetter idGetter = FaqEntityInfo.idGetter;

    private final static int __ID_type = FaqEntityInfo.typeProperty.id;
    private final static int __ID_language = FaqEntityInfo.languageProperty.id;
    private final static int __ID_content = FaqEntityInfo.contentProperty.id;

    private final static int __ID_version = FaqEntityInfo.versionProperty.id;

    @Override
    public long put(FAQ entity) {
        String type = entity.type;
        int __id1 = type != null ? __ID_type : 0;
        String language = entity.language;
        int __id2 = language != null ? __ID_language : 0;
        String content = entity.content;
        int __id3 = content != null ? __ID_content : 0;

        // Null strings are skipped by passing property id 0
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, type, __id2, language, __id3, content, 0, null, __ID_version, entity.version, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        entity.id = __assignedId;
        return __assignedId;
    }

    @Override
    protected long getId(FAQ entity) {
        // Reads FAQ.id through the IdGetter shared with FaqEntityInfo.
        return idGetter.getId(entity);
    }

    public FAQCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FaqEntityInfo.INSTANCE, boxStore);
    }

    /**
     * Handed out through FaqEntityInfo.getCursorFactory to build a cursor per transaction.
     */
    static final class CursorFactory implements io.objectbox.internal.CursorFactory<FAQ> {
        @Override
        public Cursor<FAQ> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FAQCursor(tx, cursor, boxStore);
        }
    }
}
