/*
 * Stand-in for the Seal library's CareProvider: the care provider an ID card is issued for.
 */
package dk.sosi.seal.model;

public class CareProvider {
    final String type;
    final String id;
    final String orgName;

    public CareProvider(String type, String id, String orgName) {
        this.type = type;
        this.id = id;
        this.orgName = orgName;
    }
}
