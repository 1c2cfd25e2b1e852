package app.data.locality.dao;

/**
 * Rozhraní pro přístup k databázi lokalit<br></br>
 */
public interface LocalityDao {
}
