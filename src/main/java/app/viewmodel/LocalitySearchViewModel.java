/*
 * Backs the locality search page. The constructor prepares a single-thread executor, a repository
 * and a paging setup of 20 items per page. searchLocalities turns the user's text into a full-text
 * prefix query, binds it to an SQL query over the locality table, and wraps it in a paged LiveData
 * that loads on the repository's executor. onCleared shuts down the executor.
 */
package app.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.sqlite.db.SimpleSQLiteQuery;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;
import cz.sysazo.chmu.basic.data.source.local.AppDatabase;

import app.data.locality.LocalityRepository;
import app.data.locality.dao.LocalityDao;
import app.data.locality.dao.LocalityDaoImpl;
import app.data.locality.dao.LocalityDataSourceFactory;

import app.core.common.util.Normalize;

import mu.KotlinLogging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Data and action sources for search page.
 */
public final class LocalitySearchViewModel extends AndroidViewModel {

    /** Shown on the page */
    public LiveData<PagedList<LocalityItem>> results;

    /** Background thread */
    public final ExecutorService executor;

    /** Locality repository */
    public final LocalityRepository localityRepository;

    /** Paging configuration */
    public final PagedList.Config pagingConfig;

    public LocalitySearchViewModel(Application application) {
        super(application);
        KotlinLogging.INSTANCE.logger(getClass().getName());
        results = new MutableLiveData<>();
        // A single worker thread, so paging loads run one after another; it is shut down in
        // onCleared.
        executor = Executors.newSingleThreadExecutor();
        localityRepository = new LocalityRepository(application.getApplicationContext(), executor);
        // Pages of 20, a first load of 20 and a prefetch of 20 items; with placeholders on, the
        // list knows its full size before every row is loaded.
        pagingConfig = new PagedList.Config.Builder()
                .setPageSize(20)
                .setInitialLoadSizeHint(20)
                .setPrefetchDistance(20)
                .setEnablePlaceholders(true)
                .build();
    }

    /**
     * Locality search
     *
     * Removes accents and symbols from the query and runs a full-text prefix search for each word.
     * Returns the previous results when the database is not available.
     */
    public final LiveData<PagedList<LocalityItem>> searchLocalities(String query) {
        // Stays null when the database or its DAO is unavailable, and in that case the previous
        // results are returned.
        LiveData<PagedList<LocalityItem>> data = null;
        AppDatabase database = AppDatabase.Companion.getInstance(localityRepository.context);
        if (database != null) {
            LocalityDao dao = database.localityDao();
            if (dao != null) {
                // Remove accents, lower-case, and turn symbols into spaces
                String normalized = Pattern.compile("[^A-Za-z0-9 ]")
                        .matcher(Normalize.normalize(query).toLowerCase())
                        .replaceAll(" ");
                // Append "*" to each word to make it a prefix match
                String ftsQuery = Pattern.compile("\\b\\w+\\b")
                        .matcher(normalized)
                        .replaceAll("$0*")
                        .trim();
                // The bound ? keeps the user's text out of the SQL itself. Matching FTS docids are
                // mapped to locality ids, and the rows are sorted by type, village and name.
                SimpleSQLiteQuery sqlQuery = new SimpleSQLiteQuery(
                        "SELECT * FROM locality WHERE id IN (SELECT docid FROM fts_locality WHERE fts_locality MATCH ?) ORDER BY type, village, name",
                        new Object[]{ftsQuery});
                // The cast fails with ClassCastException if the DAO is of any other
                // implementation.
                LocalityDataSourceFactory factory = new LocalityDataSourceFactory((LocalityDaoImpl) dao, sqlQuery);
                data = new LivePagedListBuilder<>(factory, pagingConfig)
                        .setFetchExecutor(localityRepository.executor)
                        .build();
            }
        }
        // results changes only when a new paged list was built; before the first successful search
        // it is the empty MutableLiveData made in the constructor.
        if (data != null) {
            results = data;
        }
        return results;
    }

    @Override
    protected void onCleared() {
        // Tasks already queued still finish, but new fetches are rejected after this.
        executor.shutdown();
    }

}
