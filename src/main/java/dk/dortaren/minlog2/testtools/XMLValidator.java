/*
 * Checks an XML file from the command line against a fixed set of SOAP, security, MedCom and
 * MinLog2 schemas. main takes a file name, or falls back to xml-tovalidate.xml, and prints the
 * result. validate compiles the schemas and checks the file; getResource resolves every name,
 * including the XML file, on the classpath rather than in the working directory.
 */
package dk.dortaren.minlog2.testtools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

public class XMLValidator {
    public static final String XML_FILE = "xml-tovalidate.xml";

    public static void main(String[] args) {
        XMLValidator xmlValidator = new XMLValidator();
        String xmlFileName = args.length == 1 ? args[0] : XML_FILE;
        boolean valid = xmlValidator.validate(xmlFileName);
        System.out.printf("XML file '%s' validates = %b.", xmlFileName, valid);
    }

    private boolean validate(String xmlFile) {
    	SchemaFactory schemaFactory = SchemaFactory
                .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema schema = null;
        try {
            // Each schema name must be a classpath resource that exists as a plain file.
            schema = schemaFactory.newSchema(new StreamSource[]{
                    new StreamSource(new File(getResource("xsd/ds.xsd"))),
                    new StreamSource(new File(getResource("xsd/soap.xsd"))),
                    new StreamSource(new File(getResource("xsd/medcom.xsd"))),
                    new StreamSource(new File(getResource("xsd/minlog2-registration.xsd"))),
                    new StreamSource(new File(getResource("xsd/minlog2-lookup.xsd"))),
                    new StreamSource(new File(getResource("xsd/wsu.xsd"))),
                    new StreamSource(new File(getResource("xsd/wsse.xsd"))),
                    new StreamSource(new File(getResource("xsd/xenc.xsd"))),
                    new StreamSource(new File(getResource("xsd/ds.xsd"))),
                    new StreamSource(new File(getResource("xsd/saml.xsd"))),
                    new StreamSource(new File(getResource("xsd/dgws.xsd")))
                });

            Validator validator = schema.newValidator();
            validator.validate(new StreamSource(new File(getResource(xmlFile))));
        }
        catch (SAXException | IOException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }


        return  true;

        
	}



	/**
	 * Throws NullPointerException when the resource is absent. FileUtils.toFile returns null for
	 * non-file URLs, such as entries inside a jar, which also ends in a NullPointerException at
	 * getPath.
	 */
	private String  getResource(String filename) throws FileNotFoundException   {
		URL resource = getClass().getClassLoader().getResource(filename);
		Objects.requireNonNull(resource);
		return FileUtils.toFile(resource).getPath();
	}
}
