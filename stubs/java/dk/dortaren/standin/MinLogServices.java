/*
 * Part of the stand-in services: the operations of MinLog 1 and MinLog 2, reading and answering the
 * elements that the request templates under src/main/resources write.
 */
package dk.dortaren.standin;

import dk.dortaren.standin.LogStore.LogEntry;
import dk.dortaren.standin.StandInServices.Operation;
import dk.sosi.seal.xml.XmlUtil;

import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class MinLogServices {
    static final String MINLOG1 = "urn:minlog1";
    static final String REGISTRATION = "urn:minlog2:registration";
    static final String LOOKUP = "urn:minlog2:lookup";

    private final LogStore store;

    MinLogServices(LogStore store) {
        this.store = store;
    }

    Map<String, Operation> minLog1Registration() {
        return Map.of("LogDataAdd", this::logDataAdd);
    }

    Map<String, Operation> minLog1Lookup() {
        return Map.of("ListLogStatements", this::listLogStatements);
    }

    Map<String, Operation> minLog2Registration() {
        return Map.of("AddRegistrations", this::addRegistrations);
    }

    Map<String, Operation> minLog2Lookup() {
        return Map.of("GetLogStatementsForCPRPerson", body -> logStatements(body, "cpr"),
                "GetLogStatementsOnBehalfOf", body -> logStatements(body, "onbehalfof"));
    }

    /** Stores every LogEntry, or none when one of them lacks its cprNrBorger, sessionsId or tidspunkt. */
    private String logDataAdd(Element body) throws SQLException {
        List<LogEntry> entries = new ArrayList<>();
        for (Element entry : children(body)) {
            String cpr = entry.getAttribute("cprNrBorger");
            String sessionsId = text(entry, MINLOG1, "sessionsId");
            Instant time = time(text(entry, MINLOG1, "tidspunkt"));
            if (cpr.isEmpty() || sessionsId == null || time == null) {
                throw new IllegalArgumentException("Validation error: a LogEntry needs cprNrBorger, sessionsId and tidspunkt");
            }
            entries.add(new LogEntry(cpr, null, sessionsId, text(entry, MINLOG1, "systemNavn"), time, null));
        }
        store.add(entries);
        return "<LogDataAddResponse xmlns=\"" + MINLOG1 + "\"><antal>" + entries.size() + "</antal></LogDataAddResponse>";
    }

    private String listLogStatements(Element body) throws SQLException {
        StringBuilder answer = new StringBuilder("<ListLogStatementsResponse xmlns=\"" + MINLOG1 + "\">");
        for (LogEntry entry : find(body, "cpr", body.getAttribute("cprNrBorger"), MINLOG1, "fraTidspunkt", "tilTidspunkt")) {
            answer.append("<LogEntry cprNrBorger=\"").append(escape(entry.cpr())).append("\">");
            element(answer, "sessionsId", entry.correlationID());
            element(answer, "systemNavn", entry.systemName());
            element(answer, "tidspunkt", entry.time().toString());
            answer.append("</LogEntry>");
        }
        return answer.append("</ListLogStatementsResponse>").toString();
    }

    /** Stores each entry that has its citizen's CPR, correlation ID and time, and counts the others as failed. */
    private String addRegistrations(Element body) throws SQLException {
        List<Element> received = children(body);
        if (received.isEmpty()) {
            throw new IllegalArgumentException("AddRegistrations holds no log entry");
        }
        List<LogEntry> entries = new ArrayList<>();
        for (Element entry : received) {
            Element onBehalfOf = XmlUtil.getFirstChildElementNS(entry, REGISTRATION, "OnBehalfOf");
            LogEntry logEntry = new LogEntry(text(entry, REGISTRATION, "PersonId"),
                    onBehalfOf == null ? null : text(onBehalfOf, REGISTRATION, "PersonId"),
                    text(entry, REGISTRATION, "CorrelationId"), text(entry, REGISTRATION, "SystemName"),
                    time(text(entry, REGISTRATION, "DateTime")), text(entry, REGISTRATION, "Reason"));
            if (logEntry.cpr() != null && logEntry.correlationID() != null && logEntry.time() != null) {
                entries.add(logEntry);
            }
        }
        store.add(entries);
        return "<AddRegistrationsResponse xmlns=\"" + REGISTRATION + "\"><NumberAdded>" + entries.size()
                + "</NumberAdded><NumberFailed>" + (received.size() - entries.size()) + "</NumberFailed></AddRegistrationsResponse>";
    }

    /** The statements whose column (cpr or onbehalfof) holds the asked CPR, each showing both persons. */
    private String logStatements(Element body, String column) throws SQLException {
        StringBuilder answer = new StringBuilder("<" + body.getLocalName() + "Response xmlns=\"" + LOOKUP + "\">");
        for (LogEntry entry : find(body, column, text(body, LOOKUP, "PersonId"), LOOKUP, "DateFrom", "DateTo")) {
            answer.append("<LogStatement>");
            personId(answer, entry.cpr());
            if (entry.onBehalfOf() != null) {
                answer.append("<OnBehalfOf>");
                personId(answer, entry.onBehalfOf());
                answer.append("</OnBehalfOf>");
            }
            element(answer, "CorrelationId", entry.correlationID());
            element(answer, "SystemName", entry.systemName());
            element(answer, "DateTime", entry.time().toString());
            element(answer, "Reason", entry.reason());
            answer.append("</LogStatement>");
        }
        return answer.append("</").append(body.getLocalName()).append("Response>").toString();
    }

    private List<LogEntry> find(Element body, String column, String cpr, String namespace, String from, String to)
            throws SQLException {
        if (cpr == null || cpr.isEmpty()) {
            throw new IllegalArgumentException(body.getLocalName() + " needs a CPR");
        }
        return store.find(column, cpr, time(text(body, namespace, from)), time(text(body, namespace, to)));
    }

    private static Instant time(String text) {
        return text == null ? null : OffsetDateTime.parse(text).toInstant();
    }

    private static String text(Element parent, String namespace, String name) {
        Element element = XmlUtil.getFirstChildElementNS(parent, namespace, name);
        return element == null || element.getTextContent().isBlank() ? null : element.getTextContent().trim();
    }

    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) child);
            }
        }
        return children;
    }

    private static void personId(StringBuilder answer, String cpr) {
        answer.append("<PersonId source=\"CPR\">").append(escape(cpr)).append("</PersonId>");
    }

    private static void element(StringBuilder answer, String name, String value) {
        if (value != null) {
            answer.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
