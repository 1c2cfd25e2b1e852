/*
 * Runs a suspendable lookup that returns the first locality row whose row index and column index
 * both fall inside the given ranges, or null if none match. The repository and the four bounds are
 * kept in final fields. create copies them into a fresh instance bound to a new continuation, and
 * invoke builds that instance and runs invokeSuspend with Unit. invokeSuspend opens the database
 * from the repository's context, runs one bound query through the DAO's database and maps at most
 * one cursor row into a LocalityItem. It closes the cursor and releases the statement in a finally
 * block.
 */
package app.data.locality;

import android.database.Cursor;

import app.data.locality.dao.LocalityDao;
import app.data.locality.dao.LocalityDaoImpl;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;
import cz.sysazo.chmu.basic.data.source.local.AppDatabase;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(c = "cz.sysazo.chmu.basic.data.source.LocalityRepository$loadFirstByAreaIndexRange$2", f = "LocalityRepository.kt", l = {}, m = "invokeSuspend")
public final class LoadFirstByAreaIndexRange extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super LocalityItem>, Object> {
    public final LocalityRepository repository;
    // Bounds are inclusive at both ends because SQL BETWEEN includes them. A from value greater
    // than its to value matches no row.
    public final int rowFrom;
    public final int rowTo;
    public final int colFrom;
    public final int colTo;

    public LoadFirstByAreaIndexRange(LocalityRepository repository, int rowFrom, int rowTo, int colFrom, int colTo, Continuation<? super LoadFirstByAreaIndexRange> completion) {
        super(2, (Continuation) completion);
        this.repository = repository;
        this.rowFrom = rowFrom;
        this.rowTo = rowTo;
        this.colFrom = colFrom;
        this.colTo = colTo;
    }


    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // The incoming value is ignored. Each call yields a new instance carrying the same
        // repository and bounds.
        return (Continuation<Unit>) (Continuation) new LoadFirstByAreaIndexRange(this.repository, this.rowFrom, this.rowTo, this.colFrom, this.colTo, (Continuation) completion);
    }


    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super LocalityItem> completion) {
        return ((LoadFirstByAreaIndexRange) (Continuation) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }


    @Override
    public final Object invokeSuspend(Object obj) {
        LocalityDao localityDao;
        // Rethrows if the resumed value holds a failure. Otherwise the argument is unused.
        ResultKt.throwOnFailure(obj);
        AppDatabase db = AppDatabase.Companion.getInstance(this.repository.appContext);
        LocalityItem result = null;
        // If either the database or its DAO is null, the query is skipped and the method returns
        // null.
        if (!(db == null || (localityDao = db.localityDao()) == null)) {
            // The cast exposes the implementation's database and typeConverter fields. Any other
            // LocalityDao implementation would throw ClassCastException here.
            LocalityDaoImpl dao = (LocalityDaoImpl) localityDao;
            // The 4 is the number of placeholders. Rows bind to positions 1 and 2 and columns to 3
            // and 4, so the bind calls below must keep that order. There is no ORDER BY, so which
            // matching row LIMIT 1 returns depends on SQLite's scan order.
            RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM locality WHERE row_index BETWEEN ? AND ? AND col_index BETWEEN ? AND ? LIMIT 1", 4);
            _statement.bindLong(1, this.rowFrom);
            _statement.bindLong(2, this.rowTo);
            _statement.bindLong(3, this.colFrom);
            _statement.bindLong(4, this.colTo);
            // Room's guard against running this blocking query inside a suspending transaction.
            dao.database.assertNotSuspendingTransaction();
            // false asks Room not to copy the cursor into memory, and null passes no cancellation
            // signal.
            Cursor _cursor = DBUtil.query(dao.database, _statement, false, null);
            try {
                // Each lookup throws if its column is missing, so a schema mismatch fails before
                // any row is read.
                int _columnIndexId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                int _columnIndexType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                int _columnIndexName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                int _columnIndexNameNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "name_norm");
                int _columnIndexRowIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "row_index");
                int _columnIndexColIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "col_index");
                int _columnIndexCsuCode = CursorUtil.getColumnIndexOrThrow(_cursor, "csu_code");
                int _columnIndexVillage = CursorUtil.getColumnIndexOrThrow(_cursor, "village");
                int _columnIndexVillageNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "village_norm");
                int _columnIndexDistrict = CursorUtil.getColumnIndexOrThrow(_cursor, "district");
                // Only the first row is read. An empty result leaves result null.
                if (_cursor.moveToFirst()) {
                    LocalityItem localityItem = new LocalityItem();
                    // Nullable integer columns are checked with isNull first, so a NULL stays null
                    // instead of being read as a number.
                    localityItem.id = _cursor.isNull(_columnIndexId) ? null : Integer.valueOf(_cursor.getInt(_columnIndexId));
                    Integer _tmpType = _cursor.isNull(_columnIndexType) ? null : Integer.valueOf(_cursor.getInt(_columnIndexType));
                    // The converter receives null when the type column is NULL.
                    localityItem.type = dao.typeConverter.toLocalityType(_tmpType);
                    // Text columns are read directly, and getString yields null for NULL.
                    localityItem.name = _cursor.getString(_columnIndexName);
                    localityItem.nameNorm = _cursor.getString(_columnIndexNameNorm);
                    localityItem.rowIndex = _cursor.isNull(_columnIndexRowIndex) ? null : Integer.valueOf(_cursor.getInt(_columnIndexRowIndex));
                    localityItem.colIndex = _cursor.isNull(_columnIndexColIndex) ? null : Integer.valueOf(_cursor.getInt(_columnIndexColIndex));
                    localityItem.csuCode = _cursor.isNull(_columnIndexCsuCode) ? null : Integer.valueOf(_cursor.getInt(_columnIndexCsuCode));
                    localityItem.village = _cursor.getString(_columnIndexVillage);
                    localityItem.villageNorm = _cursor.getString(_columnIndexVillageNorm);
                    localityItem.district = _cursor.getString(_columnIndexDistrict);
                    result = localityItem;
                }
            } finally {
                _cursor.close();
                _statement.release();
            }
        }
        return result;
    }
}
