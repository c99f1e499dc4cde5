/* Stand-in for SimpleORM's SFieldScalar: the type of a record's single-column fields (key fields of a reference). */
package simpleorm.dataset;

public interface SFieldScalar {
}
