/* Stand-in for SimpleORM's SDataSet: the set of records a session works on. No member of it is called by this project. */
package simpleorm.dataset;

public class SDataSet {
}
