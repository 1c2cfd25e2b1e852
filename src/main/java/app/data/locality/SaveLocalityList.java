/*
 * Replaces the whole stored locality list inside a suspendable task. The task returns true on
 * success, and false when the database is missing or an exception is caught. invokeSuspend opens
 * an outer transaction on the database from the repository context and calls replaceLocalities.
 * That method deletes every row, bulk-inserts the list through the DAO's insert adapter and
 * rebuilds the fts_locality full-text index. Its own begin and end pairs nest inside the outer
 * transaction, so all the changes commit together only when the outer one is marked successful.
 */
package app.data.locality;

import app.data.locality.dao.LocalityDaoImpl;

import app.util.AppLogger;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;
import cz.sysazo.chmu.basic.data.source.local.AppDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

@DebugMetadata(c = "cz.sysazo.chmu.basic.data.source.LocalityRepository$saveList$2", f = "LocalityRepository.kt", l = {}, m = "invokeSuspend")
public final class SaveLocalityList extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Boolean>, Object> {
    // The list is not copied here; it is handed as is to the insert adapter.
    public final List<LocalityItem> localities;
    public final LocalityRepository repository;

    public SaveLocalityList(LocalityRepository repository, List<LocalityItem> localities, Continuation<? super SaveLocalityList> completion) {
        super(2, (Continuation) completion);
        this.repository = repository;
        this.localities = localities;
    }


    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation<Unit>) (Continuation) new SaveLocalityList(this.repository, this.localities, (Continuation) completion);
    }


    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Boolean> completion) {
        return ((SaveLocalityList) (Continuation) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }


    // Empties the locality table, inserts the given items and rebuilds the full-text index.
    public static final void replaceLocalities(AppDatabase database, List<LocalityItem> localities) {
        // The cast exposes the implementation's prepared delete statement and its database.
        LocalityDaoImpl deleteDao = (LocalityDaoImpl) database.localityDao();
        deleteDao.database.assertNotSuspendingTransaction();
        // The statement comes from a shared pool and must go back through release on both exit
        // paths below.
        SupportSQLiteStatement deleteStatement = deleteDao.deleteAllStatement.acquire();
        deleteDao.database.beginTransaction();
        // On failure, endTransaction() still runs and the statement is released before the
        // throwable is rethrown.
        try {
            deleteStatement.executeUpdateDelete();
            deleteDao.database.setTransactionSuccessful();
        } catch (Throwable throwable) {
            deleteDao.database.endTransaction();
            deleteDao.deleteAllStatement.release(deleteStatement);
            throw throwable;
        }
        // On the normal path the inner transaction ends and the statement is returned, matching
        // the catch block.
        deleteDao.database.endTransaction();
        deleteDao.deleteAllStatement.release(deleteStatement);
        // The DAO is fetched again for the insert phase.
        LocalityDaoImpl insertDao = (LocalityDaoImpl) database.localityDao();
        insertDao.database.assertNotSuspendingTransaction();
        insertDao.database.beginTransaction();
        try {
            // One statement serves every item; the adapter releases it even if an insert throws.
            // setTransactionSuccessful() is then skipped while endTransaction() still runs. An
            // empty list leaves the table empty after the delete.
            insertDao.insertAdapter.insert(localities);
            insertDao.database.setTransactionSuccessful();
        } finally {
            insertDao.database.endTransaction();
        }
        // Runs directly on the writable database, not through the DAO. 'rebuild' is SQLite's
        // full-text command that regenerates the index, so searches reflect the freshly inserted
        // rows.
        database.getOpenHelper().getWritableDatabase().execSQL("INSERT INTO fts_locality(fts_locality) VALUES('rebuild')");
    }


    @Override
    public final Object invokeSuspend(Object obj) {
        boolean result;
        ResultKt.throwOnFailure(obj);
        AppDatabase localityDb = AppDatabase.Companion.getInstance(this.repository.appContext);
        // With no database nothing is touched, and the task returns false.
        if (localityDb != null) {
            try {
                // The delete, the inserts and the rebuild all run between beginTransaction() and
                // endTransaction(). setTransactionSuccessful() is reached only if
                // replaceLocalities returns normally.
                localityDb.beginTransaction();
                try {
                    replaceLocalities(localityDb, this.localities);
                    localityDb.setTransactionSuccessful();
                } finally {
                    localityDb.endTransaction();
                }
                result = true;
            } catch (Exception exception) {
                AppLogger.logger.error(exception, new ExceptionProvider(exception));

                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
}
