package app.data.locality.dao;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;

import androidx.paging.DataSource;
import androidx.sqlite.db.SupportSQLiteQuery;

/**
 * Továrna pro vytvoření zdroje dat lokalit (v rámci stránkování)<br></br>
 * @param dao Objekt přístupové datové vrstvy<br></br>
 * @param query Databázový dotaz
 */
public class LocalityDataSourceFactory extends DataSource.Factory<Integer, LocalityItem> {
    public final LocalityDaoImpl dao;
    public final SupportSQLiteQuery query;

    /**
     * Keeps the DAO so the cursor mapper can reach its type converter, and keeps the query that is
     * run for paging.
     */
    public LocalityDataSourceFactory(final LocalityDaoImpl dao, final SupportSQLiteQuery query) {
        super();
        this.dao = dao;
        this.query = query;
    }

    /**
     * Each call gives a fresh data source over the query; it is invalidated when the locality
     * table changes, so the paged list then reloads through a new one.
     */
    @Override
    public DataSource<Integer, LocalityItem> create() {
        return new LocalityCursorMapper(this, dao.database, query, false, "locality");
    }
}
