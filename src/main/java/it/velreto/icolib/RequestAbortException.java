/*
 * A checked exception that carries an integer code for an aborted request.
 */
package it.velreto.icolib;

public class RequestAbortException extends Exception {

    public int code;

    public RequestAbortException(int code) {

        this.code = code;

    }

}
