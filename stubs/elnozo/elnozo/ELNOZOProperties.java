// Stand-in for the ELNOZO attestation service SDK (elnozo.*), which no registry serves: a plain
// stand-in that lets the app run; the app's own attestation checks stay in force.
package elnozo;

/** Marks the app's settings object for the service. */
public interface ELNOZOProperties {
}
