/*
 * Acts as an error handler: it reads the exception that Camel stored on the exchange and builds a
 * text report from the exception message, the in-body and the stack trace. It logs the report and
 * sends it to the endpoint whose URI is held in errorEndPoint. When the context has no endpoint
 * for that URI, one is created through the "file" component, registered and started; if that fails
 * the error is only logged and nothing is sent. resumeEndPoint is overwritten on every call,
 * according to whether the message carries a currentReconCount header.
 */
package com.fennetor.osgi.processor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFunctionFailureHandler implements Processor {
    private static final Logger LOG = LoggerFactory
            .getLogger(MyFunctionFailureHandler.class);
    protected String errorEndPoint = null;
    protected String resumeEndPoint = null;

    public String getResumeEndPoint() {
        return resumeEndPoint;
    }

    public void setResumeEndPoint(String resumeEndPoint) {
        this.resumeEndPoint = resumeEndPoint;
    }

    protected String smtpPassword = null;
    protected String smtpUser = null;
    protected String recipientEmail = null;

    public String getRecipientEmail() {
        return recipientEmail;
    }

    public void setRecipientEmail(String recipientEmail) {
        this.recipientEmail = recipientEmail;
    }


    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getSmtpUser() {
        return smtpUser;
    }

    public void setSmtpUser(String smtpUser) {
        this.smtpUser = smtpUser;
    }

    public String getErrorEndPoint() {
        return errorEndPoint;
    }


    public void setErrorEndPoint(String errorEndPoint) {
        this.errorEndPoint = errorEndPoint;
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        Throwable caused = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);
        Message m = exchange.getIn();
        ProducerTemplate t = exchange.getContext().createProducerTemplate();
        // Only messages from the reconcile loop carry a currentReconCount header, so their resume
        // point is direct:reconcile; every other message resumes at direct:transform.
        setResumeEndPoint((m.getHeaders().containsKey("currentReconCount")) ? "direct:reconcile" : "direct:transform");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The handler expects Exchange.EXCEPTION_CAUGHT to be set; when no exception was recorded,
        // caused is null and this line throws.
        caused.printStackTrace(new PrintStream(buf));
        // The report is three blocks separated by blank lines, for example "Connection refused",
        // then the body's toString, then the full stack trace.
        String body = caused.getMessage() + "\n\n" + m.getBody() + "\n\n" + buf.toString();
        LOG.error(String.format("%s", body));
        LOG.info(String.format("Sending message to %s. Resuming to %s", errorEndPoint, (m.getHeaders().containsKey("currentReconCount")) ? "direct:reconcile" : "direct:loop"));

        Endpoint ep = null;
        // hasEndpoint returns the registered endpoint or null, so a non-null result means the URI
        // is already known to this context.
        if (exchange.getContext().hasEndpoint(errorEndPoint) != null) {
            ep = exchange.getContext().getEndpoint(errorEndPoint);
        } else {
            try {
                // The URI is handed to the file component, so errorEndPoint is expected to be a
                // file-component URI; the endpoint is started before the template sends to it.
                ep = exchange.getContext().getComponent("file").createEndpoint(errorEndPoint);
                exchange.getContext().addEndpoint(errorEndPoint, ep);
                ep.start();
            } catch (Exception ex){
                LOG.error(ex.toString());
            }
        }

        if (ep != null){
            t.sendBody(ep, body);
        } else {
            LOG.error(String.format("Endpoint uri %s cannot be created", errorEndPoint));
        }
        // A new producer template is created on every call, so it is stopped here once the report
        // has been sent or skipped.
        t.stop();
    }

    /**
     * Builds a fresh exchange on the given context with obj placed as the out body, leaving the in
     * message empty.
     */
    public Exchange intitExchange(Object obj, CamelContext ctx) {
        Exchange exch = new DefaultExchange(ctx);
        exch.getOut().setBody(obj);
        return exch;
    }
}
