/* Stand-in for SimpleORM's SFieldFlags: the field flags this project uses. */
package simpleorm.dataset;

public enum SFieldFlags {
    SPRIMARY_KEY,
    SMANDATORY,
    SDESCRIPTIVE
}
