// Stand-in for the host server: renders a template of the web root into the response, writing
// each #NAME# from the page's variables.
package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.PageContext;

import jakarta.servlet.jsp.JspException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncludeTag {

    private static final Pattern VARIABLE = Pattern.compile("#(\\w+)#");
    private PageContext pageContext;
    private String template;

    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public int doStartTag() throws JspException {
        FusionContext fc = FusionContext.getCurrent();
        try {
            String page = Files.readString(Paths.get(fc.getRealPath(template))).replaceAll("</?cfoutput>", "");
            Map variables = pageContext.getVariableScope();
            Matcher m = VARIABLE.matcher(page);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                Object value = variables.get(m.group(1));
                // Unlike the server, which runs the template's CFML and throws on an undefined
                // variable, this stub only fills each #NAME# and gives an unset one an empty
                // string.
                m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
            }
            m.appendTail(out);
            fc.getResponse().setContentType("text/html;charset=UTF-8");
            fc.getResponse().getWriter().write(out.toString());
            fc.getResponse().flushBuffer();
        } catch (IOException e) {
            throw new JspException(e);
        }
        return 0;
    }
}
