/*
 * Renders one message fragment by merging a Velocity template chosen per text flavour and
 * replacing the fragment's content with the output. render picks the HTML, enriched/richtext or
 * plain template from the fragment's MIME type; createContext fills the context with a formatter,
 * the notifications, the wrapped original content under mail and any template variables the
 * notifications supply. Config holds the three templates and is fixed at construction, and one
 * Formatter instance is shared by every render call.
 */
package com.valrinex.mail.renderers;

import com.valrinex.mail.Formatter;
import com.valrinex.mail.Helper;
import com.valrinex.mail.MailConstants;
import com.valrinex.mail.iterator.MessageFragment;
import com.valrinex.mail.iterator.MessageFragmentHelper;
import com.valrinex.mail.renderer.Renderable;
import com.valrinex.mail.util.velocity.VelocityHelper;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;

import javax.mail.Part;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;

public class VTMailRenderer<T> implements MailPartRenderer<T> {

    public static final Log LOGGER = LogFactory.getLog("renderer");

    private final Config m_Config;
    private final Formatter m_Formatter;

    /**
     * The default configuration has no templates, so every text part this renderer handles is
     * replaced with empty output.
     */
    public VTMailRenderer() {
        this(new Config());
    }

    public VTMailRenderer(Config config) {
        m_Config = config;
        m_Formatter = new Formatter();
    }

    public void render(final MessageFragment part, T notifications) throws Exception {

        // A Renderable reporting zero events leaves the fragment unchanged; objects that are not
        // Renderable are always rendered.
        if (notifications instanceof Renderable && ((Renderable)notifications).getEventCount() == 0) {
            return;
        }

        if (part.isMimeType("text/html")) {
            renderHtml(part, notifications);
        } else if (part.isMimeType("text/richtext") || part.isMimeType("text/enriched")) {
            renderEtf(part, notifications);
        } else if (part.isMimeType("text/*")) {
            renderText(part, notifications);
        }
    }

