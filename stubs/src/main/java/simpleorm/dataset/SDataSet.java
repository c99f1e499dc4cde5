/* Stand-in for SimpleORM's SDataSet: the set of records a session works on.  */
package simpleorm.dataset;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.ArrayList;
import java.util.List;

public class SDataSet {

    private final List<PersistentRecord> records = new ArrayList<>();

    /**
     * The records created in this data set and not yet stored.
     */
    public List<PersistentRecord> records() {
        return records;
    }
}
