package app.data.locality.dao;

import cz.sysazo.chmu.basic.data.entity.LocalityItem;

import e.s.e_2;

/**
 * Továrna pro vytvoření zdroje dat lokalit (v rámci stránkování)<br></br>
 * @param dao Objekt přístupové datové vrstvy<br></br>
 * @param query Databázový dotaz
 */
public class LocalityDataSourceFactory extends e_2.a<Integer, LocalityItem> {
    public final LocalityDaoImpl dao;
    public final e.x.a.e_2 query;

    /**
     * Keeps the DAO so the cursor mapper can reach its type converter, and keeps the query that is
     * run for paging.
     */
    public LocalityDataSourceFactory(final LocalityDaoImpl dao, final e.x.a.e_2 query) {
        super();
        this.dao = dao;
        this.query = query;
    }
}
