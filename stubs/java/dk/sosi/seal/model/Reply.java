/*
 * Stand-in for the Seal library's Reply: answers a request in its flow, with a flow status.
 */
package dk.sosi.seal.model;

public class Reply extends Message {
    public Reply(Request request, String flowStatus) {
        super(request.flowID, flowStatus);
    }
}
