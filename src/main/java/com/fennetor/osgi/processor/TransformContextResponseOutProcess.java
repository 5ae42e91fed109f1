/*
 * Writes the out body back as a String, replacing a missing or unreadable body with "None"; the in
 * body is read only for logging.
 */
package com.fennetor.osgi.processor;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformContextResponseOutProcess implements Processor {
    private static final Logger LOG = LoggerFactory.getLogger(TransformContextResponseOutProcess.class);

    @Override
    public void process(Exchange exchange) throws Exception {
        String out = null;
        String in = null;
        // With no out message both values stay null, so the body becomes "None"; getOut then
        // creates the out message that receives it.
        if (exchange.hasOut()) {
            try {
                out = exchange.getOut().getBody(String.class);
                in = exchange.getIn().getBody(String.class);
            } catch (Exception ex) {
                // bodies that cannot be read as String are left as null
            }
        }
        LOG.info("###out: " + out);
        LOG.info("###in: " + in);
        if (out == null) {
            out = "None";
        }
        exchange.getOut().setBody(out, String.class);
    }
}
