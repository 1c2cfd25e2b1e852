package app.data.locality;

/**
 * Declares no members, so it carries no state or behaviour.
 */
public final class LocalityRepositoryHelper {
}
