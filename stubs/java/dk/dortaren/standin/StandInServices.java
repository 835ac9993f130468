/*
 * Stand-in for the STS and the MinLog 1 and MinLog 2 services, which can't be had here: one program
 * that listens on this machine where test1.properties points, and keeps the log entries in table
 * logentry of the db.url database (see LogStore). Start it with
 * mvn -q exec:java -Dexec.mainClass=dk.dortaren.standin.StandInServices
 */
package dk.dortaren.standin;

import dk.dortaren.minlog2.testtools.IDCardGenerator;
import dk.dortaren.minlog2.testtools.TestConfigurationService;
import dk.sosi.seal.SOSIFactory;
import dk.sosi.seal.model.Reply;
import dk.sosi.seal.model.Request;
import dk.sosi.seal.xml.XmlUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class StandInServices {

    private static Logger logger = Logger.getLogger(StandInServices.class);

    private static boolean started;

    /** Answers the text of a posted request; an exception becomes a SOAP fault. */
    interface Service {
        String answer(String xml) throws Exception;
    }

    /** Answers the first element in a MinLog request's Body with the content of the answer's Body. */
    interface Operation {
        String answer(Element body) throws SQLException;
    }

    private final SOSIFactory stsFactory = IDCardGenerator.createSTSBasedFactory();
    private final SOSIFactory serviceFactory = IDCardGenerator.createClientBasedFactory();
    private final Map<Integer, HttpServer> servers = new HashMap<>();

    public static void main(String[] args) throws IOException, SQLException {
        start();
    }

    /** Starts the services once in this JVM; later calls do nothing. */
    public static synchronized void start() throws IOException, SQLException {
        if (started) {
            return;
        }
        TestConfigurationService configuration = TestConfigurationService.getInstance();
        MinLogServices minLog = new MinLogServices(new LogStore(configuration.getDBURL()));
        StandInServices services = new StandInServices();
        services.listen(configuration.getStsEndpoint(), 200, services::issueIDCard);
        services.listen(configuration.getRegistrationServiceEndpointMinLog1(), 405, services.minLog(minLog.minLog1Registration()));
        services.listen(configuration.getLookupServiceEndpointMinLog1(), 405, services.minLog(minLog.minLog1Lookup()));
        services.listen(configuration.getRegistrationServiceEndpoint(), 405, services.minLog(minLog.minLog2Registration()));
        services.listen(configuration.getLookupServiceEndpoint(), 405, services.minLog(minLog.minLog2Lookup()));
        services.servers.values().forEach(HttpServer::start);
        started = true;
    }

    /** The STS: answers a security token request with a copy of its card, signed by the test STS. */
    private String issueIDCard(String xml) {
        Request request = stsFactory.deserializeRequest(xml);
        Reply reply = stsFactory.createNewReply(request, "flow_running");
        reply.setIDCard(stsFactory.copyToVOCESSignedIDCard(request.getIDCard()));
        return XmlUtil.node2String(reply.serialize2DOMDocument(), false, true);
    }

    /** A MinLog endpoint: the card must come from the test STS; the Body's first element names the operation. */
    private Service minLog(Map<String, Operation> operations) {
        return xml -> {
            Element body = serviceFactory.deserializeRequest(xml).getBody();
            if (body == null) {
                throw new IllegalArgumentException("The request's Body is empty");
            }
            Operation operation = operations.get(body.getLocalName());
            if (operation == null) {
                throw new UnsupportedOperationException(body.getLocalName() + " not implemented");
            }
            return envelope(operation.answer(body));
        };
    }

    private void listen(String endpoint, int statusOfGet, Service service) throws IOException {
        URL url = new URL(endpoint);
        HttpServer server = servers.get(url.getPort());
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
            servers.put(url.getPort(), server);
        }
        server.createContext(url.getPath(), exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, statusOfGet, "");
                return;
            }
            String xml = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                respond(exchange, 200, service.answer(xml));
            } catch (Exception e) {
                logger.info(url.getPath() + " answers with a fault: " + e.getMessage());
                String code = e instanceof SQLException ? "soapenv:Server" : "soapenv:Client";
                respond(exchange, 500, envelope("<soapenv:Fault><faultcode>" + code + "</faultcode><faultstring>"
                        + MinLogServices.escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>"));
            }
        });
        logger.info("Listening at " + endpoint);
    }

    private static String envelope(String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>";
    }

    private static void respond(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