    /**
     * mail is omitted when null, as from getRenderedText. Template variables are added last, so a
     * variable named formatter, mail or notifications replaces the built-in entry; a null variable
     * map adds nothing.
     */
    private VelocityContext createContext(T p_Notifications, Object mail) {
        VelocityContext vc = new VelocityContext();
        vc.put("formatter", m_Formatter);

        if(mail!=null) vc.put("mail", mail);
        vc.put("notifications", p_Notifications);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("creating context for notifications: " + p_Notifications);
            LOGGER.debug("  is VT renderable: " + (p_Notifications instanceof VTRenderable) );
        }
        if (p_Notifications instanceof VTRenderable) {
            VTRenderable renderable = (VTRenderable) p_Notifications;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("  VT renderable variables: " + renderable.getTemplateVariables());
            }
            if (renderable.getTemplateVariables() != null) {
                for (String key : renderable.getTemplateVariables().keySet()) {
                    vc.put(key, renderable.getTemplateVariables().get(key));
                }
            }
        }
        return vc;
    }

    /**
     * Without a configured text template nothing is written, so the caller replaces the part
     * content with an empty string; evaluateHtml and evaluateEtf follow the same rule.
     */
    void evaluateText(Context vc, Writer w) throws Exception {
        if (m_Config.getTextReport() != null) {
            m_Config.getTextReport().merge(vc, w);
        }
    }

    void evaluateHtml(Context vc, Writer w) throws Exception {
        if (m_Config.getHtmlReport() != null) {
            m_Config.getHtmlReport().merge(vc, w);
        }
    }

    void evaluateEtf(Context vc, Writer w) throws Exception {
        if (m_Config.getEtfReport() != null) {
            m_Config.getEtfReport().merge(vc, w);
        }
    }

    private void renderText(MessageFragment plainTextPart, T notifications) throws Exception {

        // The original content is captured as text before rendering and exposed to the template
        // under the mail key, together with this fragment's first/last position.
        Part part = (Part)plainTextPart.getFragment();
        VelocityContext vc = createContext(notifications, new TextRenderedPart(
                part.getContent().toString(),
                MessageFragmentHelper.isFirst(plainTextPart),
                MessageFragmentHelper.isLast(plainTextPart)));

        StringWriter writer = new StringWriter();
        evaluateText(vc, writer);

        // The Content-Type header value is read before setContent and written back afterwards, so
        // the part ends with the same header value it had before rendering.
        String contentType = part.getContentType();

        part.setContent(writer.toString(), part.getContentType());
        part.setHeader("Content-Type", contentType);
        MailConstants.LOGGER.debug("Render in plain text format");
    }

    private void renderEtf(MessageFragment etfTextPart, T notifications) throws Exception {

        Part part = (Part)etfTextPart.getFragment();
        VelocityContext vc = createContext(notifications, new TextRenderedPart(
                part.getContent().toString(),
                MessageFragmentHelper.isFirst(etfTextPart),
                MessageFragmentHelper.isLast(etfTextPart)));

        StringWriter writer = new StringWriter();
        evaluateEtf(vc, writer);

        String contentType = part.getContentType();

        // The output is set with the bare enriched or richtext MIME type matching the fragment,
        // and the original Content-Type header is then restored.
        String mimeType = etfTextPart.isMimeType("text/enriched") ? "text/enriched" : "text/richtext";

        part.setContent(writer.toString(), mimeType);
        part.setHeader("Content-Type", contentType);
        MailConstants.LOGGER.debug("Render in enriched text format");
    }

    private void renderHtml(MessageFragment html, T notifications) throws Exception {

        Part part = (Part)html.getFragment();
        VelocityContext vc = createContext(notifications, getHtmlParts(
                part,
                MessageFragmentHelper.isFirst(html),
                MessageFragmentHelper.isLast(html)));

        StringWriter writer = new StringWriter();
        evaluateHtml(vc, writer);

        String contentType = part.getContentType();

        part.setContent(writer.toString(), part.getContentType());
        part.setHeader("Content-Type", contentType);
        MailConstants.LOGGER.debug("Render in html text format");
    }

    /**
     * renders from given string as template
     *
     * @param template template text
     */
    public String getRenderedText(String template, T notifications) throws Exception {
        // The template is evaluated from the string itself, with the notifications and their
        // template variables but no mail entry.
        VelocityContext vc = createContext(notifications, null);

        StringWriter writer = new StringWriter();
        Velocity.evaluate(vc, writer, "RENDER_TEXT", template);
        MailConstants.LOGGER.debug("Rendered simple text format");
        return writer.toString();
    }

    private HtmlRenderedPart _getHtmlParts(Part msg, boolean first, boolean last) throws Exception {
        String content = msg.getContent().toString();
        String htmlContent = content.toLowerCase();

        int ix_head = htmlContent.indexOf("</head>");
        int ix_bodyStart = htmlContent.indexOf("<body");
        int ix_bodyEnd = htmlContent.lastIndexOf("</body>");

        String head = "";
        String headerEnd = "";
        String body = "";
        String tail = "";
        if (ix_head >= 0) {
            head = content.substring(0, ix_head);
        }

        if (ix_bodyStart != -1) {
            int ix_bodyStartEnd = content.indexOf('>', ix_bodyStart);
            if (ix_bodyStartEnd >= 0) {
                headerEnd = content.substring(ix_head >= 0 ? ix_head : 0, ix_bodyStartEnd + 1);
                if (ix_bodyEnd != -1) {
                    body = content.substring(ix_bodyStartEnd + 1, ix_bodyEnd);
                    tail = content.substring(ix_bodyEnd);
                }
            } else {
                headerEnd = content.substring(ix_head >= 0 ? ix_head : 0, ix_bodyStart);
                if (ix_bodyEnd != -1) {
                    body = content.substring(ix_bodyStart, ix_bodyEnd);
                    tail = content.substring(ix_bodyEnd);
                }
            }
        }
        return new HtmlRenderedPart(head, headerEnd, body, tail, first, last);
    }

    /**
     * Helper.splitHtmlParts must return at least six pieces. The tags are put back around them so
     * that header, close header, body and footer concatenated in that order read <html>, parts[0],
     * <head>, parts[1], </head>, parts[2], parts[3], parts[4], </body>, parts[5], </html>; the
     * body piece is parts[4] alone.
     */
    private HtmlRenderedPart getHtmlParts(Part msg, boolean first, boolean last) throws Exception {
        String[] parts = Helper.splitHtmlParts(msg.getContent().toString());
        return new HtmlRenderedPart(
                "<html>" + parts[0] + "<head>" + parts[1],
                "</head>" + parts[2] + parts[3],
                parts[4],
                "</body>" + parts[5] + "</html>",
                first, last
        );
    }

    /**
     * Holds the three templates, loaded once from file paths at construction; a null path leaves
     * that template unset.
     */
    public static class Config {

        private final Template m_HtmlReport;
        private final Template m_TextReport;
        private final Template m_EtfReport;

        public Config(String htmlReport, String textReport, String etfReport) throws Exception {

            m_HtmlReport = htmlReport != null ? VelocityHelper.getTemplate(new File(htmlReport)) : null;
            m_TextReport = textReport != null ? VelocityHelper.getTemplate(new File(textReport)) : null;
            m_EtfReport = etfReport != null ? VelocityHelper.getTemplate(new File(etfReport)) : null;
        }

        /**
         * Package-private constructor with every template null, used by the no-argument
         * VTMailRenderer constructor.
         */
        Config() {
            m_HtmlReport = null;
            m_EtfReport = null;
            m_TextReport = null;
        }

        public Template getHtmlReport() {
            return m_HtmlReport;
        }

        public Template getTextReport() {
            return m_TextReport;
        }

        public Template getEtfReport() {
            return m_EtfReport;
        }
    }
}
