// Stand-in for the EMV contactless kernel library behind common.emv.* (the JCB, MELDEDEX and Pure
// kernels), which no registry serves: only the members the app and the tap-to-pay SDK call.
package common.emv.configuration;

import java.util.LinkedHashMap;

/** Data objects as hex tag to hex value, in the order they were put. */
public class DataObjectList extends LinkedHashMap<String, String> {
}
