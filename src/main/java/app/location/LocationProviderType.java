/*
 * Selects which tracker getInstance builds; its ordinal keys the instance cache.
 */
package app.location;

public enum LocationProviderType {
    LocationProviderTypeAndroid,
    LocationProviderTypeGoogle,
    LocationProviderTypeSimulate;
}
