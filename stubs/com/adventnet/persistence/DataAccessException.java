// Stand-in for the server's persistence framework: a failed read or write of the database.
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
