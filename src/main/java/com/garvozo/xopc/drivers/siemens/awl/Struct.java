package com.garvozo.xopc.drivers.siemens.awl;

import java.io.Serializable;
import java.util.List;

/**
 * A STRUCT ... END_STRUCT declaration: the assignments (declarations) it holds, in order.
 */
public class Struct implements Serializable {

    private final List<Assignment> assignments;

    public Struct(List<Assignment> assignments) {
        this.assignments = assignments;
    }

    public List<Assignment> getAssignments() {
        return assignments;
    }

    @Override
    public String toString() {
        return String.valueOf(assignments);
    }
}
