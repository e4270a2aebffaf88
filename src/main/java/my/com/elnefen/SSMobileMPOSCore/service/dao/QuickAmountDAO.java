package my.com.elnefen.SSMobileMPOSCore.service.dao;

/**
 * One entry of the quick amount list the server sends at login. The app keeps the list as it
 * comes and reads no member of an entry.
 */
public class QuickAmountDAO {
}
