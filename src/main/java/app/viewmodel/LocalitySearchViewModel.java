package app.viewmodel;

import android.app.Application;
import android.content.Context;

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
 * 検索ページのデータとアクションソースです。
 */
public final class LocalitySearchViewModel extends AndroidViewModel {

    /** ページに表示される */
    public LiveData<PagedList<LocalityItem>> results;

    /** スレッド */
    public final ExecutorService executor;

    /** 地域リポジトリ */
    public final LocalityRepository localityRepository;

    /** データのページング */
    public final PagedList.Config pagingConfig;

    public LocalitySearchViewModel(Application application) {
        super(application);
        KotlinLogging.INSTANCE.logger(getClass().getName());
        results = new MutableLiveData<>();
        // One background thread, handed to the repository. Searches fetch their pages on the
        // repository's executor.
        executor = Executors.newSingleThreadExecutor();
        Context applicationContext = application.getApplicationContext();
        localityRepository = new LocalityRepository(applicationContext, executor);
        // Pages of 20 with placeholders, so the list has its full size up front and empty slots
        // fill as pages load.
        pagingConfig = new PagedList.Config.Builder()
                .setPageSize(20)
                .setInitialLoadSizeHint(20)
                .setPrefetchDistance(20)
                .setEnablePlaceholders(true)
                .build();
    }

    /**
     * 地域検索
     *
     * 検索語からアクセントと記号を取り除き、各単語を前方一致で全文検索します。
     * データベースが使えない場合は前回の結果を返します。
     */
    public final LiveData<PagedList<LocalityItem>> searchLocalities(String query) {
        // Stays null when the database or DAO is missing. In that case the previous results are
        // returned, or the initial empty LiveData if there were none. Callers must use the
        // returned object, since each successful search replaces it.
        LiveData<PagedList<LocalityItem>> data = null;
        AppDatabase database = AppDatabase.Companion.getInstance(localityRepository.context);
        if (database != null) {
            LocalityDao dao = database.localityDao();
            if (dao != null) {
                // i0.d3: アクセントを取り除く
                String normalized = Pattern.compile("[^A-Za-z0-9 ]")
                        .matcher(Normalize.normalize(query).toLowerCase())
                        .replaceAll(" ");
                // 各単語の後ろに「*」を付けて前方一致にする
                String ftsQuery = Pattern.compile("\\b\\w+\\b")
                        .matcher(normalized)
                        .replaceAll("$0*")
                        .trim();
                // Example: "Nove Mesto, 2" becomes "nove mesto  2", then "nove* mesto*  2*". A
                // query made only of symbols gives an empty term. The term is bound as a parameter
                // and is not inserted into the SQL text.
                SimpleSQLiteQuery sqlQuery = new SimpleSQLiteQuery(
                        "SELECT * FROM locality WHERE id IN (SELECT docid FROM fts_locality WHERE fts_locality MATCH ?) ORDER BY type, village, name",
                        new Object[]{ftsQuery});
                // The factory needs the concrete LocalityDaoImpl; any other DAO type fails this
                // cast.
                LocalityDataSourceFactory factory = new LocalityDataSourceFactory((LocalityDaoImpl) dao, sqlQuery);
                data = new LivePagedListBuilder<>(factory, pagingConfig)
                        .setFetchExecutor(localityRepository.executor)
                        .build();
            }
        }
        if (data != null) {
            results = data;
        }
        return results;
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }

}
