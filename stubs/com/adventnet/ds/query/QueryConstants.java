// Stand-in for the server's persistence framework (query API): the comparators of a Criteria.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int GREATER_THAN = 2;
    int LESS_THAN = 3;
    int NOT_IN = 4;
}
