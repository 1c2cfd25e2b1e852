package app.data.locality;

import app.data.locality.dao.LocalityDaoImpl;

import app.util.AppLogger;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;
import cz.sysazo.chmu.basic.data.source.local.AppDatabase;

import e.v.k_2;
import e.x.a.f.a;
import e.x.a.f.f_2;

import g.b.c.x.i0;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body that replaces all stored localities with the given list. It returns true on
 * success, and false when no database exists or an Exception is thrown.
 */
@DebugMetadata(c = "cz.sysazo.chmu.basic.data.source.LocalityRepository$saveList$2", f = "LocalityRepository.kt", l = {}, m = "invokeSuspend")
public final class SaveLocalityList extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Boolean>, Object> {
    public final List<LocalityItem> $localities;
    public final LocalityRepository this$0;

    public SaveLocalityList(LocalityRepository localityRepository, List<LocalityItem> $localities, Continuation<? super SaveLocalityList> $completion) {
        super(2, (Continuation) $completion);
        this.this$0 = localityRepository;
        this.$localities = $localities;
    }


    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> $completion) {
        return (Continuation<Unit>) (Continuation) new SaveLocalityList(this.this$0, this.$localities, (Continuation) $completion);
    }


    @Override
    public final Object invoke(CoroutineScope p1, Continuation<? super Boolean> p2) {
        return ((SaveLocalityList) create(p1, p2)).invokeSuspend(Unit.INSTANCE);
    }


    // Empties the locality table, inserts the given items and rebuilds the full-text index.
    public static final void replaceLocalities(AppDatabase database, List<LocalityItem> localities) {
        LocalityDaoImpl deleteDao = (LocalityDaoImpl) database.localityDao();
        deleteDao.db.b();
        f_2 deleteStatement = deleteDao.deleteAllStatement.a();
        deleteDao.db.c();
        // On failure, g() still runs and the statement goes to deleteAllStatement.c before the
        // throwable is rethrown.
        try {
            deleteStatement.b();
            deleteDao.db.l();
        } catch (Throwable throwable) {
            deleteDao.db.g();
            deleteDao.deleteAllStatement.c(deleteStatement);
            throw throwable;
        }
        deleteDao.db.g();
        k_2 sharedStatement = deleteDao.deleteAllStatement;
        if (deleteStatement == sharedStatement.c) {
            sharedStatement.a.set(false);
        }
        LocalityDaoImpl insertDao = (LocalityDaoImpl) database.localityDao();
        insertDao.db.b();
        insertDao.db.c();
        try {
            e.v.b_2 insertionAdapter = insertDao.insertionAdapter;
            f_2 insertStatement = insertionAdapter.a();
            // The insert statement goes back to the adapter even if an insert throws. l() is then
            // skipped while g() still runs.
            try {
                Iterator<LocalityItem> iterator = localities.iterator();
                // One statement serves every item. An empty list leaves the table empty after the
                // delete.
                while (iterator.hasNext()) {
                    insertionAdapter.d(insertStatement, iterator.next());
                    insertStatement.o.executeInsert();
                }
            } finally {
                insertionAdapter.c(insertStatement);
            }
            insertDao.db.l();
        } finally {
            insertDao.db.g();
        }
        ((a) database.a_5).n.execSQL("INSERT INTO fts_locality(fts_locality) VALUES('rebuild')");
    }


    @Override
    public final Object invokeSuspend(Object obj) {
        boolean result;
        i0.K3(obj);
        AppDatabase localityDb = AppDatabase.Companion.getInstance(this.this$0.appContext);
        if (localityDb != null) {
            List<LocalityItem> localities = this.$localities;
            try {
                // The delete, the inserts and the rebuild all run between c() and g(). l() is
                // reached only if replaceLocalities returns normally.
                localityDb.c();
                try {
                    replaceLocalities(localityDb, localities);
                    localityDb.l();
                } finally {
                    localityDb.g();
                }
                result = true;
            } catch (Exception exception) {
                AppLogger.Companion companion = AppLogger.Companion;
                // The logger gets the exception plus a provider that returns the same exception.
                AppLogger.logger.error(exception, new ExceptionProvider(exception));

                result = false;
            }
        } else {
            result = false;
        }
        return Boxing.boxBoolean(result);
    }
}
