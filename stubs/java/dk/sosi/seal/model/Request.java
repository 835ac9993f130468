/*
 * Stand-in for the Seal library's Request.
 */
package dk.sosi.seal.model;

public class Request extends Message {
    public Request(String flowID) {
        super(flowID, null);
    }
}
