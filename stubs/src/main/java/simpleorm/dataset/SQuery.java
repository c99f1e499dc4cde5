/* Stand-in for SimpleORM's SQuery: a query for records of one type, by field equality. */
package simpleorm.dataset;

import com.garvozo.ignition.gateway.localdb.persistence.AbstractField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.util.LinkedHashMap;
import java.util.Map;

public class SQuery<T extends PersistentRecord> {

    private final RecordMeta<T> meta;
    private final Map<AbstractField<?>, Object> equalities = new LinkedHashMap<>();

    public SQuery(RecordMeta<T> meta) {
        this.meta = meta;
    }

    /**
     * Only records whose {@code field} equals {@code value}.
     */
    public SQuery<T> eq(AbstractField<?> field, Object value) {
        equalities.put(field, value);
        return this;
    }

    public RecordMeta<T> getMeta() {
        return meta;
    }

    /**
     * The field values the records must have.
     */
    public Map<AbstractField<?>, Object> getEqualities() {
        return equalities;
    }
}
